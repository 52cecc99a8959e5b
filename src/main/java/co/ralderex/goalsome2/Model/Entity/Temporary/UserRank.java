/*
 * Holds one user ranking entry, a User with a score and rank. rank and firstTweetAt default to
 * zero, while score may be null.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

public class UserRank {
    @JSONField(name = "user")
    public User user;

    @JSONField(name = "score")
    public Long score;

    @JSONField(name = "rank")
    public Integer rank = 0;

    @JSONField(name = "firstTweetAt")
    public Double firstTweetAt = 0.0;
}
