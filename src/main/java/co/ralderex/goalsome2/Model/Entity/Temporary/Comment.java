/*
 * Holds one comment: its content, a sender User and a receiver User, and the cloud id of the
 * discuss or tweet it belongs to. createdAt defaults to 0.0.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 评论
 */
public class Comment {
    @JSONField(name = "cloudId")
    public Long cloudId;

    @JSONField(name = "content")
    public String content;

    @JSONField(name = "sender")
    public User sender;

    /**
     * 回复目标
     */
    @JSONField(name = "receiver")
    public User receiver;

    /**
     * Together with tweetCloudId, this links the comment to its parent by cloud id, not by object
     * reference.
     */
    @JSONField(name = "discussCloudId")
    public Long discussCloudId;

    @JSONField(name = "tweetCloudId")
    public Long tweetCloudId;

    @JSONField(name = "createdAt")
    public Double createdAt = 0.0;
}
