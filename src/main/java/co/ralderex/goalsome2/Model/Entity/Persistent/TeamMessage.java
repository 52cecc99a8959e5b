package co.ralderex.goalsome2.Model.Entity.Persistent;

import co.ralderex.goalsome2.Model.Entity.Temporary.User;

/**
 * 小队消息
 * category is Text, Photo, Tweet (metaData holds the Tweet JSON), ProjectStatus (subCategory
 * ProjectStart or ProjectPause, metaData holds the Project JSON), Summary or System. Times are in
 * seconds. id is the local SQLite key, cloudId the server's.
 */
public class TeamMessage {

    private Long id;
    private Long cloudId;
    private String category;
    private String subCategory;
    private String content;
    private String photoUrl;
    private String metaData;
    private User sender;
    /**
     * Starts false, so a message parsed without the key still counts as unread once stored.
     */
    private Boolean isRead = false;
    private Long teamCloudId;
    private Long myCloudId;
    private Double createdAt = 0.0;

    public TeamMessage() {
    }

    /**
     * Argument order is the column order TeamMessageDao reads.
     */
    public TeamMessage(Long id, Long cloudId, String category, String subCategory, String content, String photoUrl,
                       String metaData, User sender, Boolean isRead, Long teamCloudId, Long myCloudId, Double createdAt) {
        this.id = id;
        this.cloudId = cloudId;
        this.category = category;
        this.subCategory = subCategory;
        this.content = content;
        this.photoUrl = photoUrl;
        this.metaData = metaData;
        this.sender = sender;
        this.isRead = isRead;
        this.teamCloudId = teamCloudId;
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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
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

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    public Long getTeamCloudId() {
        return teamCloudId;
    }

    public void setTeamCloudId(Long teamCloudId) {
        this.teamCloudId = teamCloudId;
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
