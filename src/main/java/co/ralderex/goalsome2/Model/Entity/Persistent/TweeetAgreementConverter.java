/*
 * Turns a TweetAgreement into a JSON string for a database column and parses it back with
 * fastjson. Null maps to null in both directions, so a missing value stays SQL NULL.
 */
package co.ralderex.goalsome2.Model.Entity.Persistent;

import co.ralderex.goalsome2.Model.Entity.Temporary.TweetAgreement;

import com.alibaba.fastjson.JSON;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * 点赞评论 转换器
 */
public class TweeetAgreementConverter implements PropertyConverter<TweetAgreement, String> {

    @Override
    public TweetAgreement convertToEntityProperty(String databaseValue) {
        if (databaseValue == null) {
            return null;
        } else {
            // The stored text must be JSON that fastjson can bind to TweetAgreement.
            return JSON.parseObject(databaseValue, TweetAgreement.class);
        }
    }

    @Override
    public String convertToDatabaseValue(TweetAgreement tweetAgreement) {
        if (tweetAgreement == null) {
            return null;
        } else {
            return JSON.toJSONString(tweetAgreement);
        }
    }
}
