/*
 * Caches the server's tag list and the ids of tags used by the user's cloud projects, and resolves
 * tags by name or by project. downloadTags fetches the list, parses the JSON data into ProjectTag
 * objects, and then posts a ProjectMessageEvent on EventBus so listeners know tags is ready.
 * saveMyTags rebuilds myProjectTagIds from each project's JSON array of id symbols. tagSortRule
 * uses that set to order tags. Lookups against tags find nothing until a download has succeeded.
 */
package co.ralderex.goalsome2.Model.Service

import android.content.Context
import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Entity.MessageEvent.ProjectMessageEvent
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.ProjectTag
import com.alibaba.fastjson.JSON
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object TagService {
    var tags: List<ProjectTag>? = null

    private var myProjectTagIds: ArrayList<Long>? = null

    fun downloadTags(context: Context) {

        // The request is skipped once tags is set, while a failed or non-ok response leaves tags
        // null so a later call asks again.
        if (TagService.tags == null) {
            var apiResultCall = ApiClient.rankApiServices.fetchTags()
            apiResultCall.enqueue(object : Callback<ApiResult> {
                override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                    val body = response.body()
                    if (body != null) {
                        if (body.isOk) {
                            TagService.tags = JSON.parseArray(body.data, ProjectTag::class.java)
                            TagService.notifyTagsDownloaded()
                        }
                    }
                }

                override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                }
            })
        }
    }

    fun notifyTagsDownloaded() {
        var event = ProjectMessageEvent()
        event.isTagsDownloaded = true
        EventBus.getDefault().post(event)
    }

    /**
     * Tags in myProjectTagIds compare as greater, so they sort after the others; two tags on the
     * same side compare as equal and keep their order.
     */
    fun tagSortRule(tag1: ProjectTag, tag2: ProjectTag): Int {
        // For example, with myProjectTagIds = [5], comparing tags 5 and 7 gives 1, and comparing
        // tags 7 and 9 gives 0.
        return if (isTagWithMe(tag1.cloudId) == isTagWithMe(tag2.cloudId)) {
            0
        }  else if (isTagWithMe(tag1.cloudId)) {
            1
        } else {
            -1
        }
    }

    private fun isTagWithMe(tagId: Long): Boolean {
        // Before saveMyTags runs the set is null, so no tag counts as mine and tagSortRule returns
        // 0 for every pair.
        return myProjectTagIds?.contains(tagId) ?: false
    }

    fun getTagIdByName(tagName: String): Long {
        if (tags != null) {
            for (tag in tags!!) {
                if (tag.name == tagName) {
                    return tag.cloudId
                }
            }
        }
        // 0 is returned both when no tag has that name and when tags has not been downloaded yet.
        return 0
    }

    fun saveMyTags(cloudProjectList: List<Project>?) {
        myProjectTagIds?.clear()
        // Each call starts from a new empty list, so ids from earlier project lists do not
        // survive.
        myProjectTagIds = arrayListOf()

        if (cloudProjectList != null) {
            for (cloudProject in cloudProjectList) {
                // tagIds holds a JSON array of string symbols. An id found in several projects is
                // stored once.
                if (cloudProject.tagIds.length > 0) {
                    var ids = JSON.parseArray(cloudProject.tagIds, String::class.java)
                    if (ids.count() > 0) {
                        for (idSymbol in ids) {
                            var tagId = symbolToTagId(idSymbol)
                            if (tagId != null) {
                                if (!myProjectTagIds!!.contains(tagId)) {
                                    myProjectTagIds?.add(tagId)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Tag symbols may carry a '#' marker around the numeric id
    private fun symbolToTagId(symbol: String): Long? {
        // For example, "#12" becomes 12. A symbol that is still not a number after removing '#'
        // throws NumberFormatException, so the value returned is never null.
        var tagId: Long?
        if (symbol.contains("#")) {
            tagId = symbol.replace("#", "").toLong()
        } else {
            tagId = symbol.toLong()
        }
        return tagId
    }

    fun getTagsByProject(project: Project): List<ProjectTag>? {
        if (project.tagIds.length > 0) {
            var tags = ArrayList<ProjectTag>()
            var tagIds = ArrayList<Long>()

            var ids = JSON.parseArray(project.tagIds, String::class.java)
            if (ids != null && ids.count() > 0) {
                for (idSymbol in ids) {
                    var tagId = symbolToTagId(idSymbol)
                    if (tagId != null) {
                        tagIds.add(tagId)
                    }
                }
            }
            // The result follows the order of the cached tags, not of the project's ids, and ids
            // with no cached tag are dropped.
            if (TagService.tags != null) {
                for (tag in TagService.tags!!) {
                    if (tagIds.contains(tag.cloudId)) {
                        tags.add(tag)
                    }
                }
            }
            return tags
        }

        // null means the project has no tag ids, while an empty list means none of its ids matched
        // the cache.
        return null
    }
}
