/*
 * Reads and writes the system clipboard, wraps text in a SpannableString carrying one span, and
 * checks e-mail addresses. Each span helper builds a new SpannableString from its input and styles
 * the half-open range start to end. A range past the text's length makes setSpan throw
 * IndexOutOfBoundsException.
 */
package co.ralderex.goalsome2.Model.Common.basicUtils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.Patterns

object StringUtils {

    /**
     * Text of the first clipboard item, or null when the clipboard holds none.
     */
    fun getCopyText(context: Context): String? {
        // Without a clipboard service the result is null, the same as an empty clipboard.
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
        val clip = manager.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        // An item holding no text, such as a URI only, gives null.
        return clip.getItemAt(0).text?.toString()
    }

    fun copyText(context: Context, text: String) {
        // Without a clipboard service nothing is copied and no error is shown.
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        manager.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    /**
     * Characters start until end (exclusive) are drawn at sizeDp dp.
     */
    fun getSizeSpannable(text: CharSequence, start: Int, end: Int, sizeDp: Int): SpannableString {
        val sp = SpannableString(text)
        // The second argument true makes the size density-independent pixels, not raw pixels.
        sp.setSpan(AbsoluteSizeSpan(sizeDp, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sp
    }

    /**
     * Characters start until end (exclusive) are drawn in color.
     */
    fun getSpannable(text: CharSequence, start: Int, end: Int, color: Int): SpannableString {
        val sp = SpannableString(text)
        sp.setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sp
    }

    fun getUnderLineSpannable(text: CharSequence, start: Int, end: Int): SpannableString {
        val sp = SpannableString(text)
        sp.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sp
    }

    fun isMail(text: CharSequence): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(text).matches()
    }
}
