/*
 * Holds one post as mapped by fastjson, with its author, the project it refers to, text, photo
 * URLs and counters. Only the two flags, agreeCount, photoUrls and createdAt have defaults. The
 * other Integer and Long fields stay null when the JSON leaves them out, so readers must check
 * them before unboxing.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class Tweet {

    @JSONField(name = "cloudId")
    public Long cloudId;

    @JSONField(name = "user")
    public User user;

    /**
     * The JSON key is projectCloudId but the Java field is projectId, so searches for either name
     * find only one side.
     */
    @JSONField(name = "projectCloudId")
    public Long projectId;

    @JSONField(name = "projectName")
    public String projectName;

    @JSONField(name = "content")
    public String content;

    @JSONField(name = "score")
    public Long score;

    @JSONField(name = "progress")
    public Integer progress;

    @JSONField(name = "duration")
    public Integer duration;

    @JSONField(name = "totalSeconds")
    public Integer totalSeconds;

    @JSONField(name = "continueCheckTimes")
    public Integer continueCheckTimes;

    @JSONField(name = "commentCount")
    public Integer commentCount;

    @JSONField(name = "isAgreed")
    public Boolean isAgreed = false;

    @JSONField(name = "isBao")
    public Boolean isBao = false;

    @JSONField(name = "agreeCount")
    public Integer agreeCount = 0;

    @JSONField(name = "photoUrls")
    public List<String> photoUrls = new ArrayList<>();

    @JSONField(name = "createdAt")
    public Double createdAt = 0.0;
}
