/*
 * Holds a job record bound from JSON: a cloud id, an integer total and a name, with no defaults.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 工作
 */
public class Job {

    @JSONField(name = "cloudId")
    public Long cloudId;
    @JSONField(name = "total")
    public Integer total;
    @JSONField(name = "name")
    public String name;
}
