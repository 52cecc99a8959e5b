/*
 * Records one User's agreement on a tweet, linked by tweetCloudId rather than by a Tweet object;
 * only createdAt has a default.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

public class TweetAgreement {
    @JSONField(name = "cloudId")
    public Long cloudId;

    @JSONField(name = "tweetCloudId")
    public Long tweetCloudId;

    @JSONField(name = "user")
    public User user;

    @JSONField(name = "createdAt")
    public Double createdAt = 0.0;
}
