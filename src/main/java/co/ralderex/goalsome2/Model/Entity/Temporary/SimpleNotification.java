/*
 * Holds a notification's cloud id and category, plus createdAt, which defaults to 0.0 when absent.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 简单通知
 */
public class SimpleNotification {
    @JSONField(name = "cloudId")
    public Long cloudId;

    @JSONField(name = "category")
    public String category;

    @JSONField(name = "createdAt")
    public Double createdAt = 0.0;
}
