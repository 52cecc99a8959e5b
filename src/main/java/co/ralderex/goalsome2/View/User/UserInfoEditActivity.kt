/*
 * Lets the signed-in user change their nickname and avatar. initView sets up the bar and registers
 * this activity with BoxingCrop as the crop handler before any pick can start. Tapping the avatar
 * opens a single-image picker, which passes the chosen file to onStartCrop. onCropFinish then
 * stores the cropped file's path in newFaceImagePath. The bar's save button calls onComplete,
 * which checks the input and sends the nickname and that path through UserService.settingInfo,
 * then closes the screen on success.
 */
package co.ralderex.goalsome2.View.User

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle

import androidx.fragment.app.Fragment

import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Service.UserService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.UIHelper

import com.bilibili.boxing.Boxing
import com.bilibili.boxing.BoxingCrop
import com.bilibili.boxing.loader.IBoxingCrop
import com.bilibili.boxing.model.config.BoxingConfig
import com.bilibili.boxing.model.config.BoxingCropOption
import com.bilibili.boxing.utils.BoxingFileHelper
import com.bilibili.boxing_impl.ui.BoxingActivity
import com.yalantis.ucrop.UCrop

import kotlinx.android.synthetic.main.activity_user_info_edit.*

import java.util.Locale

class UserInfoEditActivity : BaseActivity(), IBoxingCrop {
    /**
     * Stays null until a crop succeeds; onCropFinish sets it back to null when a crop gives no
     * output.
     */
    private var newFaceImagePath: String? = null
    /**
     * Request code passed to the picker when it is started in doPickImage.
     */
    private val REQUEST_CODE = 1024

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info_edit)

        initView()

        initEvent()

        initData()
    }

    private fun initView() {
        this.navigationBar.setOnBarButtonClickedListener(this)
        this.navigationBar.configureTitle("修改个人信息")
        this.navigationBar.configureCompleteBtn("保存")
        this.navigationBar.showCancelBtn()

        UIHelper.openKeyboard(this, this.nameInput)

        BoxingCrop.getInstance().init(this)
    }

    private fun initData() {
        val currentUser = UserUtils.current
        if (currentUser != null) {
            this.faceView.setImageURI(currentUser.faceUrl)
            this.nameInput.setText(currentUser.username)
        }
    }

    override fun onComplete() {

        // Trimmed, so " Tom " counts as the same as a stored "Tom".
        val nickname = nameInput.text.trim().toString()
        val currentUser = UserUtils.current

        UIHelper.hideKeyboard(this)

        // Rejects a save that changes nothing: the same nickname and no newly cropped avatar.
        if (nickname == currentUser!!.username && newFaceImagePath == null) {
            UIHelper.showError(this, "个人信息没有发生改变")
            return
        }


        // Needs 1 to 10 characters, so an 11-character name is rejected, with or without a new
        // avatar.
        if (nickname.isEmpty() || nickname.length > 10) {
            UIHelper.showError(this, "用户名在10个字符内")
            return
        }


        // 提交数据
        UIHelper.showLoading(this, "资料提交中..")

        // On success the loading view is hidden and the screen closes; on failure an error is
        // shown.
        UserService.settingInfo(nickname, newFaceImagePath) { success ->
            if (success) {
                UIHelper.hideLoading()
                finish()
            } else {
                UIHelper.showError(this, "保存失败，请稍候再试")
            }
        }
    }

    private fun initEvent() {
        this.faceView.setOnClickListener { doPickImage() }
    }

    private fun doPickImage() {
        // The crop target is a fresh file in the picker's cache directory, named by the current
        // time in milliseconds, such as "<millis>.png".
        val destinationUri = Uri.Builder()
                .scheme("file")
                .appendPath(BoxingFileHelper.getCacheDir(this))
                .appendPath(String.format(Locale.US, "%s.png", System.currentTimeMillis()))
                .build()

        val cropOption = BoxingCropOption(destinationUri)

        val boxingConfig = BoxingConfig(BoxingConfig.Mode.SINGLE_IMG)
                .withMediaPlaceHolderRes(R.color.grey)
                .withCropOption(cropOption)

        Boxing.of(boxingConfig).withIntent(this, BoxingActivity::class.java)
                .start(this, REQUEST_CODE)
    }

    //
    // Boxing crop
    //

    override fun onStartCrop(context: Context, fragment: Fragment, cropConfig: BoxingCropOption, path: String, requestCode: Int) {
        // Turns the picked local path into a file URI, which is the crop source.
        val uri = Uri.Builder()
                .scheme("file")
                .appendPath(path).build()

        val options = UCrop.Options()
        options.setCompressionFormat(Bitmap.CompressFormat.PNG)
        // Output is capped at the crop option's maximum size, forced to a 1:1 square and written
        // as PNG.
        options.withMaxResultSize(cropConfig.maxWidth, cropConfig.maxHeight)
        options.withAspectRatio(1.0f, 1.0f)
        options.setHideBottomControls(true)
        UCrop.of(uri, cropConfig.destination).withOptions(options).start(context, fragment, requestCode)
    }

    override fun onCropFinish(resultCode: Int, data: Intent?): Uri? {
        if (data == null) {
            return null
        }
        // Output is null when UCrop reports an error or gives no output. If data itself is null,
        // the method returns early and newFaceImagePath is left unchanged.
        val output = if (UCrop.getError(data) != null) null else UCrop.getOutput(data)
        if (output != null) {
            newFaceImagePath = output.path
            this.faceView.setImageURI("file://" + output.path)
        } else {
            // A failed crop drops any avatar chosen earlier, so a later save treats the avatar as
            // unchanged.
            newFaceImagePath = null
            this.faceView.setImageURI("")
        }

        return output
    }

}
