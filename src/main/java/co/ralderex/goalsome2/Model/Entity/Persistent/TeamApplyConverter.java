package co.ralderex.goalsome2.Model.Entity.Persistent;

import co.ralderex.goalsome2.Model.Entity.Temporary.TeamApply;

import com.alibaba.fastjson.JSON;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * 小队申请 转换器
 */
public class TeamApplyConverter implements PropertyConverter<TeamApply, String> {

    /**
     * A null column value stays null; any other text is parsed as JSON.
     */
    @Override
    public TeamApply convertToEntityProperty(String databaseValue) {
        if (databaseValue == null) {
            return null;
        } else {
            return JSON.parseObject(databaseValue, TeamApply.class);
        }
    }

    @Override
    public String convertToDatabaseValue(TeamApply entityProperty) {
        // A null value is stored as NULL rather than as JSON text.
        if (entityProperty == null) {
            return null;
        } else {
            return JSON.toJSONString(entityProperty);
        }
    }
}
