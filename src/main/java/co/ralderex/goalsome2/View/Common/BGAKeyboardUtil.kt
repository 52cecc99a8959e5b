/*
 * Both close overloads find a view of the window to hide the keyboard from and share one private
 * call; opening focuses the field first.
 */
package co.ralderex.goalsome2.View.Common

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * Opens and closes the soft keyboard through the InputMethodManager.
 */
object BGAKeyboardUtil {

    fun closeKeyboard(activity: Activity) {
        // With nothing focused, the decor view still carries the activity window's token, so the
        // keyboard can still be hidden.
        closeKeyboard(activity, activity.currentFocus ?: activity.window.decorView)
    }

    fun closeKeyboard(dialog: Dialog) {
        // A dialog with no window has no token to hide from, so nothing happens.
        val view = dialog.currentFocus ?: dialog.window?.decorView ?: return
        closeKeyboard(dialog.context, view)
    }

    fun openKeyboard(context: Context, editText: EditText) {
        // The keyboard is shown for the focused view, so the field takes focus before the request.
        editText.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun closeKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags 0 hide the keyboard however it was shown.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
