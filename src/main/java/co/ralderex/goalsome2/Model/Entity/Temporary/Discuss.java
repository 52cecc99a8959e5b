/*
 * Holds one discuss post: its author, text, photo URLs, agree and comment counts, an isAgreed
 * flag, a partition name and createdAt. The list, flag and createdAt have defaults, so absent keys
 * give an empty list, false and 0.0.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态
 */
public class Discuss {

    @JSONField(name = "cloudId")
    public Long cloudId;

    @JSONField(name = "user")
    public User user;

    @JSONField(name = "content")
    public String content;

    @JSONField(name = "photoUrls")
    public List<String> photoUrls = new ArrayList<>();

    @JSONField(name = "agreeCount")
    public Integer agreeCount;

    @JSONField(name = "commentCount")
    public Integer commentCount;

    @JSONField(name = "isAgreed")
    public Boolean isAgreed = false;

    @JSONField(name = "partitionName")
    public String partitionName;

    @JSONField(name = "createdAt")
    public Double createdAt = 0.0;

    public Boolean isContentExpanded = false;
}
