/*
 * Shows one of two children at a time, a container and a hint text, both inflated from one layout
 * resource. lazyLoaded shows the hint on its first call and then reveals the container, while
 * setInnerView and getInnerView add to and read the container's children.
 */
package co.ralderex.goalsome2.View.Common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import co.ralderex.goalsome2.R

class LinearLayoutWithEmptyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Set by the first lazyLoaded call, so every later call reveals the container at once.
     */
    private var isLazyLoaded = false

    init {
        LayoutInflater.from(context).inflate(R.layout.linearlayout_with_empty, this)
    }

    fun lazyLoaded(msg: String = "加载中...") {
        if (!isLazyLoaded) {
            isLazyLoaded = true
            setStatus(msg)
            showStatus()
            // Posting defers the switch to the view's message queue, so the hint text set above is
            // shown before the container appears.
            post {
                showInnerView()
            }
        } else {
            showInnerView()
        }
    }

    fun setStatus(text: String) {
        findViewById<TextView>(R.id.hintView).apply {
            this.text = text
        }
    }

    private fun showStatus() {
        findViewById<LinearLayout>(R.id.container).apply {
            visibility = View.GONE
        }
        findViewById<TextView>(R.id.hintView).apply {
            visibility = View.VISIBLE
        }
    }

    private fun showInnerView() {
        findViewById<TextView>(R.id.hintView).apply {
            visibility = View.GONE
        }
        findViewById<LinearLayout>(R.id.container).apply {
            visibility = View.VISIBLE
        }
    }

    fun setInnerView(view: View) {
        findViewById<LinearLayout>(R.id.container).apply {
            addView(view)
        }
    }

    /**
     * Only the first child is returned, so a view added by a second setInnerView call is not
     * returned here; null when the container is empty.
     */
    fun getInnerView(): View? {
        return findViewById<LinearLayout>(R.id.container).getChildAt(0)
    }
}
