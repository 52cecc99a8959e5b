/*
 * Links a Team and the sending User with a category string and a message. createdAt defaults to
 * 0.0, and the other fields stay null until the JSON fills them.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

public class TeamApply {
    @JSONField(name = "cloudId")
    public Long cloudId;

    @JSONField(name = "category")
    public String category;

    @JSONField(name = "team")
    public Team team;

    @JSONField(name = "sender")
    public User sender;

    @JSONField(name = "msg")
    public String msg;

    @JSONField(name = "createdAt")
    public Double createdAt = 0.0;
}
