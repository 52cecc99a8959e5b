/*
 * Shows a short toast through Toast.makeText.
 */
package co.ralderex.goalsome2.Model.Common.uiUtils

import android.content.Context
import android.widget.Toast

object ToastUtil {

    fun showShort(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
