/*
 * Wraps a list of InsuranceRank entries with the caller's own entry; the list starts empty, while
 * myInsuranceRank stays null when its key is absent.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * 保险排名接口响应
 */
public class InsuranceRankResponse {
    @JSONField(name = "insuranceRankList")
    public List<InsuranceRank> insuranceRankList = new ArrayList<>();

    @JSONField(name = "myInsuranceRank")
    public InsuranceRank myInsuranceRank;
}
