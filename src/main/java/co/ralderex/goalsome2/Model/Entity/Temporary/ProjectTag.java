/*
 * Holds a project tag's cloud id and name, bound from JSON.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 项目标签
 */
public class ProjectTag {
    @JSONField(name = "cloudId")
    public Long cloudId;

    @JSONField(name = "name")
    public String name;
}
