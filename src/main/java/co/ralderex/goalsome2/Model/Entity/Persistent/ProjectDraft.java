package co.ralderex.goalsome2.Model.Entity.Persistent;

import java.util.List;

/**
 * 打卡草稿
 * One unsent check-in per project: its text and the local paths of the chosen photos. Kept only on
 * this device (ProjectDraftDao), at most one row per projectCloudId.
 */
public class ProjectDraft {

    private Long id;
    private List<String> medias;
    private String content;
    private Long projectCloudId;

    public ProjectDraft() {
    }

    /**
     * Argument order is the column order ProjectDraftDao reads.
     */
    public ProjectDraft(Long id, List<String> medias, String content, Long projectCloudId) {
        this.id = id;
        this.medias = medias;
        this.content = content;
        this.projectCloudId = projectCloudId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<String> getMedias() {
        return medias;
    }

    public void setMedias(List<String> medias) {
        this.medias = medias;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getProjectCloudId() {
        return projectCloudId;
    }

    public void setProjectCloudId(Long projectCloudId) {
        this.projectCloudId = projectCloudId;
    }
}
