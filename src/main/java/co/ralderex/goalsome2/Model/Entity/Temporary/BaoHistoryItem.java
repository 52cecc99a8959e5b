/*
 * Holds one history entry: a cloud id, a value, two category strings, a project name, and date and
 * createdAt as doubles. Its three Double fields start at 0.0, so when their JSON keys are absent
 * they read as zero, not null.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Bao 收益历史
 */
public class BaoHistoryItem {
    @JSONField(name = "cloudId")
    public Long cloudId;

    @JSONField(name = "value")
    public Double value = 0.0;

    @JSONField(name = "category")
    public String category;

    @JSONField(name = "modifyCategory")
    public String modifyCategory;

    @JSONField(name = "projectName")
    public String projectName;

    @JSONField(name = "date")
    public Double date = 0.0;

    @JSONField(name = "createdAt")
    public Double createdAt = 0.0;
}
