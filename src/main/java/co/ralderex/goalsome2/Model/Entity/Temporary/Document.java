/*
 * Holds a document reference bound from JSON: a cloud id, a URL, a name and a category string,
 * with no defaults.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 文档
 */
public class Document {
    @JSONField(name = "cloudId")
    public Long cloudId;

    @JSONField(name = "url")
    public String url;

    @JSONField(name = "name")
    public String name;

    @JSONField(name = "category")
    public String category;
}
