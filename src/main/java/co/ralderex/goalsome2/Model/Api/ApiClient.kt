/*
 * Declares the app's backend HTTP API as Retrofit interfaces grouped by area and builds one shared
 * client that serves them all. Each getter creates an implementation from the single Retrofit
 * instance, and every method returns a Call that the caller must execute or enqueue. Requests pass
 * through an OkHttp interceptor that adds identity headers when a current user exists. fastjson
 * converts each JSON response into an ApiResult. Every endpoint uses POST: simple arguments travel
 * as query parameters, structured objects as form fields holding strings, and images as raw
 * request bodies.
 */
package co.ralderex.goalsome2.Model.Api

import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.Model.Service.CommonService

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * As a Kotlin object, the client and the Retrofit instance below are built once, on first access
 * to ApiClient.
 */
object ApiClient {
    interface ProjectService {
        /**
         * When secondsFromGMT is omitted, Kotlin evaluates the default at each call. The offset
         * sent is the device's offset at that moment, not at app start.
         */
        @POST("project/save")
        @FormUrlEncoded
        fun save(@Field("project") project: String, @Field("secondsFromGMT") secondsFromGMT: Int = DateUtils.getInstance().secondsFromGMT()): Call<ApiResult>

        @POST("project/delete")
        fun delete(@Query("projectId") projectId: Long): Call<ApiResult>

        // 获取当前用户的挑战
        @POST("project/mine")
        fun mine(): Call<ApiResult>

        // 获取某个用户的挑战
        @POST("project/list")
        fun list(@Query("userCloudId") userCloudId: Long): Call<ApiResult>

        @POST("project/get")
        fun get(@Query("projectId") projectId: Long): Call<ApiResult>

        @POST("project/pause")
        fun pause(@Query("projectId") projectId: Long): Call<ApiResult>

        @POST("project/start")
        fun start(@Query("projectId") projectId: Long): Call<ApiResult>

        @POST("project/reset")
        fun reset(@Query("projectId") projectId: Long): Call<ApiResult>

        @POST("project/finish")
        fun finish(@Query("projectId") projectId: Long): Call<ApiResult>

        @POST("project/earn")
        fun projectEarn(@Query("projectId") projectId: Long): Call<ApiResult>

        @POST("project/reChallenge")
        fun rechallenge(@Query("projectId") projectId: Long): Call<ApiResult>

        // 获取挑战用于显示分析画面
        @POST("project/analyzeProject")
        fun analyzeSingle(@Query("projectId") projectId: Long, @Query("category") category: String, @Query("duration") duration: Int): Call<ApiResult>

        /**
         * Takes only a duration and no project or category, unlike analyzeSingle.
         */
        @POST("project/analyzeAll")
        fun analyzeAll(@Query("duration") duration: Int): Call<ApiResult>
    }

    /**
     * The feed is paged by lastTweetTime, sent as a Double. Retrofit drops null query values, so
     * either filter passed as null is left out of the URL.
     */
    interface TweetApiService {
        // 可按 projectId 或 userCloudId 筛选
        @POST("tweet/all")
        fun all(@Query("lastTweetTime") lastTweetTime: Double, @Query("projectId") projectId: Long?, @Query("userCloudId") userCloudId: Long?): Call<ApiResult>

        @POST("tweet/get")
        fun get(@Query("tweetCloudId") tweetCloudId: Long): Call<ApiResult>

        /**
         * Form-encoded, so the caller must already have serialized the tweet to a string. The
         * secondsFromGMT default is evaluated per call, as in ProjectService.save.
         */
        @FormUrlEncoded
        @POST("tweet/create")
        fun create(@Field("tweet") tweet: String, @Field("secondsFromGMT") secondsFromGMT: Int = DateUtils.getInstance().secondsFromGMT()): Call<ApiResult>

        @POST("tweet/delete")
        fun delete(@Query("tweetCloudId") tweetCloudId: Long): Call<ApiResult>

        /**
         * The caller sends the desired state in newAgreementStatus, so it must know the current
         * state to flip it.
         */
        @POST("tweet/toggleAgreement")
        fun toggleAgreement(@Query("tweetCloudId") tweetCloudId: Long, @Query("newAgreementStatus") newAgreementStatus: Boolean): Call<ApiResult>

        // 获取一条动态的评论和点赞信息
        @POST("tweet/commentsAgreements")
        fun commentsAgreements(@Query("tweetCloudId") tweetCloudId: Long): Call<ApiResult>

        // 发表评论
        @FormUrlEncoded
        @POST("tweet/sendComment")
        fun sendComment(@Field("comment") comment: String): Call<ApiResult>

