/*
 * UserService is a singleton that wraps the user-related Retrofit calls and keeps the locally
 * stored profile in step with the server. Each call is enqueued asynchronously; on success it
 * updates the local user through UserUtils and posts a UserMessageEvent on the default EventBus so
 * screens can refresh. Failures surface through UIHelper messages, a Boolean completion, or both.
 * The object also caches the PM user and the job list between calls. settingInfo runs uploadFace
 * first and saves the profile only after the upload reports success.
 */
package co.ralderex.goalsome2.Model.Service

import android.content.Context

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.ImageUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.UserMessageEvent
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.Job
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 用户服务类
 */
object UserService {
    /**
     * Filled by the first successful getPMInfo call in talkToPM; once set, talkToPM skips the
     * network entirely. Nothing in this object clears it, logout included.
     */
    private var pm: User? = null

    /**
     * 所有的职业列表
     */
    var jobs: List<Job>? = null

    /**
     * 登录之后
     */
    fun afterLogin(context: Context) {
        // 绑定通知
        NotificationService.bind(context)

        // 加载我的群组列表信息
        TeamService.downloadMyTeamList(context, false)
    }

    /**
     * 下载所有的工作信息
     */
    fun downloadJobs(context: Context,completion: ((Boolean) -> Unit)?) {
        // jobs is replaced only on the success path, so a failed download leaves any earlier list
        // in place.
        ApiClient.userApiServices.jobs().enqueue(object : Callback<ApiResult> {

            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                completion?.invoke(false)
                UIHelper.showError(context,t.toString())
            }

            // The body is taken from a nullable response, so both a missing response and a missing
            // body fall into the null-result branch below.
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val result = response?.body()
                // A null body gets a fixed message, while a body with isOk false shows the
                // server's msg instead.
                if (result == null || !result.isOk) {
                    completion?.invoke(false)
                    if (result != null) {
                        UIHelper.showError(context,result.msg)
                    }
                    else {
                        UIHelper.showError(context,"无法访问格式网络")
                    }
                }
                else {
                    // completion(true) follows the parse without checking how many jobs came back.
                    jobs = JSON.parseArray(result.data, Job::class.java)
                    completion?.invoke(true)
                }
            }

        })
    }


    /**
     * 设置头像
     */
    fun settingFaceView(context: Context,facePath: String?) {
        UIHelper.showLoading(context,"头像上传中..")
        // The !! throws if no user is current, so this may only be called after login.
        val name = UserUtils.current!!.username
        // Both outcomes are reported through showError, differing only in the message text.
        settingInfo(name,facePath) { success ->
            if (success) {
                UIHelper.showError(context,"头像设置成功")
            }
            else {
                UIHelper.showError(context,"头像保存失败，请稍候再试")
            }
        }
    }

    /**
     * 修改当前用户个人信息
     *
     * @param name 昵称
     * @param facePath 头像本地路径
     * @param completion 完成
     */
    fun settingInfo(name: String,facePath: String?,completion: (Boolean) -> Unit) {
        // A null facePath makes uploadFace succeed with a null url, so the setting call then saves
        // the name and sends a null url.
        uploadFace(facePath) { success,url ->

            if (!success) {
                completion(false)
                return@uploadFace
            }

            ApiClient.userApiServices.setting(name,url).enqueue(object : Callback<ApiResult> {

                override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                    completion(false)
                }

                override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                    val result = response?.body()
                    if (result == null || !result.isOk) {
                        completion(false)
                    } else {
                        // The local copy changes only after the server confirms, and the change
                        // event fires after the store is updated so subscribers read the new
                        // values.
                        UserUtils.changeFaceUrlAndName(name, url)
                        notifyMyInfoChanged()
                        completion(true)
                    }
                }
            })
        }
    }

    /**
     * 上传头像
     *
     * completion: success url
     */
    private fun uploadFace(facePath: String?,uploadCompletion: (Boolean, String?) -> Unit) {
        // A null path means keep the current face: success is reported at once with no request
        // made.
        if (facePath == null) {
            uploadCompletion(true,null)
        }
        else {

            val image = ImageUtils.imagePathToRequestBody(facePath)
            // If the file cannot be turned into a request body, failure is reported without
            // contacting the server.
            if (image == null) {
                uploadCompletion(false,null)
            }
            else {
                ApiClient.userApiServices.uploadFace(image).enqueue(object :
                    Callback<ApiResult> {
                    override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {

                        uploadCompletion(false,null)
                    }
                    override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                        val result = response?.body()
                        if (result == null || !result.isOk) {
                            uploadCompletion(false,null)
                        } else {
                            val url = result.data
                            // An isOk result whose data is null still counts as a failed upload,
                            // so callers never get success with a non-null-path upload and no url.
                            if (url != null) {
                                uploadCompletion(true,url)
                            } else {
                                uploadCompletion(false,null)
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * 刷新我的信息
     */
    fun refreshMyInfo(context: Context, isErrorVisible: Boolean = true) {
        // isErrorVisible defaults to true; a quiet refresh can pass false to suppress every
        // message from this call.
        ApiClient.userApiServices.info().enqueue(object : Callback<ApiResult> {

            override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                if (isErrorVisible) {

                    UIHelper.showError(context,"无法更新个人信息")
                }
            }

            override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                val result = response?.body()
                // The user is saved and the event posted only when the body is ok and the data
                // parses to a non-null User.
                if (result != null && result.isOk) {
                    val user = JSON.parseObject(result.data, User::class.java)
                    if (user != null) {
                        UserUtils.saveKeyInfo(user)
                        notifyMyInfoChanged()
                    }
                }

                // This runs on success and failure alike, with result possibly null; what it shows
                // depends on showApiError's handling of that result.
                if (isErrorVisible) {
                    UIHelper.showApiError(context,result,"无法更新个人信息")
                }
            }

        })
    }

    /**
     * 通知我的资料发生更改
     */
    fun notifyMyInfoChanged() {
        val event = UserMessageEvent()
        event.isUserInfoChanged = true
        // A plain post reaches only subscribers registered at this moment; nothing is kept for
        // later ones.
        EventBus.getDefault().post(event)
    }

    /**
     * 通知登录成功
     */
    fun notifyWXLoginComplete() {
        val event = UserMessageEvent()
        event.isWXLoginSuccess = true
        // A sticky post keeps this event so a subscriber that registers afterwards still receives
        // it, and it replaces any earlier sticky UserMessageEvent.
        EventBus.getDefault().postSticky(event)
    }

    /**
     * 注销
     */
    fun logout(context: Context) {
        // Local user data and the init tag are reset and notifications unbound before the welcome
        // page opens.
        UserUtils.logout()
        CommonService.resetInitTag()
        NotificationService.unbind(context)
        PageHelper.openWelcome(context)
    }

    /**
     * 与PM聊天
     */
    fun talkToPM(context: Context) {
        // The first call fetches the PM and opens the user info page; later calls open the chat
        // view directly with the cached user.
        if (pm == null) {
            UIHelper.showLoading(context,"正在搜寻PM..")
            ApiClient.userApiServices.getPMInfo().enqueue(object : Callback<ApiResult> {
                override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                    UIHelper.showError(context,"无法联系到PM")
                }

                override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                    val result = response?.body()
                    UIHelper.hideLoading()
                    if (result == null || !result.isOk) {
                        UIHelper.showError(context,"无法联系到PM")
                    }
                    else {
                        // pm is assigned even when parsing yields null, which leaves the cache
                        // empty so the next call fetches again.
                        pm = JSON.parseObject(result.data,User::class.java)
                        if (pm != null) {
                            PageHelper.openUserInfo(context,pm!!)
                        }
                        else {
                            UIHelper.showError(context,"无法联系到PM")
                        }
                    }
                }
            })
        }
        else {
            PageHelper.openChatView(context,pm!!)
        }
    }


    /**
     * 修改我的工作
     */
    fun changeMyJob(context: Context,job: Job,isSetting: Boolean, completion: (Boolean) -> Unit) {
        // Only the job's name is sent to the server.
        ApiClient.userApiServices.changeMyJob(job.name).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                completion(false)
                UIHelper.showError(context,"无法更新职业信息")
            }
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val result = response?.body()
                UIHelper.hideLoading()
                if (result == null || !result.isOk) {
                    completion(false)
                    UIHelper.showError(context,"无法更新职业信息")
                }
                else {
                    // With isSetting false, the server is updated but the local user and listeners
                    // are left untouched; completion(true) is called either way.
                    if (isSetting) {
                        UserUtils.changeJobName(job.name)
                        notifyMyInfoChanged()
                    }
                    completion(true)
                }
            }
        })
    }

    /**
     * 得到演示用户
     */
    fun getDemoUser(name: String? = "John"): User {
        // Built locally with fixed values and cloudId 0, without any request; passing null
        // explicitly gives a null username instead of the default.
        val user = User()
        user.cloudId = 0
        user.username = name
        user.score = 10
        user.level = "新人"
        user.jobName = "学生"
        user.faceUrl =
            "https://faces.cdn.example/demo-avatar.png?imageInfo/w/250/h/250"
        return user
    }

    /**
     * 修改签名
     */
    fun changePrinciple(context: Context,principle: String,complete: (Boolean) -> Unit) {
        ApiClient.userApiServices.savePrinciple(principle).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(context,"暂时无法更新签名")
                complete(false)
            }
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val result = response?.body()
                UIHelper.hideLoading()
                if (result == null || !result.isOk) {
                    // result may be null here when the request returned no body.
                    UIHelper.showApiError(context,result)
                    complete(false)
                }
                else {
                    // The new signature is stored locally only after the server accepts it, then
                    // listeners are told to refresh.
                    UserUtils.changePrinciple(principle)
                    notifyMyInfoChanged()
                    complete(true)
                }
            }
        })
    }
}
