/*
 * Holds the common envelope of an API reply, with code, data and messages in two languages, each
 * bound by fastjson from the key of the same name.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * API 请求结果
 */
public class ApiResult {
    @JSONField(name = "code")
    public Integer code; // 返回码

    @JSONField(name = "data")
    public String data; // 返回数据

    @JSONField(name = "msg")
    public String msg; // 返回消息

    @JSONField(name = "msgEn")
    public String msgEn; // 返回消息（英文）

    /**
     * Success is judged only by code: it is true when code is 0, and any other value counts as
     * failure.
     */
    public Boolean isOk() {
        return code == 0;
    }
}
