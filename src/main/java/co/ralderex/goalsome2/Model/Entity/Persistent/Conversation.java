package co.ralderex.goalsome2.Model.Entity.Persistent;

import co.ralderex.goalsome2.Model.Entity.Temporary.User;

/**
 * 私信会话
 * One chat between the signed-in user (myCloudId) and theOtherUser, with its newest message.
 */
public class Conversation {

    private Long id;
    private Long cloudId;
    private Long myCloudId;
    private User theOtherUser;
    private ChatMessage lastMessage;

    /**
     * Not stored: it is counted again from the unread chat notifications whenever it is shown.
     */
    private Integer unReadCount = 0;

    public Conversation() {
    }

    /**
     * Argument order is the column order ConversationDao reads.
     */
    public Conversation(Long id, Long cloudId, Long myCloudId, User theOtherUser, ChatMessage lastMessage) {
        this.id = id;
        this.cloudId = cloudId;
        this.myCloudId = myCloudId;
        this.theOtherUser = theOtherUser;
        this.lastMessage = lastMessage;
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

    public Long getMyCloudId() {
        return myCloudId;
    }

    public void setMyCloudId(Long myCloudId) {
        this.myCloudId = myCloudId;
    }

    public User getTheOtherUser() {
        return theOtherUser;
    }

    public void setTheOtherUser(User theOtherUser) {
        this.theOtherUser = theOtherUser;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Integer getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(Integer unReadCount) {
        this.unReadCount = unReadCount;
    }
}
