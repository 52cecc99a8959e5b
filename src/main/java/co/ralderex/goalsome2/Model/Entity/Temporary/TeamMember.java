/*
 * Pairs a User with that user's project counts and projects, as kept in Team.teamMemberList. The
 * counts are boxed Integers with no default, so unlike Team's counters they stay null when the
 * JSON omits them.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import co.ralderex.goalsome2.Model.Entity.Persistent.Project;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class TeamMember {
    @JSONField(name = "user")
    public User user;

    @JSONField(name = "projectCount")
    public Integer projectCount;

    @JSONField(name = "completeProjectCount")
    public Integer completeProjectCount;

    @JSONField(name = "projectList")
    public List<Project> projectList = new ArrayList<>();

}
