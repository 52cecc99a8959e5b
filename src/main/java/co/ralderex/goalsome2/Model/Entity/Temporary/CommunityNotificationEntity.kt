/*
 * Holds one community list row: an optional notification and conversation, an unread count
 * defaulting to zero, and a creation time.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary

import co.ralderex.goalsome2.Model.Entity.Persistent.Conversation
import co.ralderex.goalsome2.Model.Entity.Persistent.GSNotification

class CommunityNotificationEntity {
    var notification: GSNotification? = null
    var conversation: Conversation? = null
    var unReadCount: Int = 0
    var createdAt: Double = 0.0
}
