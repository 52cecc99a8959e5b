/*
 * Wraps tweet operations against the backend and broadcasts tweet changes on the default EventBus.
 * Delete, report and submit each check the network first, show a loading indicator through
 * UIHelper, then enqueue an asynchronous Retrofit call whose callback reports the outcome.
 * Submission has two stages: doSubmitTweet uploads any local images through ProjectService and
 * keeps their URLs in the original order. Only when every upload has returned a URL does
 * finalSubmit send the tweet as a JSON string. A successful delete posts a TweetMessageEvent
 * carrying the deleted id.
 */
package co.ralderex.goalsome2.Model.Service

import android.content.Context

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.TweetUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.NetworkUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.ToastUtil
import co.ralderex.goalsome2.Model.Entity.MessageEvent.TweetMessageEvent
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON

import java.util.Collections

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object TweetService {



    /**
     * 通知有新的动态到来
     */
    fun notifyHasNewTweet(tweet: Tweet){
        // The event carries both a flag and the tweet; the delete event built in
        // notifyTweetDeleted sets neither of them.
        val event = TweetMessageEvent()
        event.hasNewTweet = true
        event.newTweet = tweet
        EventBus.getDefault().post(event)
    }

    /**
     * 通知1条动态被删除
     */
    fun notifyTweetDeleted(tweet: Tweet){
        // Only the cloud id is sent, so listeners match the deleted item by id rather than by
        // object.
        val event = TweetMessageEvent()
        event.deleteTweetId = tweet.cloudId
        EventBus.getDefault().post(event)
    }

    /**
     * 同意/反对 一条动态
     */
    fun toggleAgreement(tweet: Tweet, newAgreement: Boolean){
        // Sends the tweet's cloud id with the new agreement state; nothing is returned to the
        // caller.
        ApiClient.tweetApiServices.toggleAgreement(tweet.cloudId,newAgreement)
            .enqueue(object: Callback<ApiResult> {
                override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                }
                override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {

                }
            })
    }

    /**
     * Calls completion once with false when offline, on a transport failure, or when the body is
     * missing or not ok, and with true only after the server accepts the delete.
     */
    fun deleteTweet(context: Context, tweet: Tweet,completion:(success:Boolean)->Unit){
        if(!NetworkUtils.isNetWorkEnabled(context)){
            UIHelper.showNetworkError(context)
            completion.invoke(false)
            return
        }

        UIHelper.showLoading(context)
        ApiClient.tweetApiServices.delete(tweet.cloudId)
            .enqueue(object: Callback<ApiResult> {
                override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                    UIHelper.showError(context, "无法删除动态，请稍候再试")
                    completion.invoke(false)
                }

                override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                    val apiResponse = response?.body()
                    // A null response or null body falls through to false via the elvis operator,
                    // so it is handled like a rejected request.
                    if(apiResponse?.isOk ?: false){
                        UIHelper.showError(context,"删除成功")
                        // The delete event is posted before completion is invoked.
                        notifyTweetDeleted(tweet)
                        completion.invoke(true)
                    }
                    else{
                        // Shows the server's msg when a body exists, otherwise the generic retry
                        // text.
                        UIHelper.showError(context, if (apiResponse != null) apiResponse.msg else "无法删除动态，请稍候再试")
                        completion.invoke(false)
                    }
                }

            })
    }

    /**
     * 举报动态
     */
    fun reportTweet(context: Context, tweet: Tweet,completion:(success:Boolean)->Unit){
        if(!NetworkUtils.isNetWorkEnabled(context)){
            UIHelper.showNetworkError(context)
            completion.invoke(false)
            return
        }

        UIHelper.showLoading(context)
        ApiClient.tweetApiServices.report(tweet.cloudId)
            .enqueue(object: Callback<ApiResult> {
                override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                    UIHelper.showError(context, "举报动态失败，请稍候再试")
                    completion.invoke(false)
                }

                override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                    val apiResult = response?.body()
                    if(apiResult?.isOk ?: false){
                        UIHelper.showError(context,"诚挚感谢您净化了社区环境。")
                        completion.invoke(true)
                    }
                    else{
                        // Unlike deleteTweet, the failure text is left to showApiError, which
                        // receives the body even when it is null.
                        UIHelper.showApiError(context, apiResult)
                        completion.invoke(false)
                    }
                }

            })
    }

    /**
     * There is no failure callback: onSuccess runs only when the tweet is created, while being
     * offline or a null createTweet simply returns.
     */
    fun doSubmitTweet(context: Context, content: String, projectCloudId: Long, medias:ArrayList<String>, onSuccess:(Tweet)->Unit){
        if(!NetworkUtils.isNetWorkEnabled(context)){
            UIHelper.showNetworkError(context)
            return
        }
        UIHelper.hideKeyboard(context)

        // createTweet may return null, and then nothing is uploaded or submitted.
        val tweet = TweetUtils.createTweet(context, content, projectCloudId) ?: return

        if(medias.size > 0){
            UIHelper.showLoading(context,"${medias.size}张图片上传中..")
            // 按图片原顺序存放上传后的地址
            val urlList = ArrayList(Collections.nCopies(medias.size, ""))
            // Counts successful uploads only; with 3 images where one fails it stops at 2, and
            // finalSubmit is never reached.
            var doneCount = 0
            var isFailed = false
            // All uploads start together and may finish in any order, which is why each URL is
            // written to its own index.
            for((index, path) in medias.withIndex()){
                ProjectService.upload(path) { url ->
                    if(url != null){
                        doneCount++
                        urlList[index] = url
                        // After a failure the error stays shown, so no progress is shown again.
                        if (!isFailed) UIHelper.showLoading(context, "上传进度 ${doneCount}/${medias.size}")
                        // The last successful upload to arrive triggers the submit, whichever
                        // index it holds.
                        if(doneCount == medias.size){
                            finalSubmit(context, urlList, tweet, onSuccess)
                        }
                    } else {
                        // Records the failure so that later successes no longer replace the error
                        // with progress text.
                        isFailed = true
                        UIHelper.showError(context, "上传图片中断，请重试")
                    }
                }
            }
        }
        else{
            // With no images the tweet goes straight to submission with an empty URL list.
            finalSubmit(context, ArrayList(), tweet, onSuccess)
        }
    }

    private fun finalSubmit(context: Context, urlList: ArrayList<String>, tweet: Tweet, onSuccess: (Tweet) -> Unit) {
        UIHelper.showLoading(context, "提交描述信息等..")
        // photoUrls must be set before serialising, because the tweet is sent as a JSON string
        // built from its current fields.
        tweet.photoUrls = urlList

        ApiClient.tweetApiServices.create(JSON.toJSONString(tweet))
            .enqueue(object: Callback<ApiResult> {
                override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                    // A transport failure shows only the network error; onSuccess is not called.
                    UIHelper.showNetworkError(context)
                }

                override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                    val apiResponse = response?.body()
                    if(apiResponse != null && apiResponse.isOk){
                        UIHelper.hideLoading()
                        ToastUtil.showShort(context,"动态发布成功")
                        // The callback receives the tweet parsed from the response data, not the
                        // local object.
                        onSuccess.invoke(JSON.parseObject(apiResponse.data, Tweet::class.java))
                    }
                    else{
                        UIHelper.showApiError(context,apiResponse)
                    }
                }
            })
    }

    /**
     * Builds a local tweet with cloudId 0 from fixed sample values, taking the project id, name
     * and user from the given project.
     */
    fun getDemoTweet(content: String? = "5公里花了半小时，好累啊", project: Project): Tweet {
        val tweet = Tweet()

        tweet.cloudId = 0
        tweet.content = content
        tweet.commentCount = 0
        tweet.agreeCount = 0
        tweet.duration = 5
        tweet.progress = 2
        tweet.continueCheckTimes = 1
        tweet.projectId = project.cloudId
        tweet.projectName = project.name
        tweet.score = 2L
        tweet.totalSeconds = 108000

        tweet.user = project.user
        return tweet
    }
}
