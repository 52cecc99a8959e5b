/*
 * Holds amounts bound from JSON (all earned, withdrawn, locked and yesterday's), a nested
 * BaoMarket and a createdAt value. Each Double starts at 0.0, so absent keys read as zero; the
 * market stays null when its key is missing.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Bao 我的状态
 */
public class BaoMineStatus {

    @JSONField(name = "earnAll")
    public Double earnAll = 0.0;

    @JSONField(name = "withdraw")
    public Double withdraw = 0.0;

    @JSONField(name = "locked")
    public Double locked = 0.0;

    @JSONField(name = "earnYesterday")
    public Double earnYesterday = 0.0;

    @JSONField(name = "market")
    public BaoMarket market;

    @JSONField(name = "createdAt")
    public Double createdAt = 0.0;
}
