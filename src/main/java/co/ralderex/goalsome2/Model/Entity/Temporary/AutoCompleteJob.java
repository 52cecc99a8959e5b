/*
 * Pairs a keywords string with a list of Job records, both filled by fastjson from the keys of the
 * same names.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * 自动匹配工作
 */
public class AutoCompleteJob {
    @JSONField(name = "keywords")
    public String keywords;

    @JSONField(name = "jobList")
    public List<Job> jobList;
}
