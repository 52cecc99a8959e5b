/*
 * Maps Project objects to rows of the SQLite PROJECT table through greenDAO's AbstractDao, which
 * calls the methods here when it inserts, updates, loads and refreshes entities. The static
 * createTable and dropTable methods manage the schema and its four indexes. bindValues writes
 * entity fields into statement parameters 1 to 33. readKey and both readEntity variants read the
 * same 33 columns back from a cursor starting at a given offset. A single column order ties these
 * together: the Properties ordinals, the CREATE TABLE column list, the bind index (ordinal plus
 * one) and the cursor position (offset plus ordinal) must all stay aligned, and the frequency list
 * passes through one IntegerListConverter instance in both directions.
 */
package co.ralderex.goalsome2.Model.Entity.Persistent;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The Long key type is the _id column; getKey, hasKey and updateKeyAfterInsert all read or write
 * it through getId and setId.
 */
public class ProjectDao extends AbstractDao<Project, Long> {

    /**
     * Same table name that is written literally, quoted, inside the CREATE, DROP and index SQL
     * below, so renaming the table means changing those strings as well.
     */
    public static final String TABLENAME = "PROJECT";

    /**
     * Properties of entity Project.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument of each Property is its ordinal, which is also the column's position
         * in a cursor row and one less than its bind index. The true flag here marks _id as the
         * primary key, and it is the only property with that flag.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * CLOUD_ID carries a unique index created in createTable, so two rows cannot share the
         * same non-null value.
         */
        public final static Property CloudId = new Property(1, Long.class, "cloudId", false, "CLOUD_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        /**
         * The declared type String is the stored column type. The entity itself holds a
         * List<Integer> for this field, which frequencyConverter turns into TEXT on write and back
         * into a list on read.
         */
        public final static Property Frequency = new Property(3, String.class, "frequency", false, "FREQUENCY");
        public final static Property FrequencyType = new Property(4, String.class, "frequencyType", false, "FREQUENCY_TYPE");
        /**
         * Integer properties map to INTEGER columns and are read back with getInt. Long ones, such
         * as Score and TotalSeconds, are read with getLong.
         */
        public final static Property Deadline = new Property(5, Integer.class, "deadline", false, "DEADLINE");
        public final static Property Progress = new Property(6, Integer.class, "progress", false, "PROGRESS");
        public final static Property Duration = new Property(7, Integer.class, "duration", false, "DURATION");
        /**
         * Boolean properties are stored as INTEGER 1 or 0, or NULL when unset. readEntity treats
         * any non-zero stored value as true.
         */
        public final static Property IsFinished = new Property(8, Boolean.class, "isFinished", false, "IS_FINISHED");
        public final static Property IsPrivate = new Property(9, Boolean.class, "isPrivate", false, "IS_PRIVATE");
        public final static Property IsWorking = new Property(10, Boolean.class, "isWorking", false, "IS_WORKING");
        public final static Property IsBao = new Property(11, Boolean.class, "isBao", false, "IS_BAO");
        public final static Property IsBaoEver = new Property(12, Boolean.class, "isBaoEver", false, "IS_BAO_EVER");
        public final static Property IsTimerEnabled = new Property(13, Boolean.class, "isTimerEnabled", false, "IS_TIMER_ENABLED");
        /**
         * Double properties map to REAL columns. NEXT_CHECK_TIME and CREATED_AT each also get a
         * non-unique ascending index.
         */
        public final static Property LastWorkingStartTime = new Property(14, Double.class, "lastWorkingStartTime", false, "LAST_WORKING_START_TIME");
        public final static Property LastCheckTime = new Property(15, Double.class, "lastCheckTime", false, "LAST_CHECK_TIME");
        public final static Property NextCheckTime = new Property(16, Double.class, "nextCheckTime", false, "NEXT_CHECK_TIME");
        public final static Property Level = new Property(17, Integer.class, "level", false, "LEVEL");
        public final static Property MinutesOfNotifyBeforeDeadline = new Property(18, Integer.class, "minutesOfNotifyBeforeDeadline", false, "MINUTES_OF_NOTIFY_BEFORE_DEADLINE");
        public final static Property Score = new Property(19, Long.class, "score", false, "SCORE");
        public final static Property CurrentLevelCheckTimes = new Property(20, Integer.class, "currentLevelCheckTimes", false, "CURRENT_LEVEL_CHECK_TIMES");
        public final static Property MaxContinueCheckTimes = new Property(21, Integer.class, "maxContinueCheckTimes", false, "MAX_CONTINUE_CHECK_TIMES");
        public final static Property CurrentContinueCheckTimes = new Property(22, Integer.class, "currentContinueCheckTimes", false, "CURRENT_CONTINUE_CHECK_TIMES");
        public final static Property UncheckedSeconds = new Property(23, Integer.class, "uncheckedSeconds", false, "UNCHECKED_SECONDS");
        public final static Property LastCheckedSeconds = new Property(24, Integer.class, "lastCheckedSeconds", false, "LAST_CHECKED_SECONDS");
        public final static Property TotalSeconds = new Property(25, Long.class, "totalSeconds", false, "TOTAL_SECONDS");
        public final static Property UserCloudId = new Property(26, Long.class, "userCloudId", false, "USER_CLOUD_ID");
        public final static Property TweetCount = new Property(27, Long.class, "tweetCount", false, "TWEET_COUNT");
        public final static Property FailureCount = new Property(28, Long.class, "failureCount", false, "FAILURE_COUNT");
        /**
         * TagIds and TweetTimeHistory are plain strings stored as they are, with no converter,
         * unlike Frequency.
         */
        public final static Property TagIds = new Property(29, String.class, "tagIds", false, "TAG_IDS");
        public final static Property TweetTimeHistory = new Property(30, String.class, "tweetTimeHistory", false, "TWEET_TIME_HISTORY");
        public final static Property CreatedAt = new Property(31, Double.class, "createdAt", false, "CREATED_AT");
        public final static Property UpdatedAt = new Property(32, Double.class, "updatedAt", false, "UPDATED_AT");
    }

