/*
 * Carries a received or a sent ChatMessage; either field may stay null.
 */
package co.ralderex.goalsome2.Model.Entity.MessageEvent

import co.ralderex.goalsome2.Model.Entity.Persistent.ChatMessage

class ChatMessageEvent {
    var messageReceived: ChatMessage? = null
    var messageSent: ChatMessage? = null
}
