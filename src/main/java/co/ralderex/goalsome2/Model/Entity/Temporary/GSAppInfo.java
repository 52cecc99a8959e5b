/*
 * Holds app version data bound from JSON, including the update text and the Android download link.
 * versionCode starts at 0 and createdAt at 0.0, so a missing versionCode reads as zero.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * app 信息
 */
public class GSAppInfo {
    @JSONField(name = "versionCode")
    public Integer versionCode = 0; // 版本号（真实）

    @JSONField(name = "versionName")
    public String versionName; // 版本号（显示）

    @JSONField(name = "content")
    public String content; // 最新版本更新内容

    @JSONField(name = "androidLink")
    public String androidLink; // 安卓新版本下载链接

    @JSONField(name = "androidLinkName")
    public String androidLinkName; // 安卓新版本下载链接名称

    @JSONField(name = "createdAt")
    public Double createdAt = 0.0; // 创建时间
}
