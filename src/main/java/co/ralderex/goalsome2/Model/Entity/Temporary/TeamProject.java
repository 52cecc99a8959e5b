/*
 * Pairs one Project with a User, as kept in Team.teamProjectList; both fields stay null until set.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import co.ralderex.goalsome2.Model.Entity.Persistent.Project;

import com.alibaba.fastjson.annotation.JSONField;

public class TeamProject {
    @JSONField(name = "user")
    public User user;

    @JSONField(name = "project")
    public Project project;
}
