/*
 * Holds one project's goal settings, check-in counters, timing values and ownership in public,
 * mostly boxed fields, each tagged with a fastjson name that matches the field name. The full
 * constructor copies every persisted value in one fixed order and leaves out only the user
 * reference. The plain getters and setters read and write the same fields directly, so both paths
 * see the same state. getLocalUncheckSecond is the one member with logic: it prefers a value set
 * in memory, and otherwise works out elapsed time from lastWorkingStartTime and the current clock
 * while the project is working.
 */
package co.ralderex.goalsome2.Model.Entity.Persistent;

import co.ralderex.goalsome2.Model.Entity.Temporary.User;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/*
项目实体类
1.id、cloudId均可能为空，id:本机sqlite主键，cloudId:云数据库主键。这两个主键做一个区分
2.有的字段不能用java基本类型，必须用包装类，比如int，当值为0时，转换为json，不会写int字段
3.sqlite的列最大数量不能大于2000，注意
*/
public class Project  {

    /**
     * Leaves every field at its declared default, such as an empty name and frequency list, a
     * duration of 10 and a deadline of -1.
     */
    public Project() {
	}

	/**
	 * Field initializers run before this body, so any null argument replaces the declared default
	 * with null, and the getters then return null rather than the default. Argument order must
	 * match the parameter list exactly: many neighbours share a type, such as the Boolean flags or
	 * the Double timestamps, and a swap still compiles.
	 */
	public Project(Long id, Long cloudId, String name, List<Integer> frequency,String frequencyType, Integer deadline,
        Integer progress, Integer duration, Boolean isFinished, Boolean isPrivate, Boolean isWorking, Boolean isBao,
        Boolean isBaoEver, Boolean isTimerEnabled, Double lastWorkingStartTime, Double lastCheckTime, Double nextCheckTime, Integer level, Integer minutesOfNotifyBeforeDeadline, Long score,
        Integer currentLevelCheckTimes, Integer maxContinueCheckTimes, Integer currentContinueCheckTimes, Integer uncheckedSeconds, Integer lastCheckedSeconds, Long totalSeconds, Long userCloudId,
        Long tweetCount, Long failureCount,String tagIds,String tweetTimeHistory, Double createdAt, Double updatedAt
    ) {
		this.id = id;
		this.cloudId = cloudId;
		this.name = name;
		this.frequency = frequency;
		this.frequencyType = frequencyType;
		this.deadline = deadline;
		this.progress = progress;
		this.duration = duration;
		this.isFinished = isFinished;
		this.isPrivate = isPrivate;
		this.isWorking = isWorking;
		this.isBao = isBao;
		this.isBaoEver = isBaoEver;
		this.isTimerEnabled = isTimerEnabled;
		this.lastWorkingStartTime = lastWorkingStartTime;
		this.lastCheckTime = lastCheckTime;
		this.nextCheckTime = nextCheckTime;
		this.level = level;
		this.minutesOfNotifyBeforeDeadline=minutesOfNotifyBeforeDeadline;
		this.score = score;
		this.currentLevelCheckTimes = currentLevelCheckTimes;
		this.maxContinueCheckTimes = maxContinueCheckTimes;
		this.currentContinueCheckTimes = currentContinueCheckTimes;
		this.uncheckedSeconds = uncheckedSeconds;
        this.lastCheckedSeconds=lastCheckedSeconds;
		this.totalSeconds = totalSeconds;

		this.userCloudId = userCloudId;
		this.tweetCount = tweetCount;
		this.failureCount=failureCount;
		this.tagIds=tagIds;
		this.tweetTimeHistory=tweetTimeHistory;

		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		
	}

    @JSONField(name = "name")
    public String name = "";

	/**
	 * Starts as an empty mutable list rather than null. setFrequency stores the caller's list
	 * itself, so later edits to that list show up here.
	 */
	@JSONField(name = "frequency")
	public List<Integer> frequency = new ArrayList<Integer>();

    @JSONField(name = "frequencyType")
	public String frequencyType = "";//day,week,month

	/**
	 * 准确的时间戳，不是2:0:0:0这样。
	 */
	@JSONField(name = "deadline")
	public Integer deadline = -1;

	@JSONField(name = "progress")
	public Integer progress = 0;

	@JSONField(name = "duration")
	public Integer duration = 10;//分钟

	/**
	 * 是否已结束
	 */
	@JSONField(name = "isFinished")
	public Boolean isFinished =false;

	@JSONField(name = "isPrivate")
	public Boolean isPrivate =false;

	/**
	 * Read by getLocalUncheckSecond, where only a non-null true value lets elapsed time be counted
	 * from lastWorkingStartTime.
	 */
	@JSONField(name = "isWorking")
	public Boolean isWorking =false;

	@JSONField(name = "isBao")
	public Boolean isBao =false;
	@JSONField(name = "isBaoEver")
	public Boolean isBaoEver =false;
//是否启用计时器
	@JSONField(name = "isTimerEnabled")
	public Boolean isTimerEnabled =false;

