/*
 * Serves as a common parent activity that adds keyboard dismissal, analytics lifecycle reporting
 * and status-bar styling on top of swipe-back behaviour. On ACTION_DOWN, dispatchTouchEvent asks
 * isShouldHideKeyboard whether the tap fell outside the focused EditText and, if it did, hides the
 * soft keyboard before normal dispatch. onCreate reads isFullscreen, so a subclass must set it
 * before calling super.onCreate. When it is not fullscreen, the activity gets a white status bar
 * with dark icons.
 */
package co.ralderex.goalsome2.View.Common

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import com.jaeger.library.StatusBarUtil
import com.umeng.analytics.MobclickAgent
import me.imid.swipebacklayout.lib.app.SwipeBackActivity

@SuppressLint("Registered")
open class BaseActivity : SwipeBackActivity(), TopNavigationBar.OnBarButtonClickedListener {

    var isFullscreen = false
    /**
     * The property isFullscreen already generates a JVM setter named setFullscreen, so this
     * function needs another JVM name to avoid a clashing signature.
     */
    @JvmName("setFullscreenFun") fun setFullscreen(value: Boolean) { isFullscreen = value }
    //点击屏幕键盘自动收回,默认有此功能
    var isTouchOutsideToCloseKeyboard = true

    /**
     * Does nothing by default; subclasses override it to react to the bar's complete button.
     */
    override fun onComplete() {
    }

    /**
     * Hides the keyboard first so it does not linger after the activity finishes.
     */
    override fun onBack() {
        UIHelper.hideKeyboard(this)
        finish()
    }

    override fun onCancel() {
        UIHelper.hideKeyboard(this)
        finish()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    open override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (isTouchOutsideToCloseKeyboard) {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    val view: View? = currentFocus
                    if (isShouldHideKeyboard(view, ev)) {
                        // 隐藏键盘
                        val manager: InputMethodManager =
                            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                        // The !! cannot fail here because isShouldHideKeyboard returns true only
                        // when the focused view is a non-null EditText.
                        manager.hideSoftInputFromWindow(view!!.windowToken, 0)
                    }
                    return super.dispatchTouchEvent(ev)
                }
            }
            // Events other than ACTION_DOWN go to the view hierarchy and fall back to onTouchEvent
            // when no view consumes them.
            return window.superDispatchTouchEvent(ev) || onTouchEvent(ev)
        } else {
            return window.superDispatchTouchEvent(ev) || onTouchEvent(ev)
        }
    }

    /**
     * 判断是否应该隐藏键盘
     */
    private fun isShouldHideKeyboard(v: View?, event: MotionEvent): Boolean {
        // The hit box runs from the field's left and top edges to its bottom and to the full
        // device width. Example: a field at (40, 200) with height 60 on a device 1080 wide; a tap
        // at (500, 230) keeps focus, while a tap at (500, 300) clears focus and returns true. Taps
        // exactly on an edge count as outside because the comparisons are strict.
        if (v is EditText) {
            val location = intArrayOf(0, 0)
            v.getLocationInWindow(location)
            //左上右下
            val left = location[0]
            val top = location[1]
            val bottom = top + v.height
            val right = BasicUiUtils.getDeviceWidth(this)
            // 点击的是输入框区域，保留点击EditText的事件
            if (event.x > left && event.x < right && event.y > top && event.y < bottom) {
                return false
            } else {
                v.clearFocus()
                return true
            }
        }
        return false
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        if (isFullscreen) {
            // requestWindowFeature must run before any content view is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        super.onCreate(savedInstanceState)

        if (!isFullscreen) {

            StatusBarUtil.setColorNoTranslucent(
                this,
                ContextCompat.getColor(this, android.R.color.white)
            )

            val decor = window.decorView
            var ui = decor.systemUiVisibility
            // The light status bar flag exists only from API 23, so older devices get just the
            // white colour, with their icons left as they were.
            if (Build.VERSION.SDK_INT >= 23) {
                ui = ui or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                window.decorView.systemUiVisibility = ui
            }
        }
    }

    fun setStatusBarColor(color: Int) {
        StatusBarUtil.setColorNoTranslucent(this, ContextCompat.getColor(this, color))
    }

    fun disableSwipeBackGesture() {
        swipeBackLayout.setEnableGesture(false)
    }

}
