/*
 * Holds an insurance record with a cloud id, an invite count that defaults to 0, and a withdraw
 * amount that defaults to 0.0.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 保险
 */
public class Insurance {
    @JSONField(name = "cloudId")
    public Long cloudId;

    @JSONField(name = "inviteCount")
    public Integer inviteCount = 0;

    @JSONField(name = "withdraw")
    public Double withdraw = 0.0;
}
