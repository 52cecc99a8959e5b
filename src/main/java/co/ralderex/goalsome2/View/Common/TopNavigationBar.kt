/*
 * Inflates a top bar layout into itself and toggles which of its back, cancel and complete
 * controls are visible and how they look. The complete action has two exclusive forms, an icon
 * button and a text button, and each configure call shows the form it just set up. Every tap is
 * forwarded to one listener, which must be assigned before the first click.
 */
package co.ralderex.goalsome2.View.Common

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import co.ralderex.goalsome2.R
import kotlinx.android.synthetic.main.view_navigation_top.view.*

class TopNavigationBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    // Each click handler reads this without a null check, so a tap before assignment throws
    // UninitializedPropertyAccessException.
    lateinit var onBarButtonClickedListener: OnBarButtonClickedListener
    // The lateinit property already generates a JVM setter with this name, so the explicit
    // function gets another JVM name to avoid a signature clash.
    @JvmName("setOnBarButtonClickedListenerFun") fun setOnBarButtonClickedListener(l: OnBarButtonClickedListener) { onBarButtonClickedListener = l }

    init {
        // Inflating with this as root attaches the layout's children directly to the bar, so the
        // synthetic view references used in initView resolve only after this line.
        LayoutInflater.from(context).inflate(R.layout.view_navigation_top, this)
        initView()
    }

//region public methods
    fun

            configureTitle(title : String) {
        titleView.text = title
    }


    fun configureCompleteBtn(title: String) {
        completeTextBtn.text = title
        showCompleteTextBtn()
    }

    fun configureCompleteIcon(resId : Int) {
        completeBtn.setImageResource(resId)
        showCompleteIconBtn()
    }

    // Hides both forms; a later configureCompleteBtn or configureCompleteIcon shows one of them
    // again.
    fun hideCompleteBtn() {
        completeBtn.visibility = View.GONE
        completeTextBtn.visibility = View.GONE
    }

    fun showCompleteIconBtn() {
        completeBtn.visibility = View.VISIBLE
        completeTextBtn.visibility = View.GONE
    }

    fun showCompleteTextBtn() {
        completeTextBtn.visibility = View.VISIBLE
        completeBtn.visibility = View.GONE
    }

    fun getCompleteTextBtn() : TextViewWithClickEffect {
        return completeTextBtn
    }

    fun getCompleteActionLayout() : LinearLayout {
        return completeActionLayout
    }

    // Back and cancel are shown one at a time; each of these methods hides the other.
    fun showBackBtn() {
        cancelBtn.visibility = View.GONE
        backBtn.visibility = View.VISIBLE
    }

    fun showCancelBtn() {
        backBtn.visibility = View.GONE
        cancelBtn.visibility = View.VISIBLE
    }

    // color is passed straight to setTextColor, so it must be a resolved color value, not a
    // resource id. Bold is only ever turned on here; passing false leaves an earlier bold typeface
    // in place.
    fun configureCompleteText(color: Int, textSize: Float, isBold : Boolean) {
        completeTextBtn.setTextColor(color)
        completeTextBtn.textSize = textSize

        if (isBold) {
            completeTextBtn.typeface = Typeface.DEFAULT_BOLD
        }
    }

    fun configureCompleteIconPadding(left: Int, top: Int, right: Int, bottom : Int) {
        completeBtn.setPadding(left, top, right, bottom)
    }

//endregion

//region event handler


    private fun initView() {
        backBtn.setOnClickListener {
            onBarButtonClickedListener.onBack()
        }

        cancelBtn.setOnClickListener { onBarButtonClickedListener.onCancel() }

        // The icon and text forms both report onComplete, so the listener cannot tell which form
        // was tapped.
        completeBtn.setOnClickListener{
            onBarButtonClickedListener.onComplete()
        }

        completeTextBtn.setOnClickListener {
            onBarButtonClickedListener.onComplete()
        }
    }


//endregion

    interface OnBarButtonClickedListener {
        fun onBack()
        fun onCancel()
        fun onComplete()
    }
}