	/**
	 * Compared against DateUtils.getNowTimestamp() in getLocalUncheckSecond. A value of 0 or
	 * below, which includes the default, makes that method report 0 even while the project is
	 * working.
	 */
	@JSONField(name = "lastWorkingStartTime")
    public Double lastWorkingStartTime = 0d;

	//最后检查时间点
	@JSONField(name = "lastCheckTime")
	public Double lastCheckTime = 0d;

	/**
	 * 下次检查时间点
	 */
	@JSONField(name = "nextCheckTime")
	public Double nextCheckTime = 0d;

	@JSONField(name = "level")
	public Integer level = 0;

	@JSONField(name = "minutesOfNotifyBeforeDeadline")
	public Integer minutesOfNotifyBeforeDeadline = -1;

	@JSONField(name = "score")
	public Long score = 0l;

	/**
	 * 当前等级签到次数
	 */
	@JSONField(name = "currentLevelCheckTimes")
	public Integer currentLevelCheckTimes = 0;

	/**
	 * 最大连续签到次数
	 */
	@JSONField(name = "maxContinueCheckTimes")
	public Integer maxContinueCheckTimes = 0;

	/**
	 * 当前连续签到次数
	 */
	@JSONField(name = "currentContinueCheckTimes")
	public Integer currentContinueCheckTimes = 0;

	/**
	 * 当前坑里剩余的秒
	 */
	@JSONField(name = "uncheckedSeconds")
	public Integer uncheckedSeconds = 0;

    /**
     * 上次打卡花的时间
     */
    @JSONField(name = "lastCheckedSeconds")
    public Integer lastCheckedSeconds = 0;

    /**
     * 当前等级总秒数
     */
    @JSONField(name = "totalSeconds")
    public Long totalSeconds = 0l;

    /**
     * Defaults to 0 rather than null, unlike cloudId, which has no initializer.
     */
    @JSONField(name = "userCloudId")
    public Long userCloudId = 0l;

    @JSONField(name = "tweetCount")
    public Long tweetCount = 0l;

	@JSONField(name = "failureCount")
	public Long failureCount=0l;

	/**
	 * tagIds and tweetTimeHistory are single strings that default to empty, so any list they hold
	 * is encoded and parsed outside this class.
	 */
	@JSONField(name = "tagIds")
	public String tagIds ="";

	@JSONField(name = "tweetTimeHistory")
	public String tweetTimeHistory ="";

	/**
	 * Starts null and the full constructor never sets it (it has no column), so readers
	 * must allow null.
	 */
	@JSONField(name = "user")
	public User user = null;

    @JSONField(name = "createdAt")
    public Double createdAt = 0d;
    @JSONField(name = "updatedAt")
    public Double updatedAt = 0d;

    /**
     * Local key, null until set through setId or the full constructor; unlike the public persisted
     * fields it carries no JSONField name.
     */
    private Long id;

    /**
     * Seconds already run in the current working session: set locally, or else counted from
     * lastWorkingStartTime while the project is working. Transient, so it has no column in
     * ProjectDao and is not sent in the JSON.
     */
    private transient Double localUncheckSecond = null;

    /**
     * Returns the in-memory value whenever one has been set, even 0, so setting it overrides the
     * clock. Otherwise it returns 0 unless isWorking is true and lastWorkingStartTime is positive,
     * and then it returns now minus the start, floored at 0. For example, a start of 1000 with now
     * at 1060 gives 60, and a clock reading 990 gives -10, which becomes 0. Marked to be skipped
     * by fastjson in both directions, so the derived value is neither written nor read.
     */
    @JSONField(serialize = false, deserialize = false)
    public Double getLocalUncheckSecond() {
        // A non-null local value wins without checking isWorking, so the same value keeps being
        // returned until it is set back to null.
        if (localUncheckSecond != null) return localUncheckSecond;
        // Checks for null before unboxing isWorking and lastWorkingStartTime, because a project
        // built with null arguments would otherwise throw here.
        if (isWorking == null || !isWorking || lastWorkingStartTime == null || lastWorkingStartTime <= 0) return 0d;
        // Recomputed on each call, so two reads a moment apart can differ.
        return Math.max(0d, co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils.getInstance().getNowTimestamp() - lastWorkingStartTime);
    }

    /**
     * Passing null clears the override and returns getLocalUncheckSecond to the clock-based
     * result.
     */
    @JSONField(serialize = false, deserialize = false)
    public void setLocalUncheckSecond(Double localUncheckSecond) {
        this.localUncheckSecond = localUncheckSecond;
    }


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFrequencyType() {
		return frequencyType;
	}

	public void setFrequencyType(String frequencyType) {
		this.frequencyType = frequencyType;
	}

	public Integer getDeadline() {
		return deadline;
	}

	public void setDeadline(Integer deadline) {
		this.deadline = deadline;
	}

	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	/**
	 * Returns the boxed flag, which can be null after the full constructor, so a caller that tests
	 * it directly in a condition must handle null or unboxing throws.
	 */
	public Boolean getIsFinished() {
		return isFinished;
	}

