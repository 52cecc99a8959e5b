/*
 * Fetches discussion partitions, builds a selectable menu from them, and sends upload, delete,
 * report and create requests for posts through ApiClient with Retrofit callbacks. The singleton
 * keeps the loaded partitions, their menu items and the chosen partition. loadPartitions fills the
 * first two, onPartitionItemClick sets the third, and doSubmitDiscuss reads it when it builds a
 * new post. Posting uploads each picked image first, puts the returned strings in image order,
 * then sends the post as JSON with them as photo URLs. Changes reach other screens as
 * DiscussMessageEvent objects on the default EventBus.
 */
package co.ralderex.goalsome2.Model.Service

import android.app.Activity
import android.content.Context

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.DiscussUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.NetworkUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.ImageUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.ToastUtil
import co.ralderex.goalsome2.Model.Entity.MessageEvent.DiscussMessageEvent
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Discuss
import co.ralderex.goalsome2.Model.Entity.Temporary.Partition
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON
import com.bilibili.boxing.model.entity.BaseMedia
import com.skydoves.powermenu.PowerMenuItem

import java.util.ArrayList
import java.util.Collections

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * As an object, its fields are shared by every caller in the process, so a partition chosen on one
 * screen is the one used when posting.
 */
object DiscussService {
    /**
     * Rebuilt by partitionsDownloadComplete: index 0 is always the fixed untagged entry, and every
     * later entry carries its Partition as tag.
     */
    val powerMenuItemList = ArrayList<PowerMenuItem>()
    /**
     * Null until a successful load; null or empty makes loadPartitions fetch again.
     */
    var partitions : ArrayList<Partition>? = null
    /**
     * Null means no partition is chosen; it is passed to DiscussUtils.createDiscuss as it stands.
     */
    var currentPartition : Partition? = null

    /**
     * Fetches only when nothing usable is cached; a failed request shows a network error and
     * leaves all fields unchanged.
     */
    fun loadPartitions(context: Context) {
        // Partitions already loaded: nothing to fetch
        if (partitions != null) {
            // A list that is present but empty counts as not loaded, so the request below still
            // runs.
            if (partitions?.count() != 0) { return }
        }

        ApiClient.discussApiServices.partitions().enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                UIHelper.showNetworkError(context)
            }

