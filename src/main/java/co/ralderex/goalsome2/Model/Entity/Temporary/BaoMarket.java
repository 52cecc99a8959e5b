/*
 * Holds one market record bound from JSON: an average earn amount, success and failure counts, and
 * a date. The counts have no default and stay null when absent, while the Double fields start at
 * 0.0.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Bao 市场
 */
public class BaoMarket {
    @JSONField(name = "cloudId")
    public Long cloudId;

    @JSONField(name = "averageEarnAmount")
    public Double averageEarnAmount = 0.0;

    @JSONField(name = "successCount")
    public Integer successCount;

    @JSONField(name = "failureCount")
    public Integer failureCount;

    @JSONField(name = "date")
    public Double date = 0.0;
}
