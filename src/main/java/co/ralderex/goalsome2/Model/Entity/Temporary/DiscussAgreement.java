/*
 * Holds one agreement on a discuss post: the agreeing User, the post's cloud id and createdAt,
 * which defaults to 0.0.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 动态 点赞
 */
public class DiscussAgreement {

    @JSONField(name = "cloudId")
    public Long cloudId;

    @JSONField(name = "user")
    public User user;

    @JSONField(name = "discussCloudId")
    public Long discussCloudId;

    @JSONField(name = "createdAt")
    public Double createdAt = 0.0;
}
