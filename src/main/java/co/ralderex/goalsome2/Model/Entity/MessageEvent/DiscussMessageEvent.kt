/*
 * Two flags and a deletedDiscussId, all false or 0 by default.
 */
package co.ralderex.goalsome2.Model.Entity.MessageEvent

class DiscussMessageEvent {
    var shouldReloadDiscuss: Boolean = false
    var isPartitionUpdated: Boolean = false
    var deletedDiscussId = 0L
}
