/*
 * Converts between Unix timestamps, Date objects and display strings through one lazily created
 * shared instance. Most methods take seconds and multiply by 1000 for Calendar, but
 * formatTime(Context, Long), getMonthDayByTimeInMillis and getNowTimestampInMillis work in
 * milliseconds. Day boundaries come in two kinds: plain local midnight (getZeroTimestamp,
 * getTodayZeroTimestamp) and the shifted day of getGSZeroTimestamp, where hours before 3 belong to
 * the previous day. The week helpers combine the shifted day with getCustomWeekday. Formatting
 * goes through per-thread SimpleDateFormat instances, and the Context-taking methods read
 * relative-time labels from string resources.
 */
package co.ralderex.goalsome2.Model.Common.basicUtils;

import android.annotation.SuppressLint;
import android.content.Context;

import co.ralderex.goalsome2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    // 单例
    private static DateUtils Instance;

    public static DateUtils getInstance() {
        if (Instance == null) {
            Instance = new DateUtils();
        }
        return Instance;
    }

    /**
     * Each formatter sits in a ThreadLocal so every thread builds its own SimpleDateFormat on its
     * first get(), since one SimpleDateFormat holds mutable state while formatting or parsing; the
     * raw ThreadLocal type is why every caller casts the result.
     */
    private final ThreadLocal mdFomater = new ThreadLocal() {
        @SuppressLint("SimpleDateFormat")
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("MM.dd");
        }
    };
    private final ThreadLocal yMdFomater = new ThreadLocal() {
        @SuppressLint("SimpleDateFormat")
        @Override
        protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("yyyy.MM.dd");
    }
    };
    private final ThreadLocal yMdHmFormater = new ThreadLocal() {
        @SuppressLint("SimpleDateFormat")
        @Override
        protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm");
    }
    };
    private final ThreadLocal hmFormater = new ThreadLocal() {
        @SuppressLint("SimpleDateFormat")
        @Override
        protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("HH:mm");
    }
    };
    private final ThreadLocal mdHmFormater = new ThreadLocal() {
        @SuppressLint("SimpleDateFormat")
        @Override
        protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("MM.dd HH:mm");
    }
    };

    /**
     * 计算两个日期相差天数
     */
    public int daysBetween(Date t1, Date t2) {
        // Counts whole 24-hour spans from t1 to t2, truncating toward zero: 47 hours gives 1, and
        // t2 before t1 gives a negative count; a count beyond int range makes parseInt throw
        // NumberFormatException.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(t1);
        long time1 = calendar.getTimeInMillis();
        calendar.setTime(t2);
        long time2 = calendar.getTimeInMillis();
        long betweenDays = (time2 - time1) / (1000 * 3600 * 24);
        return Integer.parseInt(String.valueOf(betweenDays));
    }

    public int daysBetween(String begin, String end) throws ParseException {
        // Both strings must match the yyyy.MM.dd HH:mm pattern, otherwise parse throws
        // ParseException; the difference then follows the truncating rule of daysBetween(Date,
        // Date).
        return daysBetween(((SimpleDateFormat) yMdHmFormater.get()).parse(begin), ((SimpleDateFormat) yMdHmFormater.get()).parse(end));
    }

    public int daysFutureToNow(String future) throws ParseException {
        // Measures from now to the parsed moment, so a moment already past yields zero or a
        // negative count.
        Date futureDate = ((SimpleDateFormat) yMdHmFormater.get()).parse(future);
        Date now = new Date();
        return daysBetween(now ,futureDate);
    }

    /**
     * 距离现在过去了多少天
     */
    public Integer daysTillNow(Double timestamp) {
        Calendar targetRecordTime = Calendar.getInstance();

        // The seconds value is scaled to milliseconds and full 24-hour spans are counted, so a
        // record 30 hours old gives 1 even when it lies two calendar days back.
        targetRecordTime.setTimeInMillis((long)(timestamp * 1000));
        Date t1 = targetRecordTime.getTime();
        Date t2 = new Date();
        return daysBetween(t1, t2);
    }
    public Integer daysTillNowForDate(Double timestamp) {
        // A missing timestamp counts as zero days.
        if (timestamp == null) {
            return 0;
        }
        // Snapping both sides to local midnight turns the difference into calendar days: a record
        // at 23:50 yesterday and now at 00:10 give 86400 seconds, hence 1.
        Double targetZeroTimestamp = getZeroTimestamp(timestamp.longValue());
        Double nowZeroTimestamp = getTodayZeroTimestamp();

        Double interval = nowZeroTimestamp - targetZeroTimestamp;
        return interval.intValue() / 86400;
    }

    public Boolean isToday(long timestamp) {
        Calendar target = Calendar.getInstance();
        // The argument is in seconds; the two moments match when year and day-of-year agree in the
        // default time zone.
        target.setTimeInMillis(timestamp * 1000);

        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) == target.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR);
    }

    public String formatTime(Context context, Long timestamp) {
        Calendar target = Calendar.getInstance();
        // Unlike most methods here, the argument is already in milliseconds.
        target.setTimeInMillis(timestamp);

        Calendar now = Calendar.getInstance();

        if (now.get(Calendar.YEAR) == target.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)) {
            // 同一天
            return ((SimpleDateFormat) hmFormater.get()).format(target.getTime());
        } else if (now.get(Calendar.YEAR) == (target.get(Calendar.YEAR))) {
            // 同年
            return ((SimpleDateFormat) mdHmFormater.get()).format(target.getTime());
        } else {
            // 其它
            return ((SimpleDateFormat) yMdHmFormater.get()).format(target.getTime());
        }
    }

    public Double getNowTimestampInMillis() {
        Calendar nowDate = Calendar.getInstance();
        // Keeps full millisecond precision, unlike getNowTimestamp, which truncates to whole
        // seconds.
        return (double)nowDate.getTimeInMillis();
    }

    public Integer secondsFromGMT() {
        TimeZone timeZone = TimeZone.getDefault();
        // Raw offset of the default zone in seconds, without any daylight-saving shift; a zone at
        // UTC+8 gives 28800.
        return timeZone.getRawOffset()/1000;
    }

    /** 这一天 0 点的时间戳
     * 凌晨 3 点之前算作前一天，返回前一天 0 点的时间戳
     */
    public Double getGSZeroTimestamp(Double timestamp) {
        Double targetZeroTimestamp;

        Calendar targetDate = Calendar.getInstance();
        // Example: 02:30 has hour 2, so the result is that day's midnight minus 86400, the
        // previous midnight; 03:00 has hour 3 and maps to the same day's midnight.
        targetDate.setTimeInMillis((long)(timestamp * 1000));

        if (targetDate.get(Calendar.HOUR_OF_DAY) < 3) {
            // 拨到上一天
            targetDate.set(Calendar.HOUR_OF_DAY, 0);
            targetDate.set(Calendar.MINUTE, 0);
            targetDate.set(Calendar.SECOND, 0);

            // Milliseconds are not reset by the set calls, so the integer division by 1000 is what
            // drops them before the double conversion.
            targetZeroTimestamp = (double)(targetDate.getTimeInMillis()/1000);
            targetZeroTimestamp = targetZeroTimestamp - 86400;

        } else {
            // 截到当天
            targetDate.set(Calendar.HOUR_OF_DAY, 0);
            targetDate.set(Calendar.MINUTE, 0);
            targetDate.set(Calendar.SECOND, 0);

            targetZeroTimestamp = (double)(targetDate.getTimeInMillis()/1000);
        }

        return targetZeroTimestamp;
    }

    public Double todayGSZeroTimestamp() {
        // The current moment in truncated seconds goes through the 3 o'clock rule, so between
        // 00:00 and 02:59 this returns yesterday's midnight.
        Double ret = (double)(Calendar.getInstance().getTimeInMillis()/1000);
        ret = getGSZeroTimestamp(ret);
        return ret;
    }

    public String formatTodoHeader(Double gsTimestamp) {
        Calendar targetDate = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1; the result reads as unpadded M.D followed by
        // the weekday name from getOfficialWeekdayDesc.
        targetDate.setTimeInMillis((long)(gsTimestamp * 1000));

        return targetDate.get(Calendar.MONTH)+1 + "." + targetDate.get(Calendar.DATE) + " " + DateUtils.getInstance().getOfficialWeekdayDesc(targetDate.get(Calendar.DAY_OF_WEEK));
    }

    public Double getNowTimestamp() {
        return (double)(Calendar.getInstance().getTimeInMillis()/1000);
    }

    public Double lastSundayGSZeroTimestamp() {
        Double ret = todayGSZeroTimestamp();

        // getCustomWeekday numbers Monday 1 to Sunday 7, so subtracting that many days lands on
        // the Sunday before: a Wednesday (3) steps back three days, and a Sunday (7) steps back a
        // full week rather than staying put.
        Integer customWeekday =  getCustomWeekday(ret.longValue());
        ret = ret - 86400*customWeekday;

        return ret;
    }

    public Double lastMondayGSZeroTimestamp() {
        Double ret = todayGSZeroTimestamp();

        // Subtracting one less than the weekday lands on the Monday of the current week: a
        // Wednesday steps back two days and a Monday stays on itself.
        Integer customWeekday =  getCustomWeekday(ret.longValue()) - 1;
        ret = ret - 86400*customWeekday;

        return ret;
    }

    public Integer getSecondsToday() {

        Calendar    calendar = Calendar.getInstance();
        Integer hour = calendar.get(Calendar.HOUR_OF_DAY);
        Integer minute = calendar.get(Calendar.MINUTE);
        Integer second = calendar.get(Calendar.SECOND);
        // Seconds since local midnight, e.g. 01:02:03 gives 3723.
        return hour*3600+minute*60+second;
    }

    public Boolean isSameMonth(Long timestamp) {
        Calendar target = Calendar.getInstance();
        // The argument is in seconds; year and zero-based month must both match, so the same month
        // of another year does not count.
        target.setTimeInMillis(timestamp * 1000);

        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) == target.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == (target.get(Calendar.MONTH));
    }

    public String getDatePart(Context context, Long timestamp) {
        // 当前时间
        Calendar now = Calendar.getInstance();
        // 目标时间
        Calendar target = Calendar.getInstance();
        // The argument is in seconds; other years give unpadded yyyy.M.d, the current year gives
        // M月D日, and the Context is not read.
        target.setTimeInMillis(timestamp * 1000);

        int targetYear = target.get(Calendar.YEAR);
        int nowYear = now.get(Calendar.YEAR);

        if (targetYear != nowYear) {
            return target.get(Calendar.YEAR) + "." + (target.get(Calendar.MONTH)+1) + "." + target.get(Calendar.DAY_OF_MONTH);
        } else {
            return (target.get(Calendar.MONTH)+1) + "月" + target.get(Calendar.DAY_OF_MONTH) + "日";
        }
    }

    public String getTimePart(Context context, Long timestamp) {
        Calendar calendar = Calendar.getInstance();
        // The argument is in seconds, rendered as 24-hour HH:mm with no date.
        calendar.setTimeInMillis(timestamp * 1000);

        return ((SimpleDateFormat) hmFormater.get()).format(calendar.getTime());
    }

    public String getMonthDayByTimeInMillis(Long timeInMillis) {
        Calendar ca = Calendar.getInstance();
        // Takes milliseconds and returns unpadded M.D, adding 1 to the zero-based month.
        ca.setTimeInMillis(timeInMillis);
        int mon = ca.get(Calendar.MONTH);
        int day = ca.get(Calendar.DAY_OF_MONTH);
        return (mon+1) + "." + day;
    }

    public Double getTodayZeroTimestamp() {
        Calendar nowDate = Calendar.getInstance();
        // Clears hour, minute and second of the current local time; leftover milliseconds are
        // dropped by the integer division by 1000, giving a whole-second midnight.
        nowDate.set(Calendar.HOUR_OF_DAY, 0);
        nowDate.set(Calendar.MINUTE, 0);
        nowDate.set(Calendar.SECOND, 0);
        return (double)(nowDate.getTimeInMillis()/1000);
    }

    public Integer getCustomWeekday(long seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);