        @POST("tweet/report")
        fun report(@Query("tweetCloudId") tweetCloudId: Long): Call<ApiResult>

        // 上传图片
        @POST("tweet/upload")
        fun upload(@Body body: RequestBody): Call<ApiResult>

        // 获取最新产生动态的人们
        @POST("tweet/recent")
        fun fetchRecent(): Call<ApiResult>
    }

    interface DiscussApiService {
        /**
         * lastDiscussTime, isHottest and index are always sent, while a null partitionCloudId is
         * omitted. The Kotlin parameter hotestIndex goes out under the wire name index.
         */
        @POST("discuss/all")
        fun all(@Query("lastDiscussTime") lastDiscussTime: Double, @Query("partitionCloudId") partitionCloudId: Long?, @Query("isHottest") isHottest: Boolean, @Query("index") hotestIndex: Int): Call<ApiResult>

        @POST("discuss/get")
        fun get(@Query("discussCloudId") discussCloudId: Long): Call<ApiResult>

        /**
         * The discuss object must be serialized to a string by the caller; it travels in the form
         * body, not the URL.
         */
        @FormUrlEncoded
        @POST("discuss/create")
        fun create(@Field("discuss") discuss: String): Call<ApiResult>

        @POST("discuss/delete")
        fun delete(@Query("discussCloudId") discussCloudId: Long): Call<ApiResult>

        @POST("discuss/toggleAgreement")
        fun toggleAgreement(@Query("discussCloudId") discussCloudId: Long, @Query("newAgreementStatus") newAgreementStatus: Boolean): Call<ApiResult>

        @POST("discuss/commentsAgreements")
        fun commentsAgreements(@Query("discussCloudId") discussCloudId: Long): Call<ApiResult>

        // 发表评论
        @FormUrlEncoded
        @POST("discuss/sendComment")
        fun sendComment(@Field("comment") comment: String): Call<ApiResult>

        @POST("discuss/report")
        fun report(@Query("discussCloudId") discussCloudId: Long): Call<ApiResult>

        // 上传图片
        @POST("discuss/upload")
        fun upload(@Body body: RequestBody): Call<ApiResult>

        @POST("discuss/partitions")
        fun partitions(): Call<ApiResult>
    }

    interface UserApiService {
        @POST("user/info")
        fun info(): Call<ApiResult>

        @POST("user/appVersion")
        fun getAppVersion(): Call<ApiResult>

        /**
         * Credentials are form fields, so they go in the request body rather than the query
         * string.
         */
        @POST("user/login")
        @FormUrlEncoded
        fun login(@Field("mail") mail: String, @Field("password") password: String): Call<ApiResult>

        /**
         * A null faceUrl is skipped by Retrofit, so the form then carries only mail, username and
         * password.
         */
        @POST("user/register")
        @FormUrlEncoded
        fun register(@Field("mail") mail: String, @Field("username") username: String, @Field("password") password: String, @Field("faceUrl") faceUrl: String?): Call<ApiResult>

        @POST("user/checkMail")
        fun checkMail(@Query("mail") mail: String): Call<ApiResult>

        @POST("user/jobsChange")
        fun changeMyJob(@Query("job") job: String): Call<ApiResult>

        @POST("user/jobs")
        fun jobs(): Call<ApiResult>

        @POST("user/jobSearch")
        fun jobSearch(@Query("keywords") keywords: String): Call<ApiResult>

        /**
         * The Kotlin parameter token is sent as the query parameter deviceToken.
         */
        @POST("user/bind")
        fun bind(@Query("deviceToken") token: String): Call<ApiResult>

        @POST("user/unbind")
        fun unbind(): Call<ApiResult>

        @POST("user/sendForgetCode")
        fun sendForgetCode(@Query("mail") mail: String): Call<ApiResult>

        /**
         * The names old and new are the wire names of the form fields, so renaming the Kotlin
         * parameters does not change the request.
         */
        @POST("user/resetPassword")
        @FormUrlEncoded
        fun reset(@Field("mail") mail: String, @Field("code") code: String, @Field("new") new: String): Call<ApiResult>

        @POST("user/changePassword")
        @FormUrlEncoded
        fun changePassword(@Field("old") old: String, @Field("new") new: String): Call<ApiResult>

        /**
         * Retrofit sends a RequestBody as given, without the fastjson converter, so the caller
         * must build the image body and its content type. The upload methods of the other services
         * work the same way.
         */
        @POST("user/photo")
        fun uploadFace(@Body body: RequestBody): Call<ApiResult>

        /**
         * username and faceUrl go in the query string; a null faceUrl is omitted.
         */
        @POST("user/setting")
        fun setting(@Query("username") username: String, @Query("faceUrl") faceUrl: String?): Call<ApiResult>

