/*
 * Schedules and cancels wake-up broadcasts to AlarmReceiver, each identified by its action string
 * plus alarmId. setAlarmTimer first cancels any alarm with the same pair, then packs the extras
 * into an intent and registers it with AlarmManager. It uses the most exact scheduling call the
 * running Android version offers. Timestamps are taken in seconds and multiplied by 1000 for
 * AlarmManager's milliseconds.
 */
package co.ralderex.goalsome2.Model.Common.basicUtils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import co.ralderex.goalsome2.Model.Receiver.AlarmReceiver

import java.io.Serializable

object AlarmTimerUtil {

    fun setAlarmTimer( context: Context , alarmId:Int , timestamp:Long , action: String, map: Map<String,Serializable>? ){
        //如果开放时间小于现有时间 则不处理
        if( timestamp < DateUtils.getInstance().nowTimestamp ) return

        // PendingIntent matching ignores extras, so only the action, receiver and request code
        // decide which alarm gets replaced.
        cancelAlarmTimer(context,action,alarmId)

        val alarm = Intent(context, AlarmReceiver::class.java)
        alarm.action = action
        // A null map leaves the intent without extras; each value goes in through the Serializable
        // overload of putExtra.
        map?.keys?.forEach { key ->
            alarm.putExtra(key, map[key])
        }
        //如果之前有绑定的alarm则直接获取 反之则重新开启
        // cancelAlarmTimer above has already made a matching PendingIntent without extras, so the
        // extras must replace its own.
        val alarmIntent = PendingIntent.getBroadcast(context, alarmId, alarm, PendingIntent.FLAG_UPDATE_CURRENT)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).apply {
            // The first branch whose version check holds wins; for example, a timestamp of 90
            // seconds is passed as 90000 ms.
            when{
                //Android 6.0以上
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timestamp * 1000 , alarmIntent)
                //Android 5.0以上
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> setAlarmClock(AlarmManager.AlarmClockInfo(timestamp * 1000 , alarmIntent), alarmIntent)
                //Android 4.4以上
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> setExact(AlarmManager.RTC_WAKEUP, timestamp * 1000, alarmIntent)
                else -> set(AlarmManager.RTC_WAKEUP, timestamp * 1000, alarmIntent)
            }
        }
    }

    fun cancelAlarmTimer( context: Context , action: String, alarmId: Int ){
        val alarm = Intent(context, AlarmReceiver::class.java)
        alarm.action = action
        // Flag 0 returns the existing matching PendingIntent or creates one, so cancel always has
        // an equal intent to remove.
        val alarmIntent = PendingIntent.getBroadcast(context, alarmId, alarm, 0)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarmIntent)
    }

}