//        日	1
//        一	2
//        二	3
//        三	4
//        四	5
//        五	6
//        六	7
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        int weekdayCustom;
        // Remaps Calendar's Sunday-first numbering to Monday 1 through Sunday 7; Sunday (1) falls
        // to the default branch and becomes 7.
        switch (weekday) {
            case 2:
                weekdayCustom = 1;
                break;
            case 3:
                weekdayCustom = 2;
                break;
            case 4:
                weekdayCustom = 3;
                break;
            case 5:
                weekdayCustom = 4;
                break;
            case 6:
                weekdayCustom = 5;
                break;
            case 7:
                weekdayCustom = 6;
                break;
            default:
                weekdayCustom = 7;
                break;
        }
        return weekdayCustom;
    }

    public Double getZeroTimestamp(Long timestamp) {
        Double ret = 0.0;

        Calendar targetDate = Calendar.getInstance();
        // Seconds in, seconds out: local midnight of the same calendar day, without the 3 o'clock
        // shift of getGSZeroTimestamp.
        targetDate.setTimeInMillis(timestamp * 1000);
        targetDate.set(Calendar.HOUR_OF_DAY, 0);
        targetDate.set(Calendar.MINUTE, 0);
        targetDate.set(Calendar.SECOND, 0);
        ret = (double)(targetDate.getTimeInMillis()/1000);

        return ret;
    }

    public String formatTime(Context context, Date timeDate) {
        if (timeDate == null) {
            return "从前";
        }
        // 目标时间
        Calendar target = Calendar.getInstance();
        target.setTime(timeDate);

        // 当前时间
        Calendar now = Calendar.getInstance();

        int targetYear = target.get(Calendar.YEAR);
        int nowYear = now.get(Calendar.YEAR);
        int targetMonth = target.get(Calendar.MONTH);
        int nowMonth = now.get(Calendar.MONTH);
        int targetDay = target.get(Calendar.DAY_OF_MONTH);
        int nowDay = now.get(Calendar.DAY_OF_MONTH);

        if (targetYear != nowYear) {

            // 其它
            return ((SimpleDateFormat) yMdFomater.get()).format(target.getTime());
        } else {
            // 同年
            // 月不同，直接显示月份和号
            if (targetMonth != nowMonth) {
                return ((SimpleDateFormat) mdFomater.get()).format(target.getTime());
            } else if (targetDay != nowDay) {
                // Only reached within the same month, so plain day-of-month subtraction gives the
                // calendar gap; a later day gives a negative number and falls to the MM.dd branch.
                int day = now.get(Calendar.DAY_OF_MONTH) - target.get(Calendar.DAY_OF_MONTH);
                if (day == 1) {
                    return context.getResources().getString(R.string.yesterday);
                } else if (day == 2) {
                    return context.getResources().getString(R.string.last_two_day);
                } else {
                    return ((SimpleDateFormat) mdFomater.get()).format(target.getTime());
                }
            } else {
                // Clock hours are compared, not elapsed time: 10:59 against 11:01 gives 1 and the
                // hours_ago text, while 11:00 against 11:50 gives hour 0 and minute 50.
                int hour = now.get(Calendar.HOUR_OF_DAY) - target.get(Calendar.HOUR_OF_DAY);
                if (hour == 0) {
                    int minute = now.get(Calendar.MINUTE) - target.get(Calendar.MINUTE);
                    // Five minutes or less, including a later moment in the same hour (a negative
                    // difference), shows just_now; otherwise the count is prefixed to the
                    // minutes_ago text.
                    if (minute <= 5) {
                        return context.getResources().getString(R.string.just_now);
                    } else {
                        return minute + context.getResources().getString(R.string.minutes_ago);
                    }
                } else {
                    return hour + context.getResources().getString(R.string.hours_ago);
                }
            }
        }
    }

    public String getOfficialWeekdayDesc(int weekday) {
        String officialWeekdayDesc;
        // Takes Calendar.DAY_OF_WEEK numbering (Sunday 1 to Saturday 7); any other value yields
        // 未知.
        switch (weekday) {
            case 1:
                officialWeekdayDesc = "周日";
                break;
            case 2:
                officialWeekdayDesc = "周一";
                break;
            case 3:
                officialWeekdayDesc = "周二";
                break;
            case 4:
                officialWeekdayDesc = "周三";
                break;
            case 5:
                officialWeekdayDesc = "周四";
                break;
            case 6:
                officialWeekdayDesc = "周五";
                break;
            case 7:
                officialWeekdayDesc = "周六";
                break;
            default:
                officialWeekdayDesc = "未知";
                break;
        }
        return officialWeekdayDesc;
    }
}
