/*
 * Holds one ranked team entry from JSON, with the team, its captain and a score. cloudId and rank
 * default to 0, while score may stay null.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

public class TeamRank {
    @JSONField(name = "cloudId")
    public Long cloudId = 0L;

    @JSONField(name = "captain")
    public User captain;

    @JSONField(name = "team")
    public Team team;

    @JSONField(name = "score")
    public Long score;

    @JSONField(name = "rank")
    public Integer rank = 0;
}
