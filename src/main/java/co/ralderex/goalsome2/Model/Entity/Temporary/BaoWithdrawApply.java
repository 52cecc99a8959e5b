/*
 * Holds one withdrawal request bound from JSON: a cloud id, an amount, a weixin string, a status
 * string and createdAt. Amount and createdAt default to 0.0.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Bao 取现申请
 */
public class BaoWithdrawApply {
    @JSONField(name = "cloudId")
    public Long cloudId;

    @JSONField(name = "amount")
    public Double amount = 0.0;

    @JSONField(name = "weixin")
    public String weixin;

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "createdAt")
    public Double createdAt = 0.0;
}
