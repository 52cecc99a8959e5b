package co.ralderex.goalsome2.Model.Common.appUtils

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Service.ProjectWorkingService
import co.ralderex.goalsome2.R

import kotlin.math.floor

object ProjectUtils {
    /**
     * Maps weekday characters to numbers, with Monday as 1 through Sunday as 7.
     * WEEK_FREQUENCY_DESC_LIST is its exact inverse, so edit both together.
     */
    val WEEK_FREQUENCY_LIST = mapOf(
        "一" to 1,
        "二" to 2,
        "三" to 3,
        "四" to 4,
        "五" to 5,
        "六" to 6,
        "日" to 7
    )
    val WEEK_FREQUENCY_DESC_LIST = mapOf(
        1 to "一",
        2 to "二",
        3 to "三",
        4 to "四",
        5 to "五",
        6 to "六",
        7 to "日"
    )
    /**
     * These are the values of project.frequencyType. frequencyToString treats any value other than
     * Day as weekly, while getNextCheckTimeZero returns 0.0 for a value that is neither.
     */
    const val FREQUENCY_TYPE_DAY = "Day"
    const val FREQUENCY_TYPE_WEEK = "Week"

    /**
     * Formats seconds since midnight as zero-padded HH:MM and drops leftover seconds; 34230 gives
     * hour 9 and minute 30, so "09:30".
     */
    fun deadlineToString(timestamp:Int): String {
        val hour = timestamp/3600
        val minute = timestamp%3600/60
        var hourStr = "$hour"
        if (hour <=9) {
            hourStr = "0" + hourStr
        }
        var minuteStr = "$minute"
        if (minute <=9) {
            minuteStr = "0" + minuteStr
        }
        return "$hourStr:$minuteStr"
    }

    /**
     * Inverse of deadlineToString: "09:30" gives 9*3600 + 30*60 = 34200. Text without a colon
     * yields 0, and non-numeric parts make toInt throw NumberFormatException.
     */
    fun deadlineToTimestamp(text: String): Int {
        val hourMinuteList = text.split(":")
        return if (hourMinuteList.size > 1) {
            hourMinuteList[0].toInt() * 60 * 60 + hourMinuteList[1].toInt() * 60
        } else {
            0
        }
    }

    /**
     * A Day project must hold exactly one interval: 1 gives 每天 (every day) and 3 gives 每3天. A
     * weekly list of all seven days also becomes 每天; otherwise each weekday is looked up, so
     * [1,3,5] becomes 每周一、三、五. A Day list of any other size falls through to null and then to 未知频率
     * (unknown frequency).
     */
    fun frequencyToString (frequencyType: String, frequencyList: List<Int>): String {
        return if (frequencyType==FREQUENCY_TYPE_DAY) {
            if (frequencyList.size == 1) {
                if (frequencyList[0]==1) {
                    "每天"
                } else {
                    "每"+frequencyList[0]+"天"
                }
            } else null
        } else {
            if (frequencyList.size == 7) {
                "每天"
            } else {
                val frequencyDescList = ArrayList<String>()
                for (frequency in frequencyList) {
                    // Each entry must be in 1..7, because the !! turns a missing lookup into an
                    // exception.
                    frequencyDescList.add(WEEK_FREQUENCY_DESC_LIST[frequency]!!)
                }
                "每周"+ frequencyDescList.joinToString("、")
            }
        } ?: "未知频率"
    }

    /**
     * Returns plain text, not a span, by passing the same flag on to formatSpentTime.
     */
    fun getSpannableSpentTime (context: Context, project: Project, isDoneToday: Boolean = false): String {
        return formatSpentTime(project, isDoneToday)
    }