        @POST("user/unread")
        fun unread(): Call<ApiResult>

        @POST("user/pm")
        fun getPMInfo(): Call<ApiResult>

        @POST("user/wxlogin")
        fun weixinLogin(@Query("wxCode") wxCode: String): Call<ApiResult>

        @POST("user/savePrinciple")
        fun savePrinciple(@Query("principle") principle: String): Call<ApiResult>
    }

    interface BaoService {
        /**
         * projectIds is a single string field, and the caller decides how the ids are joined.
         */
        @POST("bao/join")
        @FormUrlEncoded
        fun join(@Field("projectIds") projectIds: String): Call<ApiResult>

        @POST("bao/mine")
        fun mine(): Call<ApiResult>

        @POST("bao/yesterday")
        fun yesterday(): Call<ApiResult>

        @POST("bao/history")
        fun history(@Query("index") index: Int): Call<ApiResult>

        /**
         * amount goes out as a decimal query value, and weixinId is sent under the name weixin.
         */
        @POST("bao/applyWithdraw")
        fun applyWithdraw(@Query("amount") amount: Double, @Query("weixin") weixinId: String): Call<ApiResult>

        @POST("bao/getWithdrawApply")
        fun getWithdrawApply(): Call<ApiResult>
    }

    interface InsuranceService {
        /**
         * userCloudId is sent under the name userId.
         */
        @POST("insurance/analyze")
        fun analyze(@Query("userId") userCloudId: Long, @Query("isShared") isShared: Boolean): Call<ApiResult>

        @POST("insurance/applyWithdraw")
        fun applyWithdraw(@Query("amount") amount: Double, @Query("weixin") weixinId: String): Call<ApiResult>

        @POST("insurance/getWithdrawApply")
        fun getWithdrawApply(): Call<ApiResult>

        /**
         * inviter is nullable; when null, the query parameter is omitted entirely.
         */
        @POST("insurance/join")
        fun join(@Query("inviter") inviter: String?): Call<ApiResult>

        @POST("insurance/payment")
        fun payment(@Query("isShared") isShared: Boolean, @Query("inviter") inviter: String?): Call<ApiResult>

        /**
         * The Kotlin parameter is spelled inex, but the wire name is index.
         */
        @POST("insurance/rank")
        fun rank(@Query("index") inex: Int): Call<ApiResult>
    }

    interface ChatService {
        /**
         * Messages with one receiver are paged by lastMessageTime, passed as a Double.
         */
        @POST("chat/messageList")
        fun messageList(@Query("receiverCloudId") receiverCloudId: Long, @Query("lastMessageTime") lastMessageTime: Double): Call<ApiResult>

        @POST("chat/conversation")
        fun getConversation(@Query("conversationCloudId") conversationCloudId: Long): Call<ApiResult>

        @POST("chat/conversationList")
        fun conversationList(): Call<ApiResult>

        @POST("chat/otherIsRead")
        fun markAllOtherIsRead(): Call<ApiResult>

        @POST("chat/notificationIsRead")
        fun markOneNotificationIsRead(@Query("notificationCloudId") notificationCloudId: Long): Call<ApiResult>

        /**
         * The json parameter is sent as the form field message.
         */
        @FormUrlEncoded
        @POST("chat/send")
        fun send(@Field("message") json: String): Call<ApiResult>

        // 上传图片
        @POST("chat/upload")
        fun upload(@Body body: RequestBody): Call<ApiResult>
    }

    interface RankService {
        @POST("rank/tags")
        fun fetchTags(): Call<ApiResult>

        // 获取当前流程中的 project 的排名
        @POST("rank/project")
        fun fetchProjectRank(@Query("tagId") tagId: Long): Call<ApiResult>

        @POST("rank/user")
        fun fetchUserRank(): Call<ApiResult>

        @POST("rank/team")
        fun fetchTeamRank(): Call<ApiResult>
    }

    interface TeamService {
        @POST("team/mine")
        fun fetchMyTeam(): Call<ApiResult>

        /**
         * A null cloudId is left out of the form. isLookingFor is written as the text true or
         * false.
         */
        @FormUrlEncoded
        @POST("team/create")
        fun saveTeam(@Field("cloudId") cloudId: Long?, @Field("name") name: String, @Field("projectIds") projectIds: String, @Field("intro") intro: String, @Field("isLookingFor") isLookingFor: Boolean): Call<ApiResult>

        @POST("team/info")
        fun getTeamInfo(@Query("code") code: String): Call<ApiResult>

