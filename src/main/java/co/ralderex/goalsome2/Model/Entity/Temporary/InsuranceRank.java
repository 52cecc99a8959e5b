/*
 * Holds one user's rank entry; rank and workedTime are doubles, while inviteCount, score and
 * checkCount are longs. Every numeric field starts at zero, so absent keys give 0, not null.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 保险排名
 */
public class InsuranceRank {
    @JSONField(name = "user")
    public User user;

    @JSONField(name = "rank")
    public Double rank = 0.0;

    @JSONField(name = "inviteCount")
    public Long inviteCount = 0L;

    @JSONField(name = "withdraw")
    public Double withdraw = 0.0;

    @JSONField(name = "workedTime")
    public Double workedTime = 0.0;

    @JSONField(name = "score")
    public Long score = 0L;

    @JSONField(name = "checkCount")
    public Long checkCount = 0L;
}
