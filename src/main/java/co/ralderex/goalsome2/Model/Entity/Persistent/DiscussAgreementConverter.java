package co.ralderex.goalsome2.Model.Entity.Persistent;

import co.ralderex.goalsome2.Model.Entity.Temporary.DiscussAgreement;

import com.alibaba.fastjson.JSON;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * 帖子点赞 转换器
 */
public class DiscussAgreementConverter implements PropertyConverter<DiscussAgreement, String> {

    /**
     * A null column value stays null; any other text is parsed as JSON.
     */
    @Override
    public DiscussAgreement convertToEntityProperty(String databaseValue) {
        if (databaseValue == null) {
            return null;
        } else {
            return JSON.parseObject(databaseValue, DiscussAgreement.class);
        }
    }

    @Override
    public String convertToDatabaseValue(DiscussAgreement entityProperty) {
        // A null value is stored as NULL rather than as JSON text.
        if (entityProperty == null) {
            return null;
        } else {
            return JSON.toJSONString(entityProperty);
        }
    }
}
