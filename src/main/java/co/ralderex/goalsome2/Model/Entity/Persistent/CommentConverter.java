package co.ralderex.goalsome2.Model.Entity.Persistent;

import co.ralderex.goalsome2.Model.Entity.Temporary.Comment;

import com.alibaba.fastjson.JSON;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * 评论 转换器
 */
public class CommentConverter implements PropertyConverter<Comment, String> {

    /**
     * A null column value stays null; any other text is parsed as JSON.
     */
    @Override
    public Comment convertToEntityProperty(String databaseValue) {
        if (databaseValue == null) {
            return null;
        } else {
            return JSON.parseObject(databaseValue, Comment.class);
        }
    }

    @Override
    public String convertToDatabaseValue(Comment entityProperty) {
        // A null value is stored as NULL rather than as JSON text.
        if (entityProperty == null) {
            return null;
        } else {
            return JSON.toJSONString(entityProperty);
        }
    }
}
