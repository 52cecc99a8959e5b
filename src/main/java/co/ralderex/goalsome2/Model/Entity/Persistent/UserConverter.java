/*
 * Stores a User as a JSON string in a database column and parses it back with fastjson, with null
 * mapped to null both ways. TeamMessageDao uses it for its SENDER column.
 */
package co.ralderex.goalsome2.Model.Entity.Persistent;

import co.ralderex.goalsome2.Model.Entity.Temporary.User;

import com.alibaba.fastjson.JSON;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * User 转换器
 */
public class UserConverter implements PropertyConverter<User, String> {
    @Override
    public User convertToEntityProperty(String databaseValue) {
        if (databaseValue == null) {
            return null;
        } else {
            return JSON.parseObject(databaseValue, User.class);
        }
    }

    @Override
    public String convertToDatabaseValue(User user) {
        if (user == null) {
            return null;
        } else {
            // The written text has to stay readable by parseObject above, or reading the row back
            // fails.
            return JSON.toJSONString(user);
        }
    }
}
