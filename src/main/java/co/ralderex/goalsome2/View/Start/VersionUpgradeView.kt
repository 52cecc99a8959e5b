/*
 * Inflates the version-upgrade dialog layout into itself and wires its two buttons. setAppInfo
 * fills in the version, notes and link-name text. A positive tap notifies the listener and then
 * opens the stored info's Android link, while a negative tap only notifies the listener.
 * setAppInfo must run before the positive button is tapped, because the link is read from the
 * lateinit info and reading it earlier throws.
 */
package co.ralderex.goalsome2.View.Start

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import co.ralderex.goalsome2.Model.Entity.Temporary.GSAppInfo
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper

import kotlinx.android.synthetic.main.dialog_version_upgrade.view.*

class VersionUpgradeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    // Property

    private lateinit var info: GSAppInfo
    // Optional: when it is null, taps still work and the positive button still opens the link.
    var versionUpgradeViewListener: VersionUpgradeViewListener? = null

    // Custom

    init {
        LayoutInflater.from(context).inflate(R.layout.dialog_version_upgrade, this)
        initEvent()
    }

    // Method

    fun setAppInfo(info: GSAppInfo) {
        this.info = info

        infoTitleLabel.text = "新版本${info.versionName}!"
        infoContentLabel.text = info.content
        jumpLabel.text = "是否为您跳转到${info.androidLinkName}更新?"
    }

    // Private

    private fun initEvent() {
        UIHelper.addTouchEffect(positiveBtn)
        positiveBtn.setOnClickListener {
            versionUpgradeViewListener?.onTapPositiveBtn()
            PageHelper.openUrl(context, info.androidLink)
        }

        UIHelper.addTouchEffect(negativeBtn)
        negativeBtn.setOnClickListener {
            versionUpgradeViewListener?.onTapNegativeBtn()
        }
    }

    // Inner

    interface VersionUpgradeViewListener {
        fun onTapPositiveBtn()
        fun onTapNegativeBtn()
    }
}
