/*
 * Shows one image with a delete button and reports taps on either one to a listener, passing back
 * the URI string last given to setImageURI. Both the listener and the URI are lateinit, so both
 * must be set before the user taps, or the click throws.
 */
package co.ralderex.goalsome2.View.Common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import co.ralderex.goalsome2.R
import com.facebook.drawee.view.SimpleDraweeView

class DraweeWithDeleteView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    lateinit var onDraweeImageRemoveListener: DraweeWithDeleteView.OnDraweeImageRemoveListener

    interface OnDraweeImageRemoveListener {
        fun imageRemoved(uriString: String)
        fun imageTaped(uriString: String, imageView: DraweeWithDeleteView)
    }

    private lateinit var uriString:String

    init {
        LayoutInflater.from(context).inflate(R.layout.view_drawee_with_delete, this)
        initView()
    }

    private fun initView() {

        findViewById<ImageView>(R.id.deleteView).setOnClickListener {
            onDraweeImageRemoveListener.imageRemoved(uriString)
        }

        findViewById<SimpleDraweeView>(R.id.imageView).setOnClickListener {
            // Passes this view itself along with the URI, so the receiver gets the widget that was
            // tapped.
            onDraweeImageRemoveListener.imageTaped(uriString, this)
        }
    }

    fun setImageURI(uriString:String) {
        this.uriString = uriString

        findViewById<SimpleDraweeView>(R.id.imageView).setImageURI(uriString)
    }
}