        /**
         * content and photoUrl are both nullable, and a null one is omitted, so a request may
         * carry only text or only a photo.
         */
        @FormUrlEncoded
        @POST("team/sendMsg")
        fun sendMessage(@Field("messageContent") content: String?, @Field("messagePhotoUrl") photoUrl: String?, @Field("cloudId")teamCloudId: Long): Call<ApiResult>

        @POST("team/availableTeam")
        fun fetchAvailableTeamList(@Query("index") index: Int): Call<ApiResult>

        @POST("team/availableProject")
        fun fetchAvailableProjectList(@Query("index") index: Int): Call<ApiResult>

        /**
         * teamCloudId is sent as cloudId and omitted when null; msg and projectIds are always
         * sent.
         */
        @FormUrlEncoded
        @POST("team/applyToJoin")
        fun applyToJoinTeam(@Field("cloudId") teamCloudId: Long?, @Field("msg") msg: String, @Field("projectIds") projectIds: String): Call<ApiResult>

        @POST("team/leave")
        fun leave(@Query("cloudId") cloudId: Long): Call<ApiResult>

        /**
         * The Kotlin name applyId maps to the wire name cloudId, as in agreeToJoinTeam below.
         */
        @POST("team/fetchApplyProjects")
        fun fetchApplyProjects(@Query("cloudId") applyId: Long): Call<ApiResult>

        @POST("team/agreeApplyToJoinTeam")
        fun agreeToJoinTeam(@Query("cloudId") applyId: Long): Call<ApiResult>

        @FormUrlEncoded
        @POST("team/inviteToJoin")
        fun inviteToJoinTeam(@Field("cloudId") teamCloudId: Long?, @Field("projectIds") projectIds: String): Call<ApiResult>

        // 获取最匹配的 team
        @POST("team/match")
        fun matchTeam(@Query("tagIds") tagIds: String): Call<ApiResult>
    }

    /**
     * One OkHttp client backs every service, so the interceptor runs on each request made through
     * any of them.
     */
    private val client = OkHttpClient
            .Builder()
            .addInterceptor(UserHeaderInterceptor())
            .build()

    /**
     * The base URL comes from the system property goalsome.baseUrl, with a fixed fallback.
     * Retrofit requires it to end with a slash, and relative paths such as project/save resolve
     * against it.
     */
    private val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("goalsome.baseUrl", "https://app-backend.example/"))
            .addConverterFactory(Retrofit2ConverterFactory())
            .client(client)
            .build()

    /**
     * Each read of these properties calls retrofit.create again and returns a new proxy. All
     * proxies share the same client and converter, so keeping one gives the same behaviour as
     * reading again.
     */
    val projectApiServices: ProjectService
        get() = retrofit.create(ProjectService::class.java)

    val tweetApiServices: TweetApiService
        get() = retrofit.create(TweetApiService::class.java)

    val discussApiServices: DiscussApiService
        get() = retrofit.create(DiscussApiService::class.java)

    val userApiServices: UserApiService
        get() = retrofit.create(UserApiService::class.java)

    val baoApiServices: BaoService
        get() = retrofit.create(BaoService::class.java)

    val chatApiServices: ChatService
        get() = retrofit.create(ChatService::class.java)

    val insuranceApiServices: InsuranceService
        get() = retrofit.create(InsuranceService::class.java)

    val rankApiServices: RankService
        get() = retrofit.create(RankService::class.java)

    val teamApiServices: TeamService
        get() = retrofit.create(TeamService::class.java)

    /**
     * 登录状态下为每个请求附加用户 ID、token 和版本号
     */
    private class UserHeaderInterceptor : Interceptor {

        // The current user is read on every request, so a login or logout takes effect on the next
        // call without rebuilding the client.
        override fun intercept(chain: Interceptor.Chain): Response? {
            var currentUser: User? = UserUtils.getCurrent()
            val request: Request
            val response: Response

            if (currentUser != null) {
                // newBuilder copies the original request, so the method, URL and body stay as
                // Retrofit built them. cloudId goes through toLong() before toString(), so a value
                // such as 42.0 is sent as 42.
                request = chain.request().newBuilder()
                        .addHeader("X-GOALSOME-ID", currentUser.cloudId.toLong().toString())
                        .addHeader("X-GOALSOME-TOKEN", currentUser.token)
                        .addHeader("X-GOALSOME-VERSION", CommonService.versionName)
                        .build()

                response = chain.proceed(request)
            } else {
                // With no current user the request passes through unchanged, so calls such as
                // login and register go out without identity headers.
                request = chain.request()
                response = chain.proceed(request)
            }

            // The response is returned as received; its status is not inspected here.
            return response
        }
    }
}
