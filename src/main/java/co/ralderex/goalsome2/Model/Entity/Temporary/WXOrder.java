/*
 * Holds string-valued order fields under JSON keys such as appId, nonceStr and prepayId.
 */
package co.ralderex.goalsome2.Model.Entity.Temporary;

import com.alibaba.fastjson.annotation.JSONField;

public class WXOrder {
    @JSONField(name = "appId")
    public String appId;

    @JSONField(name = "nonceStr")
    public String nonceStr;

    /**
     * The JSON key "package" is mapped to packageValue because package is a reserved word in Java.
     */
    @JSONField(name = "package")
    public String packageValue;

    @JSONField(name = "partnerId")
    public String partnerId;

    @JSONField(name = "prepayId")
    public String prepayId;

    @JSONField(name = "sign")
    public String sign;

    @JSONField(name = "timestamp")
    public String timestamp;
}
