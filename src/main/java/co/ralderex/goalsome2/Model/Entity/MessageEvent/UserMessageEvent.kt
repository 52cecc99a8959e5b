/*
 * Two user flags, isUserInfoChanged and isWXLoginSuccess, both false by default.
 */
package co.ralderex.goalsome2.Model.Entity.MessageEvent

class UserMessageEvent {
    var isUserInfoChanged: Boolean = false
    var isWXLoginSuccess: Boolean = false
}
