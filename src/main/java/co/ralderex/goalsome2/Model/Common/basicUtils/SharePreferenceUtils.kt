/*
 * Saves and reads string entries in one shared-preferences file through BasicUtils, using the
 * application context so callers need no Context. Non-string objects are serialized to JSON with
 * fastjson before storing.
 */
package co.ralderex.goalsome2.Model.Common.basicUtils

import co.ralderex.goalsome2.BaseApplication

import com.alibaba.fastjson.JSON

object SharePreferenceUtils {

    private var fileName:String = "GOALSOME_SETTING_DATA"

    fun saveData( dataName:String, dataObject:Any ){
        BasicUtils.putSharedPreferences(BaseApplication.INSTANCE.applicationContext,fileName,dataName,JSON.toJSONString(dataObject))
    }

    /**
     * A String argument resolves to this overload at compile time, so it is stored as given
     * instead of being JSON-encoded.
     */
    fun saveData( dataName:String, jsonString:String ){
        BasicUtils.putSharedPreferences(BaseApplication.INSTANCE.applicationContext,fileName,dataName,jsonString)
    }

    fun getData( dataName:String):String{
        return BasicUtils.getSharedPreferences(BaseApplication.INSTANCE.applicationContext,fileName,dataName)
    }

}
