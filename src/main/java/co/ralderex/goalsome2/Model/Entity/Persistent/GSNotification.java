/*
 * Holds one notification, both as a row of the GSNOTIFICATION table and as a plain object.
 * GSNotificationDao fills it through the full constructor or the setters and reads it back through
 * the getters, turning each object-valued field into JSON text. The category string tells a reader
 * which payload fields to look at. The team message is kept in memory only and never reaches the
 * table.
 */
package co.ralderex.goalsome2.Model.Entity.Persistent;

import co.ralderex.goalsome2.Model.Entity.Temporary.Comment;
import co.ralderex.goalsome2.Model.Entity.Temporary.DiscussAgreement;
import co.ralderex.goalsome2.Model.Entity.Temporary.TeamApply;
import co.ralderex.goalsome2.Model.Entity.Temporary.TweetAgreement;
import co.ralderex.goalsome2.Model.Entity.Temporary.User;

/**
 * 通知
 * category tells which payload is set: ChatMessage (chatMessage), TeamMessage (teamMessage and
 * teamCloudId), TweetAgreement (tweetAgreement), DiscussAgreement (discussAgreement),
 * TweetComment and DiscussComment (comment), TeamApply and TeamApplyAgreed (teamApply, with its
 * team). sender is who caused it. Times are in seconds.
 */
public class GSNotification {

    /**
     * Local row key. It is null until the Dao inserts the row; updateKeyAfterInsert then sets it
     * to the SQLite row id.
     */
    private Long id;
    /**
     * The unique index on CLOUD_ID allows only one stored row per non-null value, so a second
     * insert with the same value fails unless the row is replaced.
     */
    private Long cloudId;
    private String category;
    /**
     * Starts false, so a notification parsed without the key counts as unread.
     */
    private Boolean isRead = false;
    /**
     * A Double, so fractions of a second survive. It is stored in a REAL column that is indexed
     * for ordering.
     */
    private Double createdAt = 0.0;
    /**
     * Indexed in the table, so rows can be filtered by this value without scanning every row.
     */
    private Long myCloudId;
    private Long teamCloudId;
    private User sender;
    private ChatMessage chatMessage;
    private TweetAgreement tweetAgreement;
    private DiscussAgreement discussAgreement;
    private Comment comment;
    private TeamApply teamApply;

    /**
     * Not stored: a team message goes to its own table (TeamMessageDAO) when it is downloaded.
     */
    private TeamMessage teamMessage;

    /**
     * Keeps the field defaults, isRead false and createdAt 0.0.
     */
    public GSNotification() {
    }

    /**
     * Argument order is the column order GSNotificationDao reads.
     */
    public GSNotification(Long id, Long cloudId, String category, Boolean isRead, Double createdAt, Long myCloudId,
                          Long teamCloudId, User sender, ChatMessage chatMessage, TweetAgreement tweetAgreement,
                          DiscussAgreement discussAgreement, Comment comment, TeamApply teamApply) {
        this.id = id;
        this.cloudId = cloudId;
        this.category = category;
        // The full constructor copies values as given, so a NULL IS_READ or CREATED_AT column read
        // by the Dao gives null here, not the field defaults.
        this.isRead = isRead;
        this.createdAt = createdAt;
        this.myCloudId = myCloudId;
        this.teamCloudId = teamCloudId;
        this.sender = sender;
        this.chatMessage = chatMessage;
        this.tweetAgreement = tweetAgreement;
        this.discussAgreement = discussAgreement;
        this.comment = comment;
        this.teamApply = teamApply;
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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * May return null, so an unboxing test such as if (getIsRead()) throws for a row whose IS_READ
     * was NULL.
     */
    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    public Double getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Double createdAt) {
        this.createdAt = createdAt;
    }

    public Long getMyCloudId() {
        return myCloudId;
    }

    public void setMyCloudId(Long myCloudId) {
        this.myCloudId = myCloudId;
    }

    public Long getTeamCloudId() {
        return teamCloudId;
    }

    public void setTeamCloudId(Long teamCloudId) {
        this.teamCloudId = teamCloudId;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public TweetAgreement getTweetAgreement() {
        return tweetAgreement;
    }

    public void setTweetAgreement(TweetAgreement tweetAgreement) {
        this.tweetAgreement = tweetAgreement;
    }

    public DiscussAgreement getDiscussAgreement() {
        return discussAgreement;
    }

    public void setDiscussAgreement(DiscussAgreement discussAgreement) {
        this.discussAgreement = discussAgreement;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public TeamApply getTeamApply() {
        return teamApply;
    }

    public void setTeamApply(TeamApply teamApply) {
        this.teamApply = teamApply;
    }

    public TeamMessage getTeamMessage() {
        return teamMessage;
    }

    /**
     * The Dao has no column for this field. A notification saved and read back has lost it, and
     * refresh leaves it unchanged.
     */
    public void setTeamMessage(TeamMessage teamMessage) {
        this.teamMessage = teamMessage;
    }
}
