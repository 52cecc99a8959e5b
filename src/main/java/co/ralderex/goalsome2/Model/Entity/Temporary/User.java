/*
 * Holds a user as fastjson maps it to and from JSON keys of the same names, covering profile
 * fields, score, flags and a token string. The Boolean flags and jobRank default to false or 0.
 * The remaining boxed fields are null until the JSON supplies them.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

public class User {

    @JSONField(name = "username")
    public String username;

    @JSONField(name = "score")
    public Long score;

    @JSONField(name = "cloudId")
    public Long cloudId;

    @JSONField(name = "jobName")
    public String jobName;

    @JSONField(name = "jobRank")
    public Integer jobRank = 0;

    @JSONField(name = "isBaoUser")
    public Boolean isBaoUser = false;

    @JSONField(name = "level")
    public String level;

    @JSONField(name = "mail")
    public String mail;

    @JSONField(name = "faceUrl")
    public String faceUrl;

    @JSONField(name = "tweetCount")
    public Long tweetCount;

    @JSONField(name = "isInsuranceUser")
    public Boolean isInsuranceUser = false;

    @JSONField(name = "principle")
    public String principle;

    @JSONField(name = "isNew")
    public Boolean isNew = false;

    @JSONField(name = "rank")
    public Integer rank = null;

    @JSONField(name = "token")
    public String token;
}
