/*
 * Holds project change details: two ids defaulting to 0, two optional Project references and three
 * flags that start false.
 */
package co.ralderex.goalsome2.Model.Entity.MessageEvent

import co.ralderex.goalsome2.Model.Entity.Persistent.Project

class ProjectMessageEvent {
    var projectCloudIdPaused: Long = 0L
    var createdProject: Project? = null
    var updatedProject: Project? = null
    var deletedProjectId: Long = 0L
    var isProjectChanged: Boolean = false
    var shouldReloadToday: Boolean = false
    var isTagsDownloaded: Boolean = false
}