    /**
     * One converter per DAO instance, shared by both bindValues overloads and both readEntity
     * variants so that writing and reading use the same list-to-text encoding.
     */
    private final IntegerListConverter frequencyConverter = new IntegerListConverter();

    /**
     * Builds the DAO from its configuration alone, with no session passed to the base class.
     */
    public ProjectDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Passes the owning DaoSession to the base class together with the configuration.
     */
    public ProjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Example: with ifNotExists true the table statement starts "CREATE TABLE IF NOT EXISTS
        // \"PROJECT\" (", and the same prefix goes into each CREATE INDEX, so running it against
        // an existing schema is a no-op. With false, SQLite raises an error if the table or any
        // index already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals. Because _id is declared INTEGER
        // PRIMARY KEY, SQLite makes it an alias of the rowid, so an insert that leaves it NULL
        // receives a fresh value, which updateKeyAfterInsert then copies into the entity.
        db.execSQL("CREATE TABLE " + constraint + "\"PROJECT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CLOUD_ID\" INTEGER," + // 1: cloudId
                "\"NAME\" TEXT," + // 2: name
                "\"FREQUENCY\" TEXT," + // 3: frequency
                "\"FREQUENCY_TYPE\" TEXT," + // 4: frequencyType
                "\"DEADLINE\" INTEGER," + // 5: deadline
                "\"PROGRESS\" INTEGER," + // 6: progress
                "\"DURATION\" INTEGER," + // 7: duration
                "\"IS_FINISHED\" INTEGER," + // 8: isFinished
                "\"IS_PRIVATE\" INTEGER," + // 9: isPrivate
                "\"IS_WORKING\" INTEGER," + // 10: isWorking
                "\"IS_BAO\" INTEGER," + // 11: isBao
                "\"IS_BAO_EVER\" INTEGER," + // 12: isBaoEver
                "\"IS_TIMER_ENABLED\" INTEGER," + // 13: isTimerEnabled
                "\"LAST_WORKING_START_TIME\" REAL," + // 14: lastWorkingStartTime
                "\"LAST_CHECK_TIME\" REAL," + // 15: lastCheckTime
                "\"NEXT_CHECK_TIME\" REAL," + // 16: nextCheckTime
                "\"LEVEL\" INTEGER," + // 17: level
                "\"MINUTES_OF_NOTIFY_BEFORE_DEADLINE\" INTEGER," + // 18: minutesOfNotifyBeforeDeadline
                "\"SCORE\" INTEGER," + // 19: score
                "\"CURRENT_LEVEL_CHECK_TIMES\" INTEGER," + // 20: currentLevelCheckTimes
                "\"MAX_CONTINUE_CHECK_TIMES\" INTEGER," + // 21: maxContinueCheckTimes
                "\"CURRENT_CONTINUE_CHECK_TIMES\" INTEGER," + // 22: currentContinueCheckTimes
                "\"UNCHECKED_SECONDS\" INTEGER," + // 23: uncheckedSeconds
                "\"LAST_CHECKED_SECONDS\" INTEGER," + // 24: lastCheckedSeconds
                "\"TOTAL_SECONDS\" INTEGER," + // 25: totalSeconds
                "\"USER_CLOUD_ID\" INTEGER," + // 26: userCloudId
                "\"TWEET_COUNT\" INTEGER," + // 27: tweetCount
                "\"FAILURE_COUNT\" INTEGER," + // 28: failureCount
                "\"TAG_IDS\" TEXT," + // 29: tagIds
                "\"TWEET_TIME_HISTORY\" TEXT," + // 30: tweetTimeHistory
                "\"CREATED_AT\" REAL," + // 31: createdAt
                "\"UPDATED_AT\" REAL);"); // 32: updatedAt
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_PROJECT_CLOUD_ID ON \"PROJECT\"" +
                " (\"CLOUD_ID\" ASC);");
        // The unique CLOUD_ID index just above rejects duplicates, but SQLite treats NULLs as
        // distinct there, so any number of rows may lack a cloudId. This index and the two after
        // it are non-unique and only speed up filtering and ordering on their columns.
        db.execSQL("CREATE INDEX " + constraint + "IDX_PROJECT_NEXT_CHECK_TIME ON \"PROJECT\"" +
                " (\"NEXT_CHECK_TIME\" ASC);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_PROJECT_USER_CLOUD_ID ON \"PROJECT\"" +
                " (\"USER_CLOUD_ID\" ASC);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_PROJECT_CREATED_AT ON \"PROJECT\"" +
                " (\"CREATED_AT\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQLite error; with true it is
        // silently skipped. Dropping the table also removes its indexes.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PROJECT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Project entity) {
        // Statements are reused between entities, and a null field below skips its bind entirely.
        // Clearing first resets every parameter to NULL, so a null field writes NULL instead of
        // the previous entity's value.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, which on insert lets SQLite assign the rowid.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long cloudId = entity.getCloudId();
        if (cloudId != null) {
            stmt.bindLong(2, cloudId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        // A non-null list is encoded to a string by the converter. A null list leaves the
        // FREQUENCY column NULL, and reading it back yields null rather than an empty list.
        List<Integer> frequency = entity.getFrequency();
        if (frequency != null) {
            stmt.bindString(4, frequencyConverter.convertToDatabaseValue(frequency));
        }
 
        String frequencyType = entity.getFrequencyType();
        if (frequencyType != null) {
            stmt.bindString(5, frequencyType);
        }
 
        Integer deadline = entity.getDeadline();
        if (deadline != null) {
            stmt.bindLong(6, deadline);
        }
 
        Integer progress = entity.getProgress();
        if (progress != null) {
            stmt.bindLong(7, progress);
        }
 
        Integer duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(8, duration);
        }
 
        // Example: true binds 1 and false binds 0, while a null Boolean stays NULL. On read,
        // getShort of 1 gives true and getShort of 0 gives false.
        Boolean isFinished = entity.getIsFinished();
        if (isFinished != null) {
            stmt.bindLong(9, isFinished ? 1L: 0L);
        }
 
        Boolean isPrivate = entity.getIsPrivate();
        if (isPrivate != null) {
            stmt.bindLong(10, isPrivate ? 1L: 0L);
        }
 
        Boolean isWorking = entity.getIsWorking();
        if (isWorking != null) {
            stmt.bindLong(11, isWorking ? 1L: 0L);
        }
 
        Boolean isBao = entity.getIsBao();
        if (isBao != null) {
            stmt.bindLong(12, isBao ? 1L: 0L);
        }
 
        Boolean isBaoEver = entity.getIsBaoEver();
        if (isBaoEver != null) {
            stmt.bindLong(13, isBaoEver ? 1L: 0L);
        }
 
        Boolean isTimerEnabled = entity.getIsTimerEnabled();
        if (isTimerEnabled != null) {
            stmt.bindLong(14, isTimerEnabled ? 1L: 0L);
        }
 
        // Timestamps are bound as doubles and keep any fractional part when stored in the REAL
        // column.
        Double lastWorkingStartTime = entity.getLastWorkingStartTime();
        if (lastWorkingStartTime != null) {
            stmt.bindDouble(15, lastWorkingStartTime);
        }
 
        Double lastCheckTime = entity.getLastCheckTime();
        if (lastCheckTime != null) {
            stmt.bindDouble(16, lastCheckTime);
        }
 
        Double nextCheckTime = entity.getNextCheckTime();
        if (nextCheckTime != null) {
            stmt.bindDouble(17, nextCheckTime);
        }
 
        Integer level = entity.getLevel();
        if (level != null) {
            stmt.bindLong(18, level);
        }
 
        Integer minutesOfNotifyBeforeDeadline = entity.getMinutesOfNotifyBeforeDeadline();
        if (minutesOfNotifyBeforeDeadline != null) {
            stmt.bindLong(19, minutesOfNotifyBeforeDeadline);
        }
 
        Long score = entity.getScore();
        if (score != null) {
            stmt.bindLong(20, score);
        }
 
        Integer currentLevelCheckTimes = entity.getCurrentLevelCheckTimes();
        if (currentLevelCheckTimes != null) {
            stmt.bindLong(21, currentLevelCheckTimes);
        }
 
        Integer maxContinueCheckTimes = entity.getMaxContinueCheckTimes();
        if (maxContinueCheckTimes != null) {
            stmt.bindLong(22, maxContinueCheckTimes);
        }
 
        Integer currentContinueCheckTimes = entity.getCurrentContinueCheckTimes();
        if (currentContinueCheckTimes != null) {
            stmt.bindLong(23, currentContinueCheckTimes);
        }
 
        Integer uncheckedSeconds = entity.getUncheckedSeconds();
        if (uncheckedSeconds != null) {
            stmt.bindLong(24, uncheckedSeconds);
        }
 
        Integer lastCheckedSeconds = entity.getLastCheckedSeconds();
        if (lastCheckedSeconds != null) {
            stmt.bindLong(25, lastCheckedSeconds);
        }
 
        // Each bind index is the Properties ordinal plus one. Example: TotalSeconds has ordinal 25
        // and binds at 26, and UpdatedAt at the end has ordinal 32 and binds at 33.
        Long totalSeconds = entity.getTotalSeconds();
        if (totalSeconds != null) {
            stmt.bindLong(26, totalSeconds);
        }
 
        Long userCloudId = entity.getUserCloudId();
        if (userCloudId != null) {
            stmt.bindLong(27, userCloudId);
        }
 
        Long tweetCount = entity.getTweetCount();
        if (tweetCount != null) {
            stmt.bindLong(28, tweetCount);
        }
 
        Long failureCount = entity.getFailureCount();
        if (failureCount != null) {
            stmt.bindLong(29, failureCount);
        }
 
        String tagIds = entity.getTagIds();
        if (tagIds != null) {
            stmt.bindString(30, tagIds);
        }
 
        String tweetTimeHistory = entity.getTweetTimeHistory();
        if (tweetTimeHistory != null) {
            stmt.bindString(31, tweetTimeHistory);
        }
 
        Double createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindDouble(32, createdAt);
        }
 
        Double updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindDouble(33, updatedAt);
        }
    }

    /**
     * Same mapping as the DatabaseStatement overload, but for Android's SQLiteStatement. Any
     * change to a column's index, type or conversion must be made identically in both overloads,
     * or rows written by one path will read back differently.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Project entity) {
        // Cleared for the same reason as in the other overload: skipped null fields must become
        // NULL, not stale values from a previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long cloudId = entity.getCloudId();
        if (cloudId != null) {
            stmt.bindLong(2, cloudId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        // Uses the same converter instance as the other overload, so both write paths produce
        // identical FREQUENCY text for the same list.
        List<Integer> frequency = entity.getFrequency();
        if (frequency != null) {
            stmt.bindString(4, frequencyConverter.convertToDatabaseValue(frequency));
        }
 
        String frequencyType = entity.getFrequencyType();
        if (frequencyType != null) {
            stmt.bindString(5, frequencyType);
        }
 
        Integer deadline = entity.getDeadline();
        if (deadline != null) {
            stmt.bindLong(6, deadline);
        }
 
        Integer progress = entity.getProgress();
        if (progress != null) {
            stmt.bindLong(7, progress);
        }
 
        Integer duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(8, duration);
        }
 
        Boolean isFinished = entity.getIsFinished();
        if (isFinished != null) {
            stmt.bindLong(9, isFinished ? 1L: 0L);
        }
 
        Boolean isPrivate = entity.getIsPrivate();
        if (isPrivate != null) {
            stmt.bindLong(10, isPrivate ? 1L: 0L);
        }
 
        Boolean isWorking = entity.getIsWorking();
        if (isWorking != null) {
            stmt.bindLong(11, isWorking ? 1L: 0L);
        }
 
        Boolean isBao = entity.getIsBao();
        if (isBao != null) {
            stmt.bindLong(12, isBao ? 1L: 0L);
        }
 
        Boolean isBaoEver = entity.getIsBaoEver();
        if (isBaoEver != null) {
            stmt.bindLong(13, isBaoEver ? 1L: 0L);
        }
 
        Boolean isTimerEnabled = entity.getIsTimerEnabled();
        if (isTimerEnabled != null) {
            stmt.bindLong(14, isTimerEnabled ? 1L: 0L);
        }
 
        Double lastWorkingStartTime = entity.getLastWorkingStartTime();
        if (lastWorkingStartTime != null) {
            stmt.bindDouble(15, lastWorkingStartTime);
        }
 
        Double lastCheckTime = entity.getLastCheckTime();
        if (lastCheckTime != null) {
            stmt.bindDouble(16, lastCheckTime);
        }
 
        Double nextCheckTime = entity.getNextCheckTime();
        if (nextCheckTime != null) {
            stmt.bindDouble(17, nextCheckTime);
        }
 
        Integer level = entity.getLevel();
        if (level != null) {
            stmt.bindLong(18, level);
        }
 
        Integer minutesOfNotifyBeforeDeadline = entity.getMinutesOfNotifyBeforeDeadline();
        if (minutesOfNotifyBeforeDeadline != null) {
            stmt.bindLong(19, minutesOfNotifyBeforeDeadline);
        }
 
        Long score = entity.getScore();
        if (score != null) {
            stmt.bindLong(20, score);
        }
 
        Integer currentLevelCheckTimes = entity.getCurrentLevelCheckTimes();
        if (currentLevelCheckTimes != null) {
            stmt.bindLong(21, currentLevelCheckTimes);
        }
 
        Integer maxContinueCheckTimes = entity.getMaxContinueCheckTimes();
        if (maxContinueCheckTimes != null) {
            stmt.bindLong(22, maxContinueCheckTimes);
        }
 
        Integer currentContinueCheckTimes = entity.getCurrentContinueCheckTimes();
        if (currentContinueCheckTimes != null) {
            stmt.bindLong(23, currentContinueCheckTimes);
        }
 
        Integer uncheckedSeconds = entity.getUncheckedSeconds();
        if (uncheckedSeconds != null) {
            stmt.bindLong(24, uncheckedSeconds);
        }
 
        Integer lastCheckedSeconds = entity.getLastCheckedSeconds();
        if (lastCheckedSeconds != null) {
            stmt.bindLong(25, lastCheckedSeconds);
        }
 
        Long totalSeconds = entity.getTotalSeconds();
        if (totalSeconds != null) {
            stmt.bindLong(26, totalSeconds);
        }
 
        Long userCloudId = entity.getUserCloudId();
        if (userCloudId != null) {
            stmt.bindLong(27, userCloudId);
        }
 
        Long tweetCount = entity.getTweetCount();
        if (tweetCount != null) {
            stmt.bindLong(28, tweetCount);
        }
 
        Long failureCount = entity.getFailureCount();
        if (failureCount != null) {
            stmt.bindLong(29, failureCount);
        }
 
        String tagIds = entity.getTagIds();
        if (tagIds != null) {
            stmt.bindString(30, tagIds);
        }
 
        String tweetTimeHistory = entity.getTweetTimeHistory();
        if (tweetTimeHistory != null) {
            stmt.bindString(31, tweetTimeHistory);
        }
 
        Double createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindDouble(32, createdAt);
        }
 
        Double updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindDouble(33, updatedAt);
        }
    }

    /**
     * The offset lets the Project columns start partway through a row, for example after other
     * columns in a joined query. The key is the first of them, the _id column.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id yields a null key instead of 0, which getLong would otherwise return.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Builds a new Project through its 33-argument constructor, whose parameter order must follow
     * the column order. Each NULL column becomes a null field rather than a zero or false default.
     */
    @Override
    public Project readEntity(Cursor cursor, int offset) {
        // Example: with offset 0, a row whose IS_FINISHED column (position 8) holds 1 gives
        // isFinished true, and one holding 0 gives false. A row with FREQUENCY NULL gives a null
        // frequency without calling the converter.
        Project entity = new Project( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // cloudId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : frequencyConverter.convertToEntityProperty(cursor.getString(offset + 3)), // frequency
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // frequencyType
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // deadline
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // progress
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // duration
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // isFinished
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // isPrivate
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // isWorking
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isBao
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // isBaoEver
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // isTimerEnabled
            cursor.isNull(offset + 14) ? null : cursor.getDouble(offset + 14), // lastWorkingStartTime
            cursor.isNull(offset + 15) ? null : cursor.getDouble(offset + 15), // lastCheckTime
            cursor.isNull(offset + 16) ? null : cursor.getDouble(offset + 16), // nextCheckTime
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // level
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // minutesOfNotifyBeforeDeadline
            cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19), // score
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // currentLevelCheckTimes
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // maxContinueCheckTimes
            cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22), // currentContinueCheckTimes
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // uncheckedSeconds
            cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24), // lastCheckedSeconds
            cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25), // totalSeconds
            cursor.isNull(offset + 26) ? null : cursor.getLong(offset + 26), // userCloudId
            cursor.isNull(offset + 27) ? null : cursor.getLong(offset + 27), // tweetCount
            cursor.isNull(offset + 28) ? null : cursor.getLong(offset + 28), // failureCount
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // tagIds
            cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // tweetTimeHistory
            cursor.isNull(offset + 31) ? null : cursor.getDouble(offset + 31), // createdAt
            cursor.isNull(offset + 32) ? null : cursor.getDouble(offset + 32) // updatedAt
        );
        // The returned entity is not yet associated with this DAO; that is left to the base class
        // that called this method.
        return entity;
    }
     
    /**
     * Refreshes an existing instance in place through its setters instead of allocating a new one.
     * Every field is overwritten, including being set to null when its column is NULL, so no
     * earlier value survives.
     */
    @Override
    public void readEntity(Cursor cursor, Project entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCloudId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // Decodes the FREQUENCY text with the same converter used when binding, so a list survives
        // a write-then-read round trip.
        entity.setFrequency(cursor.isNull(offset + 3) ? null : frequencyConverter.convertToEntityProperty(cursor.getString(offset + 3)));
        entity.setFrequencyType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDeadline(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setProgress(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDuration(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        // Booleans use the same non-zero test as in the constructor path, so both read paths agree
        // on what counts as true.
        entity.setIsFinished(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setIsPrivate(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setIsWorking(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setIsBao(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setIsBaoEver(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setIsTimerEnabled(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setLastWorkingStartTime(cursor.isNull(offset + 14) ? null : cursor.getDouble(offset + 14));
        entity.setLastCheckTime(cursor.isNull(offset + 15) ? null : cursor.getDouble(offset + 15));
        entity.setNextCheckTime(cursor.isNull(offset + 16) ? null : cursor.getDouble(offset + 16));
        entity.setLevel(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setMinutesOfNotifyBeforeDeadline(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setScore(cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19));
        entity.setCurrentLevelCheckTimes(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setMaxContinueCheckTimes(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setCurrentContinueCheckTimes(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
        entity.setUncheckedSeconds(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setLastCheckedSeconds(cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24));
        entity.setTotalSeconds(cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25));
        entity.setUserCloudId(cursor.isNull(offset + 26) ? null : cursor.getLong(offset + 26));
        entity.setTweetCount(cursor.isNull(offset + 27) ? null : cursor.getLong(offset + 27));
        entity.setFailureCount(cursor.isNull(offset + 28) ? null : cursor.getLong(offset + 28));
        entity.setTagIds(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setTweetTimeHistory(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        entity.setCreatedAt(cursor.isNull(offset + 31) ? null : cursor.getDouble(offset + 31));
        entity.setUpdatedAt(cursor.isNull(offset + 32) ? null : cursor.getDouble(offset + 32));
     }
    
    /**
     * Called with the rowid SQLite reports for the new row. Since _id aliases the rowid, storing
     * it as the entity's id makes the object match its row, so later updates and deletes can find
     * it by key.
     */
    @Override
    protected final Long updateKeyAfterInsert(Project entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Returns null for a null entity as well as for an entity whose id has not been set.
     */
    @Override
    public Long getKey(Project entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * True once the entity has an id, either from updateKeyAfterInsert or from a row read with a
     * non-null _id. Unlike getKey it reads from the entity without a null check, so callers must
     * pass a non-null entity.
     */
    @Override    
    public boolean hasKey(Project entity) {
        return entity.getId() != null;
    }

    /**
     * Project exposes a setter for every column, which the key write-back and the in-place
     * readEntity depend on. This method returns true to report the entity to the base class as
     * mutable.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
