/*
 * Groups a list of Comment objects with a list of User objects under the comments and agreements
 * keys. Both lists start empty, so absent keys give empty lists rather than null.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论点赞
 */
public class CommentsAgreements {

    @JSONField(name = "comments")
    public List<Comment> comments = new ArrayList<>();

    @JSONField(name = "agreements")
    public List<User> agreements = new ArrayList<>();
}
