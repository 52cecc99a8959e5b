/*
 * Holds one flag, isBaoUser, which stays false unless a sender sets it.
 */
package co.ralderex.goalsome2.Model.Entity.MessageEvent

class BadgeNotificationMessageEvent {
    var isBaoUser: Boolean = false
}
