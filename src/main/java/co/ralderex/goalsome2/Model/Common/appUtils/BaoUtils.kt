package co.ralderex.goalsome2.Model.Common.appUtils

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.R

import java.math.BigDecimal
import java.math.RoundingMode

object BaoUtils {

    /**
     * Codes of BaoHistoryItem.modifyCategory as the server sends them.
     */
    const val MODIFY_CATEGORY_BAO_MARKET_EARN = "BaoMarketEarn"
    const val MODIFY_CATEGORY_USER_RECHARGE = "UserRecharge"
    const val MODIFY_CATEGORY_USER_WITHDRAW = "UserWithdraw"

    /**
     * Title of each history row by its modifyCategory; an unknown code gives null.
     */
    val WALLET_MODIFY_CATEGORY_LIST = mapOf(
            MODIFY_CATEGORY_BAO_MARKET_EARN to "狗剩宝收益",
            "BaoMarketLose" to "未打卡扣除",
            MODIFY_CATEGORY_USER_RECHARGE to "加入狗剩宝",
            MODIFY_CATEGORY_USER_WITHDRAW to "提现"
    )

    /**
     * Rounded half up to the given number of decimals, e.g. 3.456 gives "3.46" and with 1 digit
     * 66.66 gives "66.7".
     */
    fun getDoubleWithDecimalPoint(value: Double, digits: Int = 2): String {
        if (value.isNaN() || value.isInfinite()) return BigDecimal.ZERO.setScale(digits).toPlainString()
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).toPlainString()
    }

    /**
     * Money with "¥". A negative amount gets "-"; a positive one gets "+" only when isEarn, e.g.
     * (3.5, true) gives "+¥3.50", (3.5, false) "¥3.50" and (-1.0, false) "-¥1.00".
     */
    fun getMoneyWithFlag(value: Double, isEarn: Boolean): CharSequence {
        val amount = "¥" + getDoubleWithDecimalPoint(Math.abs(value))
        return when {
            value < 0 -> "-$amount"
            isEarn && value > 0 -> "+$amount"
            else -> amount
        }
    }

    /**
     * A fraction as a percentage without trailing zeros, e.g. 0.05 gives "5%" and 0.0005 "0.05%".
     */
    fun formatPercent(value: Double): String {
        if (value.isNaN() || value.isInfinite()) return "0%"
        return BigDecimal.valueOf(value * 100).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "%"
    }

    /**
     * The rules of 狗剩宝, with the headings in bold dark text.
     */
    fun getBaoIntroSpannableString(context: Context): CharSequence {
        val sections = listOf(
                "什么是狗剩宝" to "为自己的项目押上一点钱，用打卡赢回来。每个项目还需打卡几次，就押几元。",
                "怎样赢" to "每个该打卡的日子押1元。当天完成打卡，这1元回到你的可提现余额。",
                "没打卡呢" to "错过打卡，这1元进入当天的奖池，由当天所有打卡成功的人平分。",
                "提现" to "可提现余额随时可以申请提现到微信。"
        )
        val builder = StringBuilder()
        val boldRanges = ArrayList<Pair<Int, Int>>()
        sections.forEach { (title, body) ->
            if (builder.isNotEmpty()) builder.append("\n\n")
            boldRanges.add(Pair(builder.length, builder.length + title.length))
            builder.append(title).append("\n").append(body)
        }
        val sp = SpannableString(builder.toString())
        boldRanges.forEach {
            sp.setSpan(StyleSpan(Typeface.BOLD), it.first, it.second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sp.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.light_black)), it.first, it.second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sp
    }
}
