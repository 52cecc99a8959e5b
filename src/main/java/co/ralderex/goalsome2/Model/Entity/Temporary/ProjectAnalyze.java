/*
 * Holds one point of a series: a date double and an integer value, both defaulting to zero.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 项目已走过路
 */
public class ProjectAnalyze {

    @JSONField(name = "date")
    public Double date = 0.0;

    @JSONField(name = "value")
    public Integer value = 0;
}
