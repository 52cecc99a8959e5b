/*
 * Ranks a user with a persistent Project entity, a score and an Integer rank that defaults to 0;
 * the score has no default.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import co.ralderex.goalsome2.Model.Entity.Persistent.Project;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 项目排名
 */
public class ProjectRank {

    @JSONField(name = "cloudId")
    public Long cloudId;

    @JSONField(name = "user")
    public User user;

    @JSONField(name = "project")
    public Project project;

    @JSONField(name = "rank")
    public Integer rank = 0;

    @JSONField(name = "score")
    public Long score;
}