    /**
     * Splits the chosen seconds into hours, minutes and seconds and omits leading zero units: 5
     * gives "5s", 65 gives "1m 5s", 3725 gives "1h 2m 5s", and 3605 keeps the zero as "1h 0m 5s".
     */
    fun formatSpentTime(project: Project, isDoneToday: Boolean = false): String {

        // Picks the source of seconds. When the caller marks the project done today, it uses the
        // total recorded at the last check. While a session runs (lastWorkingStartTime > 0), it
        // adds the live count from ProjectWorkingService to the stored unchecked seconds.
        // Otherwise it uses only the stored unchecked seconds.
        val spentSecond = {
            if (isDoneToday) {
                project.lastCheckedSeconds.toDouble()
            } else if (project.lastWorkingStartTime.toInt() > 0) {
                (project.uncheckedSeconds + ProjectWorkingService.getLocalUncheckedSecond(project.cloudId)).toDouble()
            } else {
                project.uncheckedSeconds.toDouble()
            }
        }()

        val spentHour = floor(spentSecond/3600).toInt()
        val spentMinute = floor((spentSecond - spentHour*3600)/60).toInt()
        val lastSecond = (spentSecond - spentHour*3600 - spentMinute*60).toInt()
        return if (spentHour == 0 && spentMinute == 0) {
            "${lastSecond}s"
        } else if (spentHour == 0) {
            "${spentMinute}m ${lastSecond}s"
        } else {
            "${spentHour}h ${spentMinute}m ${lastSecond}s"
        }

    }

    /**
     * True only when lastCheckTime is set and has the same DateUtils day-start timestamp as today.
     */
    fun isTodayChecked (project: Project): Boolean{
        val todayStartTime = DateUtils.getInstance().todayGSZeroTimestamp()
        if (project.lastCheckTime == 0.0) {
            return false
        } else if (todayStartTime == DateUtils.getInstance().getGSZeroTimestamp(project.lastCheckTime)) {
            return true
        }
        return false
    }

    /**
     * Copies the five timing fields so that toProject carries the same running session and
     * unchecked total; frequency, deadline and the other fields stay as they are.
     */
    fun copyWorkingStatus (fromProject: Project, toProject: Project) {
        toProject.isWorking = fromProject.isWorking
        toProject.localUncheckSecond = fromProject.localUncheckSecond
        toProject.lastCheckTime = fromProject.lastCheckTime
        toProject.lastWorkingStartTime = fromProject.lastWorkingStartTime
        toProject.uncheckedSeconds = fromProject.uncheckedSeconds
    }

