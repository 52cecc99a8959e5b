/*
 * Shows a panel that switches between a market view for users flagged isBaoUser and, for everyone
 * else, an intro image with an underlined join link. The layout is inflated and the toggle applied
 * during construction, so UserUtils.getCurrent() must be non-null by then. While attached to a
 * window, the view listens on the default EventBus. A sticky BaoMessageEvent carries market status
 * into BaoMarketView, and a BadgeNotificationMessageEvent flagged isBaoUser re-runs the toggle.
 */
package co.ralderex.goalsome2.View.Bao

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.StringUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.BadgeNotificationMessageEvent
import co.ralderex.goalsome2.Model.Entity.MessageEvent.BaoMessageEvent
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.TextViewWithClickEffect
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainMineBaoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_main_mine_bao, this)
        initView()
    }

    private fun initView() {
        toggleIntroView()
    }

    private fun toggleIntroView() {
        // The non-null assertion throws if no current user exists. Both branches set all three
        // children's visibility, so the toggle can be re-run.
        if (UserUtils.getCurrent()!!.isBaoUser) {
            findViewById<ImageView>(R.id.baoHintView).visibility = View.GONE
            findViewById<BaoMarketView>(R.id.baoMarketView).visibility = View.VISIBLE
            findViewById<TextViewWithClickEffect>(R.id.wantJoinBtn).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.baoHintView).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.baoHintView).setImageResource(R.drawable.bgr_bao_hint)

            findViewById<BaoMarketView>(R.id.baoMarketView).visibility = View.GONE

            findViewById<TextViewWithClickEffect>(R.id.wantJoinBtn).visibility = View.VISIBLE
            // The range 0 to 8 covers all eight characters of the text.
            findViewById<TextViewWithClickEffect>(R.id.wantJoinBtn).text = StringUtils
                    .getUnderLineSpannable("我也想加入狗剩宝", 0, 8)

            findViewById<TextViewWithClickEffect>(R.id.wantJoinBtn).setOnClickListener { PageHelper.openBaoIntro(context) }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration is paired with unregistering on detach, so events reach the view only while
        // it is attached.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Because the subscription is sticky, the last posted BaoMessageEvent is delivered on
     * registration, so status posted before attach still appears. MAIN mode keeps view updates on
     * the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BaoMessageEvent) {
        // A null status is skipped, leaving the market view's previous configuration in place.
        if (event.marketStatus != null) {
            findViewById<BaoMarketView>(R.id.baoMarketView).configure(event.marketStatus!!)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BadgeNotificationMessageEvent) {
        // Events with isBaoUser false are ignored, so this handler only ever switches the panel
        // toward the market view, never back to the intro.
        if (event.isBaoUser) {
            toggleIntroView()
        }
    }
}
