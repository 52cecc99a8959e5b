/*
 * Holds a discuss partition with a cloud id, a name and a discussCount that stays null when
 * absent.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 动态分区
 */
public class Partition {

    @JSONField(name = "cloudId")
    public Long cloudId;

    @JSONField(name = "name")
    public String name;

    @JSONField(name = "discussCount")
    public Integer discussCount;
}
