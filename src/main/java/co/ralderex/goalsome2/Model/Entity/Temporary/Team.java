/*
 * Holds a team as fastjson maps it to and from JSON, each annotated field under the key named in
 * its JSONField. Nested members and projects arrive as lists, and the detail, rank and chat fields
 * default to zero or an empty list, so a team filled from partial JSON can be read without null
 * checks on those fields.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import co.ralderex.goalsome2.Model.Entity.Persistent.Project;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class Team {
    @JSONField(name = "cloudId")
    public Long cloudId = -1L;

    @JSONField(name = "name")
    public String name;

    @JSONField(name = "code")
    public String code = "";

    @JSONField(name = "captainCloudId")
    public Long captainCloudId = 0L;

    @JSONField(name = "introText")
    public String introText;

    @JSONField(name = "isLookingFor")
    public Boolean isLookingFor = true;

    @JSONField(name = "isSample")
    public Boolean isSample = false;

    @JSONField(name = "userList")
    public List<User> userList = new ArrayList<>();

    @JSONField(name = "projectList")
    public List<Project> projectList = new ArrayList<>();

    //TeamDetail
    @JSONField(name = "projectCount")
    public Integer projectCount = 0;

    @JSONField(name = "memberCount")
    public Integer memberCount = 0;

    @JSONField(name = "completeProjectCount")
    public Integer completeProjectCount = 0;

    @JSONField(name = "rank")
    public Integer rank = 0;

    @JSONField(name = "lastTimeRank")
    public Integer lastTimeRank = 0;

    @JSONField(name = "createdAt")
    public Double createdAt = 0.0;

    //Chat
    public Double lastMessageAt = 0.0;
    public Integer unReadCount = 0;

    public List<TeamMember> teamMemberList = new ArrayList<>();
    public List<TeamProject> teamProjectList = new ArrayList<>();

    public Integer todoProjectCount = 0;
}
