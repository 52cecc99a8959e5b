/*
 * Shared UI feedback helpers: error and success toasts, a single loading HUD, keyboard control,
 * styled popup menus and touch tweaks for views. Every error and success path dismisses the
 * loading HUD before toasting. A caller can therefore show loading before a request and then just
 * report the outcome.
 */
package co.ralderex.goalsome2.View.Common

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Common.uiUtils.ToastUtil
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Service.CommonService
import co.ralderex.goalsome2.R

import com.kaopiz.kprogresshud.KProgressHUD
import com.skydoves.powermenu.MenuAnimation
import com.skydoves.powermenu.PowerMenu

object UIHelper {

    /**
     * One shared slot: each showLoading first dismisses the HUD it holds, so hideLoading always
     * reaches the one on screen.
     */
    private var loadingHud: KProgressHUD? = null

    /**
     * Even when the result is ok, loading is still dismissed before returning silently. A null
     * result, or one with a null msg, falls back to defaultMsg.
     */
    fun showApiError(context: Context, apiResult: ApiResult?, defaultMsg: String = "无法连接到狗剩") {
        hideLoading()

        if (apiResult?.isOk() == true) {
            return
        }

        apiResult?.msg?.let {
            showError(context, it)
        } ?: showError(context, defaultMsg)
    }

    fun showNetworkError(context: Context) {
        showError(context, "网络连接不可用")
    }

    fun showSuccess(context: Context, msg: String ="操作成功完成") {
        hideLoading()
        ToastUtil.showShort(context, msg)
    }

    fun showError(context: Context, msg: String) {
        hideLoading()
        CommonService.shake(context)
        ToastUtil.showShort(context, msg)
    }

    fun hideKeyboard(context:Context) {
        // The context must be an Activity. The cast throws ClassCastException otherwise, for
        // example for an application context.
        BGAKeyboardUtil.closeKeyboard(context as Activity)
    }

    fun hideKeyboard(dialog: Dialog) {
        BGAKeyboardUtil.closeKeyboard(dialog)
    }

    fun openKeyboard(context: Context, editText: EditText) {
        BGAKeyboardUtil.openKeyboard(context, editText)
    }

    /**
     * Returns true for the send or done IME action, or for a hardware Enter on key down. The event
     * can be null for IME actions, hence the null check. An Enter key-up gives false, so one press
     * counts once.
     */
    fun isReturnKeyClicked(event: KeyEvent?, actionId: Int) : Boolean {
        return actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
    }

    fun showLoading(context: Context, msg: String? = null) {
        hideLoading()
        // The HUD is not cancellable, so the user cannot dismiss it. Only a later hideLoading, or
        // a call that runs it, removes the HUD.
        loadingHud = KProgressHUD(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.7f)


        msg?.let {loadingHud?.setLabel(it) }

        loadingHud?.show()
    }

    fun hideLoading() {
        loadingHud?.dismiss()
    }

    /**
     * The builder is returned unbuilt so callers can add items and listeners. With ignoreSelected
     * true, both text colors match and the selected item looks like the rest. With false,
     * unselected items are grey.
     */
    fun getPowerMenu(context: Context, ignoreSelected : Boolean = true): PowerMenu.Builder {
        val builder = PowerMenu.Builder(context)
                .setShowBackground(false)
                .setAnimation(MenuAnimation.DROP_DOWN)
                .setMenuRadius(20f)
                .setMenuShadow(5f)
                .setDividerHeight(1)
                .setDivider(ColorDrawable(ContextCompat.getColor(context, R.color.line_grey)))
                .setMenuColor(Color.WHITE)
                .setSelectedMenuColor(Color.WHITE)

        if (ignoreSelected) {
            builder.setTextColor(ContextCompat.getColor(context, R.color.light_black))
                    .setSelectedTextColor(ContextCompat.getColor(context, R.color.light_black))
        } else {
            builder.setTextColor(ContextCompat.getColor(context, R.color.grey))
                    .setSelectedTextColor(ContextCompat.getColor(context, R.color.light_black))
        }

        return builder
    }

    fun addTouchEffect(view: View, alpha: Float = 0.5f) {
        view.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN ||
                    event.action == MotionEvent.ACTION_BUTTON_PRESS ||
                    event.action == MotionEvent.ACTION_MOVE)
            {
                v.alpha = alpha
            }
            else {
                v.alpha = 1f
            }

            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs. Up and cancel fall into the else branch and restore full opacity.
            false
        }
    }

    fun expandTouchArea(view: View, size: Int) {
        val parentView = view.parent as View
        // Posting waits for layout, so the hit rect reflects laid-out bounds in parent
        // coordinates. Each side then grows by size: a 20x20 view at (10,10) with size 8 spans
        // (2,2) to (38,38).
        parentView.post {
            val rect = Rect()
            view.getHitRect(rect)
            rect.top -= size
            rect.bottom +=size
            rect.left -= size
            rect.right += size

            // A parent holds only one touch delegate, so expanding a second child of the same
            // parent replaces the first expansion.
            parentView.touchDelegate = TouchDelegate(rect, view)
        }
    }
}
