/*
 * Holds one flag, shouldCloseMainActivity, false by default.
 */
package co.ralderex.goalsome2.Model.Entity.MessageEvent

class UIMessageEvent {
    var shouldCloseMainActivity: Boolean = false
}
