package co.ralderex.goalsome2.Model.Entity.Persistent;

import com.alibaba.fastjson.JSON;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * 私信 转换器
 */
public class ChatMessageConverter implements PropertyConverter<ChatMessage, String> {

    /**
     * A null column value stays null; any other text is parsed as JSON.
     */
    @Override
    public ChatMessage convertToEntityProperty(String databaseValue) {
        if (databaseValue == null) {
            return null;
        } else {
            return JSON.parseObject(databaseValue, ChatMessage.class);
        }
    }

    @Override
    public String convertToDatabaseValue(ChatMessage entityProperty) {
        // A null value is stored as NULL rather than as JSON text.
        if (entityProperty == null) {
            return null;
        } else {
            return JSON.toJSONString(entityProperty);
        }
    }
}