            override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result?.isOk() == true) {
                    if (result.data != null) {
                        val list = JSON.parseArray(result.data, Partition::class.java)
                        // If the parsed list is not an ArrayList, the safe cast gives null, and
                        // the next loadPartitions call fetches again.
                        partitions = list as? ArrayList<Partition>
                        // Each successful reload clears the selection, which matches the rebuilt
                        // menu where only index 0 starts selected.
                        currentPartition = null
                        partitionsDownloadComplete()
                    }
                }
            }
        })
    }

    /**
     * Index 0 is added selected; each partition is added unselected except the one whose name
     * equals the fixed string checked below. Listeners are told only after the list is complete.
     */
    fun partitionsDownloadComplete() {
        powerMenuItemList.clear()
        powerMenuItemList.add(PowerMenuItem("所有分区", true, null))
        partitions?.forEach {
            if (it.name != "默认") {
                powerMenuItemList.add(PowerMenuItem(it.name, false, it))
            }
        }
        notifyPartitionUpdated()
    }

    private fun doCreatePartition(context: Context, name: String) {
    }

    fun notifyReloadDiscuss() {
        val event = DiscussMessageEvent()
        event.shouldReloadDiscuss = true
        EventBus.getDefault().post(event)
    }

    /**
     * The event carries only the post's cloudId, so listeners must find the post by that id.
     */
    private fun notifyDiscussDeleted(discuss: Discuss) {
        val event = DiscussMessageEvent()
        event.deletedDiscussId = discuss.cloudId
        EventBus.getDefault().post(event)
    }

    private fun notifyPartitionUpdated() {
        val event = DiscussMessageEvent()
        event.isPartitionUpdated = true
        EventBus.getDefault().post(event)
    }

    fun toggleAgreement(discuss: Discuss, newAgreement: Boolean) {
        ApiClient.discussApiServices.toggleAgreement(discuss.cloudId, newAgreement).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {

            }

            override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
            }
        })
    }

    /**
     * Selection is by title match, so two entries with the same title would both be marked.
     * Position 0 maps to no partition; any other item whose tag is not a Partition also gives
     * null.
     */
    fun onPartitionItemClick(context: Context, position: Int, item: PowerMenuItem?) {
        powerMenuItemList.forEach {
            it.setIsSelected(it.title == item!!.title)
        }
        if (position == 0)  {
            currentPartition = null
        } else {
            currentPartition = item!!.tag as? Partition
        }
    }

    /**
     * Calls uploadCompletion exactly once: with the server's data string on success, or with null
     * when the file gives no request body, the call fails, the result is not ok or its data is
     * missing.
     */
    fun upload(filePath: String, uploadCompletion: (String?) -> Unit) {
        val body = ImageUtils.imagePathToRequestBody(filePath)
        if (body == null) {
            uploadCompletion(null)
            return
        }
        ApiClient.discussApiServices.upload(body).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                uploadCompletion(null)
            }

            override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result?.isOk() == true) {
                    if (result.data != null) {
                        uploadCompletion(result.data)
                        return
                    }
                }
                uploadCompletion(null)
            }
        })
    }

    /**
     * With no network, it reports false without sending anything. On success the deletion event is
     * posted before completion(true), so listeners update before the caller goes on.
     */
    fun delete(context: Context, discuss: Discuss, completion: (Boolean) -> Unit) {
        if (!NetworkUtils.isNetWorkEnabled(context)) {
            UIHelper.showNetworkError(context)
            completion(false)
            return
        }
        UIHelper.showLoading(context)
        ApiClient.discussApiServices.delete(discuss.cloudId).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                UIHelper.showError(context, "无法删除帖子，请稍候再试")
                completion(false)
            }

            override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result?.isOk() == true) {
                    UIHelper.showError(context, "删除成功")
                    notifyDiscussDeleted(discuss)
                    completion(true)
                } else {
                    UIHelper.showError(context, result?.msg ?: "无法删除帖子，请稍候再试")
                    completion(false)
                }
            }
        })
    }

    /**
     * Same flow as delete, but a successful report posts no event.
     */
    fun report(context: Context, discuss: Discuss, completion: (Boolean) -> Unit) {
        if (!NetworkUtils.isNetWorkEnabled(context)) {
            UIHelper.showNetworkError(context)
            completion(false)
            return
        }
        UIHelper.showLoading(context)
        ApiClient.discussApiServices.report(discuss.cloudId).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                UIHelper.showError(context, "举报帖子失败，请稍候再试")
                completion(false)
            }

            override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result?.isOk() == true) {
                    UIHelper.showError(context, "诚挚感谢您净化了社区环境。")
                    completion(true)
                } else {
                    UIHelper.showApiError(context, result)
                    completion(false)
                }
            }
        })
    }

    /**
     * Returns without a message if DiscussUtils.createDiscuss gives null, and without calling
     * finalSubmit when offline.
     */
    fun doSubmitDiscuss(context: Context, content: String, medias: ArrayList<BaseMedia>) {
        if (!NetworkUtils.isNetWorkEnabled(context)) {
            UIHelper.showNetworkError(context)
            return
        }
        UIHelper.hideKeyboard(context)
        val discuss = DiscussUtils.createDiscuss(context, content, currentPartition) ?: return
        if (medias.size > 0) {
            UIHelper.showLoading(context, "${medias.size}张图片上传中..")
            // One slot per image keeps the URLs in the order the images were picked, whatever
            // order the uploads finish in; with 3 images, if the third returns first, slot 2 is
            // filled while slots 0 and 1 still hold empty strings.
            val list = ArrayList(Collections.nCopies(medias.size, ""))
            // Counts successful uploads only, so one failure keeps it below medias.size and the
            // post is never submitted.
            var doneCount = 0
            var isFailed = false
            medias.forEachIndexed { index, media ->
                upload(media.path) { path ->
                    if (path != null) {
                        doneCount += 1
                        list[index] = path
                        // After a failure the error stays shown, so no progress is shown again.
                        if (!isFailed) UIHelper.showLoading(context, "上传进度 ${doneCount}/${medias.size}")
                        // With 3 images, only the third success (doneCount 3) calls finalSubmit,
                        // once, with every slot filled.
                        if (doneCount == medias.size) {
                            finalSubmit(context, list, discuss)
                        }
                    } else {
                        // A failed upload does not cancel the other uploads already queued; their
                        // callbacks still run but no longer show progress.
                        isFailed = true
                        UIHelper.showError(context, "上传图片中断，请重试")
                    }
                }
            }
        } else {
            // Without images the post goes out at once with an empty URL list.
            finalSubmit(context, ArrayList<String>(), discuss)
        }
    }

    /**
     * Replaces photoUrls on the passed post, then sends the whole object as JSON. On success it
     * hides loading, posts a reload event and finishes the screen, so context must be an Activity;
     * on failure the screen stays open to let the user retry.
     */
    private fun finalSubmit(context: Context, urlList: ArrayList<String>, discuss: Discuss) {
        UIHelper.showLoading(context, "提交描述信息等..")
        discuss.photoUrls = urlList
        val json = JSON.toJSONString(discuss)
        ApiClient.discussApiServices.create(json).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                UIHelper.showNetworkError(context)
            }

            override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result?.isOk() == true) {
                    UIHelper.hideLoading()
                    ToastUtil.showShort(context, "帖子发布成功")
                    notifyReloadDiscuss()
                    (context as Activity).finish()
                } else {
                    UIHelper.showApiError(context, result)
                }
            }
        })
    }
}
