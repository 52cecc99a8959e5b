/*
 * A dialog for editing the current user's principle text. The constructor builds the dialog around
 * a closable frame, inflates the input form into it, pre-fills the current value and opens the
 * keyboard. Submitting checks the length and then calls UserService, and the dialog closes only
 * when the service reports success. Call show to display it.
 */
package co.ralderex.goalsome2.View.User

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Service.UserService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.SingleCloseDialogView
import co.ralderex.goalsome2.View.Common.UIHelper
import kotlinx.android.synthetic.main.dialog_principle_input.view.*

class UserPrincipleInputDialog(context: Context) {
    private var mDialog: AlertDialog
    // Assigned in initContentView during init, before the close button can trigger didTapClose.
    private lateinit var inputLayout: View
    init {
        mDialog = AlertDialog.Builder(context).create()
        val contentView = SingleCloseDialogView(context)
        mDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        initContentView(context, contentView)
        mDialog.setView(contentView)
        contentView.closeBtn.setOnClickListener {
            didTapClose()
        }
    }

    private fun didTapClose() {
        // Posting defers hiding the keyboard and dismissing until the current event has finished
        // processing.
        inputLayout.post {
            UIHelper.hideKeyboard(mDialog)
            mDialog.dismiss()
        }
    }

    private fun initContentView(context: Context, rootView: LinearLayout) {
        inputLayout = LayoutInflater.from(context).inflate(R.layout.dialog_principle_input,
                rootView.findViewById<LinearLayout>(R.id.dialogContentContainer))
        UIHelper.openKeyboard(context, inputLayout.contentInput)
        // The listener's return value tells the editor whether the action was consumed, based on
        // UIHelper.isReturnKeyClicked.
        inputLayout.contentInput.setOnEditorActionListener { _, actionId, event ->
            UIHelper.isReturnKeyClicked(event, actionId)
        }
        inputLayout.submitBtn.setOnClickListener {
            didTapSubmit(context, inputLayout.contentInput.text)
        }
        // A null current user or principle leaves the field empty.
        inputLayout.contentInput.setText(UserUtils.current?.principle)
    }

    private fun didTapSubmit(context: Context, editable: Editable) {
        val content = editable.toString()
        // length counts UTF-16 units; text over the limit shows an error and never reaches the
        // service.
        if (content.length > UserUtils.USER_PRINCIPLE_LIMIT) {
            UIHelper.showError(context, "签名长度不能超过13个字符")
            return
        }
        UIHelper.showLoading(context)
        // The callback hides the loading indicator in every case, but closes the dialog only when
        // the result is true, so the user can retry after a failure.
        UserService.changePrinciple(context, content){
            UIHelper.hideLoading()
            if (it) {
                didTapClose()
            }

        }
    }

    fun show() {
        mDialog.show()
    }
}