    /**
     * Tells whether dayZero, a day-start timestamp, is a scheduled day. For a daily project, a
     * project never checked is always due; otherwise the whole days since the last check's day
     * start must be a multiple of frequency[0], so with frequency 3, six days later is due and
     * four is not. For a weekly project, it is due when dayZero's weekday is in the list.
     */
    fun isRegularCheckTime(project: Project, dayZero: Double): Boolean {
        if (project.frequencyType == FREQUENCY_TYPE_DAY) {
            if (project.lastCheckTime == 0.0) {
                return true
            }
            val lastCheckTimeStart = DateUtils.getInstance().getGSZeroTimestamp(project.lastCheckTime)
            val dayInterval = ((dayZero-lastCheckTimeStart)/(24*3600)).toInt()
            return dayInterval%project.frequency[0] == 0
        } else {
            val checkDayWeek = DateUtils.getInstance().getCustomWeekday(dayZero.toLong())
            for (week in project.frequency) {
                if (checkDayWeek == week) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Returns the day-start timestamp of the next scheduled day. A stored nextCheckTime that is
     * not before today is reused as it is. Otherwise a daily project adds frequency[0] days to its
     * last check's day start, and a daily project never checked is due today.
     */
    fun getNextCheckTimeZero (project: Project): Double {
        if (project.frequencyType == FREQUENCY_TYPE_DAY) {
            if (project.lastCheckTime == 0.0) {
                return DateUtils.getInstance().todayGSZeroTimestamp()
            }
            return if (project.nextCheckTime >= DateUtils.getInstance().todayGSZeroTimestamp()) {
                project.nextCheckTime
            } else {
                val lastCheckTimeStart = DateUtils.getInstance().getGSZeroTimestamp(project.lastCheckTime)
                lastCheckTimeStart + project.frequency.first()*24*3600
            }
        } else if (project.frequencyType == FREQUENCY_TYPE_WEEK) {
            val todayTimeZero = DateUtils.getInstance().todayGSZeroTimestamp()
            val todayWeek = DateUtils.getInstance().getCustomWeekday(todayTimeZero.toLong())
            return if (project.lastCheckTime != 0.0 && project.nextCheckTime >= DateUtils.getInstance().todayGSZeroTimestamp()) {
                project.nextCheckTime
            } else {
                // Takes the first listed weekday on or after today, so the list must be in
                // ascending order: with today 3 and [1,5], day 5 is two days ahead. If no day
                // qualifies, it wraps to the first listed day next week, so [1,2] gives 1 + 7 - 3
                // = 5 days ahead.
                var timeToNextCheck: Double? = null
                for (week in project.frequency) {
                    if (week >= todayWeek) {
                        timeToNextCheck = todayTimeZero + (week - todayWeek)*24*3600
                        break
                    }
                }
                timeToNextCheck ?: todayTimeZero + (project.frequency.first()+7 - todayWeek)*24*3600
            }
        } else {
            // A frequency type other than Day or Week has no next check and yields 0.0.
            return 0.0
        }
    }

    /**
     * Tells whether the cycle that dayZero falls in already has a check. A check on dayZero's own
     * day always counts. For a daily project with frequency 3, a check two days earlier counts and
     * a check three days earlier does not.
     */
    fun isTheDurationChecked (project: Project, dayZero: Double): Boolean {
        if (project.lastCheckTime == 0.0) {
            return false
        } else {
            val lastCheckTimeStart = DateUtils.getInstance().getGSZeroTimestamp(project.lastCheckTime)
            val dayInterval = ((dayZero-lastCheckTimeStart)/(24*3600)).toInt()
            if (dayInterval == 0) {
                return true
            }
            if (project.frequencyType == FREQUENCY_TYPE_DAY) {
                if (dayInterval <= project.frequency[0]-1) {
                    return true
                }
            } else if (project.frequencyType == FREQUENCY_TYPE_WEEK) {
                val checkDayWeek = DateUtils.getInstance().getCustomWeekday(dayZero.toLong())

                // With several weekdays, finds the scheduled day before dayZero's weekday and
                // accepts a check made on the days after it. With [1,4] and weekday 4, the
                // previous day is 1 and the gap is 3, so a check up to 2 days back counts. A
                // weekday equal to a listed day still looks at the listed day before it.
                if (project.frequency.size != 1) {
                    var previousWeekday: Int? = null
                    var loopIndex = 0
                    for (week in project.frequency) {
                        if (week < checkDayWeek) {
                            loopIndex++
                        } else {
                            previousWeekday = if (loopIndex > 0) {
                                project.frequency[loopIndex - 1]
                            } else {
                                project.frequency.last()
                            }
                            break
                        }
                    }
                    // No listed day falls on or after dayZero's weekday, so the latest listed day
                    // is the previous one; with [1,4] and weekday 6, the gap is 2.
                    if (previousWeekday == null) {
                        previousWeekday = project.frequency.last()
                    }

                    // Counts the days forward from the previous scheduled weekday to dayZero's
                    // weekday, adding 7 when the previous day lies later in the week: previous day
                    // 5 and weekday 2 give 4.
                    val weekInterval =
                        if (checkDayWeek < previousWeekday!!) checkDayWeek + 7 - previousWeekday else checkDayWeek - previousWeekday

                    return if (weekInterval - 1 >= dayInterval) {
                        true
                    } else {
                        false
                    }
                } else {
                    // With a single weekday, the cycle ends at the next day start of that weekday
                    // on or after dayZero. A check counts when its day start lies in the seven
                    // days ending there; with weekday 3 and listed day 5, the cycle ends two days
                    // after dayZero.
                    val weekTimeZero = if (checkDayWeek <= project.frequency.first()) {
                        dayZero + (project.frequency.first()-checkDayWeek) * 24*3600
                    } else {
                        dayZero + (project.frequency.first()+7-checkDayWeek) * 24*3600
                    }

                    //24*3600*7=604800
                    if (weekTimeZero-604800 < lastCheckTimeStart && lastCheckTimeStart <= weekTimeZero) {
                        return true
                    }
                }
            }
            return false
        }
    }


    fun isTomorrwWorking (project: Project): Boolean{
        return if (project.isWorking) {
            val todayStartTime = DateUtils.getInstance().todayGSZeroTimestamp()

            val isTodayRegular = isRegularCheckTime(project, todayStartTime)
            val isTomorrowRegular = isRegularCheckTime(project, todayStartTime+24*3600)
            val isTheDurationChecked = isTheDurationChecked(project, todayStartTime)

            (isTomorrowRegular && (!isTodayRegular || isTheDurationChecked)) && project.isWorking
        } else {
            false
        }
    }

    /**
     * A name is struck only when the current cycle is checked. It is then struck if no session
     * runs and no unchecked seconds remain, or, for today's list, if the last check fell today.
     */
    fun isStrikeThroughName (project: Project, isTodayProject: Boolean, isTodayChecked: Boolean, isTheDurationChecked: Boolean): Boolean{
        return if (isTheDurationChecked) {
            if ((!project.isWorking && project.uncheckedSeconds == 0)) {
                true
            } else {
                //daily
                isTodayProject && isTodayChecked
            }
        } else {
            false
        }
    }

    /**
     * Returns true when p1 should sort before p2. Running projects come first, with the later
     * start first among them. Projects with unchecked seconds come next, with larger totals first.
     * Names that are not struck come before struck ones, with later checks first among struck
     * names. Last, the earlier deadline comes first. Equal keys return false.
     */
    fun todoSortRule (p1:Project, p2:Project, forTomorrow: Boolean): Boolean{
        //排序规则：1.进行中的在最上面 2.存在uncheck的其次 3.deadline早的在上面 4.划掉的置底
        val todayStartTime = DateUtils.getInstance().todayGSZeroTimestamp()
        val tomorrowStartTime = todayStartTime+24*3600
        val isP1Working: Boolean
        val isP2Working: Boolean
        // A running session counts for tomorrow only if isTomorrwWorking holds, and for today only
        // if it does not, so it ranks first in exactly one list.
        if (forTomorrow) {
            isP1Working = isTomorrwWorking(p1)
            isP2Working = isTomorrwWorking(p2)
        } else {
            isP1Working = p1.isWorking && !isTomorrwWorking(p1)
            isP2Working = p2.isWorking && !isTomorrwWorking(p2)
        }

        if (isP1Working && isP2Working) {
            return p1.lastWorkingStartTime > p2.lastWorkingStartTime
        } else if (isP1Working) {
            return true
        } else if (isP2Working) {
            return false
        }

        val isP1Unchcked = p1.uncheckedSeconds > 0 && !isP1Working
        val isP2Unchcked = p2.uncheckedSeconds > 0 && !isP2Working

        if (isP1Unchcked && isP2Unchcked) {
            return p1.uncheckedSeconds > p2.uncheckedSeconds
        } else if (isP1Unchcked) {
            return true
        } else if (isP2Unchcked) {
            return false
        }

        val isP1TodayChecked = isTodayChecked(p1)
        val isP2TodayChecked = isTodayChecked(p2)
        val isP1TheDurationChecked: Boolean
        val isP2TheDurationChecked: Boolean
        // Tomorrow's list judges the cycle at tomorrow's day start. The isTodayChecked values only
        // matter for today's list, since isStrikeThroughName ignores them when isTodayProject is
        // false.
        if (!forTomorrow) {
            isP1TheDurationChecked = isTheDurationChecked(p1, todayStartTime)
            isP2TheDurationChecked = isTheDurationChecked(p2, todayStartTime)
        } else {
            isP1TheDurationChecked = isTheDurationChecked(p1, tomorrowStartTime)
            isP2TheDurationChecked = isTheDurationChecked(p2, tomorrowStartTime)
        }
        val isP1StrikeThroughName = isStrikeThroughName(p1, !forTomorrow, isP1TodayChecked, isP1TheDurationChecked)
        val isP2StrikeThroughName = isStrikeThroughName(p2, !forTomorrow, isP2TodayChecked, isP2TheDurationChecked)

        return if (isP1StrikeThroughName || isP2StrikeThroughName) {
            if (!isP1StrikeThroughName) {
                true
            } else if (!isP2StrikeThroughName) {
                false
            } else {
                p1.lastCheckTime > p2.lastCheckTime
            }
        } else {
            p2.deadline > p1.deadline
        }
    }

    val todayProjectComparator = Comparator<Project> { p1, p2 ->
        if (todoSortRule(p2, p1, false)) {
            1
        } else if (todoSortRule(p1, p2, false)) {
            -1
        } else {
            0
        }
    }

    /**
     * Follows the same pattern as todayProjectComparator, using the tomorrow rules.
     */
    val tomorrowProjectComparator = Comparator<Project> { p1, p2 ->
        if (todoSortRule(p2, p1, true)) {
            1
        } else if (todoSortRule(p1, p2, true)) {
            -1
        } else {
            0
        }
    }

    /**
     * Applies grey and a strikethrough over the whole name. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * inserted later at either end outside both spans.
     */
    fun getDoneProjectName (context: Context, name: String): SpannableString {
        val spannableString = SpannableString(name)
        spannableString.setSpan(
            StrikethroughSpan(),
            0,
            name.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.grey)),
            0,
            name.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }


    enum class ProjectStatus {
        Done, Working, Paused, Resting, UnStarted, Other
    }

    /**
     * Runs the checks in priority order. Finished projects are Other, and a check since today's
     * start is Done even while a session runs. After that, a running session is Working, leftover
     * unchecked seconds are Paused, an unscheduled day is Resting, and anything else is UnStarted.
     */
    fun getProjectStatus (project: Project): ProjectStatus {
        if (project.isFinished) {
            return ProjectStatus.Other
        } else {
            val todayTimeZero = DateUtils.getInstance().todayGSZeroTimestamp()
            if (project.lastCheckTime >= todayTimeZero) {
                return ProjectStatus.Done
            } else if (project.lastWorkingStartTime > 0) {
                return ProjectStatus.Working
            } else if (project.uncheckedSeconds > 0) {
                return ProjectStatus.Paused
            } else if (!isRegularCheckTime(project, todayTimeZero)) {
                return ProjectStatus.Resting
            } else {
                return ProjectStatus.UnStarted
            }
        }
    }

    /**
     * Lists the reminder choices in display order. The two maps convert between each label and the
     * minutes before, with -1 for 关闭提醒 (reminders off). Keep the array and both maps in step when
     * adding a choice.
     */
    val DESC_NOTIFICATION_BEFORE_LIST = arrayOf("发生时", "15分钟前", "半小时前", "1小时前", "2小时前", "3小时前","关闭提醒")
    val DESC_NOTIFICATION_BEFORE_MAP =  mapOf(
        0 to "发生时",
        15 to "15分钟前",
        30 to "半小时前",
        60 to "1小时前",
        120 to "2小时前",
        180 to "3小时前",
        -1 to "关闭提醒"
    )

    val MINUTE_NOTIFICATION_BEFORE_MAP =  mapOf(
        "发生时" to 0,
        "15分钟前" to 15,
        "半小时前" to 30,
        "1小时前" to 60,
        "2小时前" to 120,
        "3小时前" to 180,
        "关闭提醒"  to -1
    )

    const val ANALYZE_CATEGORY_TOTAL_SECONDS = "TotalSeconds"
    const val ANALYZE_CATEGORY_TWEET_CREATED_AT = "TweetCreatedAt"
    const val ANALYZE_PROJECT_DURATION_WEEK = 7
    const val ANALYZE_PROJECT_DURATION_ALL = 0
}