	public void setIsFinished(Boolean finished) {
		isFinished = finished;
	}

	public Boolean getIsPrivate() {
		return isPrivate;
	}

	public void setIsPrivate(Boolean aPrivate) {
		isPrivate = aPrivate;
	}

	public Boolean getIsWorking() {
		return isWorking;
	}

	public void setIsWorking(Boolean working) {
		isWorking = working;
	}

	public Double getLastWorkingStartTime() {
		return lastWorkingStartTime;
	}

	public void setLastWorkingStartTime(Double lastWorkingStartTime) {
		this.lastWorkingStartTime = lastWorkingStartTime;
	}

	public Double getLastCheckTime() {
		return lastCheckTime;
	}

	public void setLastCheckTime(Double lastCheckTime) {
		this.lastCheckTime = lastCheckTime;
	}

	public Double getNextCheckTime() {
		return nextCheckTime;
	}

	public void setNextCheckTime(Double nextCheckTime) {
		this.nextCheckTime = nextCheckTime;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public Long getScore() {
		return score;
	}

	public void setScore(Long score) {
		this.score = score;
	}

	public Integer getCurrentLevelCheckTimes() {
		return currentLevelCheckTimes;
	}

	public void setCurrentLevelCheckTimes(Integer currentLevelCheckTimes) {
		this.currentLevelCheckTimes = currentLevelCheckTimes;
	}

	public Integer getMaxContinueCheckTimes() {
		return maxContinueCheckTimes;
	}

	public void setMaxContinueCheckTimes(Integer maxContinueCheckTimes) {
		this.maxContinueCheckTimes = maxContinueCheckTimes;
	}

	public Integer getCurrentContinueCheckTimes() {
		return currentContinueCheckTimes;
	}

	public void setCurrentContinueCheckTimes(Integer currentContinueCheckTimes) {
		this.currentContinueCheckTimes = currentContinueCheckTimes;
	}

	public Integer getUncheckedSeconds() {
		return uncheckedSeconds;
	}

	public void setUncheckedSeconds(Integer uncheckedSeconds) {
		this.uncheckedSeconds = uncheckedSeconds;
	}

	public Long getTotalSeconds() {
		return totalSeconds;
	}

	public void setTotalSeconds(Long totalSeconds) {
		this.totalSeconds = totalSeconds;
	}

	public Long getUserCloudId() {
		return userCloudId;
	}

	public void setUserCloudId(Long userCloudId) {
		this.userCloudId = userCloudId;
	}

	public Long getTweetCount() {
		return tweetCount;
	}

	public void setTweetCount(Long tweetCount) {
		this.tweetCount = tweetCount;
	}

	public Double getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Double createdAt) {
		this.createdAt = createdAt;
	}

	public Double getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Double updatedAt) {
		this.updatedAt = updatedAt;
	}

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

	public List<Integer> getFrequency() {
		return frequency;
	}

	public void setFrequency(List<Integer> frequency) {
		this.frequency = frequency;
	}


	public Long getCloudId() {
		return cloudId;
	}

	public void setCloudId(Long cloudId) {
		this.cloudId = cloudId;
	}

    /**
     * Cloud key with no initializer, so it starts null on the no-argument constructor; it is
     * tagged with the JSON name cloudId like the other public fields.
     */
    @JSONField(name = "cloudId")
    public Long cloudId;

    public Integer getLastCheckedSeconds() {
        return lastCheckedSeconds;
    }

    public void setLastCheckedSeconds(Integer lastCheckedSeconds) {
        this.lastCheckedSeconds = lastCheckedSeconds;
    }

	public Long getFailureCount() {
		return failureCount;
	}

	public void setFailureCount(Long failureCount) {
		this.failureCount = failureCount;
	}

	public Boolean getIsBao() {
		return isBao;
	}

	public void setIsBao(Boolean bao) {
		isBao = bao;
	}

	public Boolean getIsTimerEnabled() {
		return isTimerEnabled;
	}

	public void setIsTimerEnabled(Boolean timerEnabled) {
		isTimerEnabled = timerEnabled;
	}

	public Integer getMinutesOfNotifyBeforeDeadline() {
		return minutesOfNotifyBeforeDeadline;
	}

	public void setMinutesOfNotifyBeforeDeadline(Integer minutesOfNotifyBeforeDeadline) {
		this.minutesOfNotifyBeforeDeadline = minutesOfNotifyBeforeDeadline;
	}

	public String getTagIds() {
		return tagIds;
	}

	public void setTagIds(String tagIds) {
		this.tagIds = tagIds;
	}

	public Boolean getIsBaoEver() {
		return isBaoEver;
	}

	public void setIsBaoEver(Boolean baoEver) {
		isBaoEver = baoEver;
	}

	public String getTweetTimeHistory() {
		return tweetTimeHistory;
	}

	public void setTweetTimeHistory(String tweetTimeHistory) {
		this.tweetTimeHistory = tweetTimeHistory;
	}
}
