/*
 * Holds optional conversation and notification references plus two flags; every field defaults to
 * null, false or 0, so a receiver should check which ones were set.
 */
package co.ralderex.goalsome2.Model.Entity.MessageEvent

import co.ralderex.goalsome2.Model.Entity.Persistent.Conversation
import co.ralderex.goalsome2.Model.Entity.Persistent.GSNotification

class NotificationMessageEvent {
    var updatedConversation: Conversation? = null
    var isAllNotificationDownloaded: Boolean = false
    var isAllReadingStateChanged: Boolean = false
    var readingStateChangedConversation: Conversation? = null
    var readingStateChangedOtherNotification: GSNotification? = null
    var readingStateChangedReceiverId = 0L
}
