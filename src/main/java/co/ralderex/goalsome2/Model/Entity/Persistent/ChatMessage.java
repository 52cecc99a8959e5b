/*
 * Holds one private message as a row of the CHAT_MESSAGE table written and read by ChatMessageDao.
 * Each field maps to one column. Sender and receiver are stored as JSON text through
 * UserConverter. The ten-argument constructor is what readEntity calls, and the setters are what
 * the other readEntity overload fills.
 */
package co.ralderex.goalsome2.Model.Entity.Persistent;

import co.ralderex.goalsome2.Model.Entity.Temporary.User;

/**
 * 私信
 * receiverId is the other side of the chat as seen from this device (ChatMessageDAO fills it), so
 * one receiverId holds the whole conversation with one user. Times are in seconds.
 */
public class ChatMessage {

    /**
     * Local row key, null until insert. ChatMessageDao.updateKeyAfterInsert sets it from the
     * SQLite row id, and hasKey tests only this field.
     */
    private Long id;
    /**
     * CLOUD_ID has a unique index, so two messages with the same cloud id cannot both be stored,
     * while any number may have none.
     */
    private Long cloudId;
    private String content;
    private String photoUrl;
    /**
     * Stored as JSON text, so what reads back depends on which User fields that JSON carries.
     */
    private User sender;
    private User receiver;
    /**
     * RECEIVER_ID has its own index, so loading one conversation by receiverId uses it.
     */
    private Long receiverId;
    private Long conversationId;
    private Long myCloudId;
    /**
     * A message made with the no-argument constructor binds 0.0, not NULL. A row with a NULL
     * column still reads back as null through the full constructor.
     */
    private Double createdAt = 0.0;

    public ChatMessage() {
    }

    /**
     * Argument order is the column order ChatMessageDao reads.
     */
    public ChatMessage(Long id, Long cloudId, String content, String photoUrl, User sender, User receiver,
                       Long receiverId, Long conversationId, Long myCloudId, Double createdAt) {
        this.id = id;
        this.cloudId = cloudId;
        this.content = content;
        this.photoUrl = photoUrl;
        this.sender = sender;
        this.receiver = receiver;
        this.receiverId = receiverId;
        this.conversationId = conversationId;
        this.myCloudId = myCloudId;
        this.createdAt = createdAt;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCloudId() {
        return cloudId;
    }

    public void setCloudId(Long cloudId) {
        this.cloudId = cloudId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public User getReceiver() {
        return receiver;
    }

    public void setReceiver(User receiver) {
        this.receiver = receiver;
    }

    public Long getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(Long receiverId) {
        this.receiverId = receiverId;
    }

    public Long getConversationId() {
        return conversationId;
    }

    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

    public Long getMyCloudId() {
        return myCloudId;
    }

    public void setMyCloudId(Long myCloudId) {
        this.myCloudId = myCloudId;
    }

    public Double getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Double createdAt) {
        this.createdAt = createdAt;
    }
}
