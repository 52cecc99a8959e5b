/*
 * Maps GSNotification objects to rows of the GSNOTIFICATION table for greenDAO. Writes go through
 * bindValues, which puts each non-null field into its parameter, turns the Boolean into 1 or 0 and
 * turns each object field into JSON text through its converter. Reads go through readEntity, which
 * undoes this column by column from a cursor offset. Properties, createTable, both bindValues
 * overloads and readEntity all share one column order and must change together. After an insert,
 * the new row id is written back into the entity.
 */
package co.ralderex.goalsome2.Model.Entity.Persistent;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import co.ralderex.goalsome2.Model.Entity.Temporary.Comment;
import co.ralderex.goalsome2.Model.Entity.Temporary.DiscussAgreement;
import co.ralderex.goalsome2.Model.Entity.Temporary.TeamApply;
import co.ralderex.goalsome2.Model.Entity.Temporary.TweetAgreement;
import co.ralderex.goalsome2.Model.Entity.Temporary.User;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

// 通知
/**
 * DAO for table "GSNOTIFICATION".
 */
public class GSNotificationDao extends AbstractDao<GSNotification, Long> {

    /**
     * Table name shared by createTable and dropTable; renaming it here alone leaves existing rows
     * in the old table.
     */
    public static final String TABLENAME = "GSNOTIFICATION";

    /**
     * Properties of entity GSNotification.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 12 must match the column order in createTable, the bind positions
         * (ordinal plus 1) and the cursor offsets in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * CloudId, MyCloudId and CreatedAt back the three indexes made in createTable. The
         * object-valued properties are declared as String because their columns hold JSON text, so
         * a query condition on them compares text, not fields.
         */
        public final static Property CloudId = new Property(1, Long.class, "cloudId", false, "CLOUD_ID");
        public final static Property Category = new Property(2, String.class, "category", false, "CATEGORY");
        /**
         * IsRead is a Boolean in Java but an INTEGER column holding 0 or 1.
         */
        public final static Property IsRead = new Property(3, Boolean.class, "isRead", false, "IS_READ");
        public final static Property CreatedAt = new Property(4, Double.class, "createdAt", false, "CREATED_AT");
        public final static Property MyCloudId = new Property(5, Long.class, "myCloudId", false, "MY_CLOUD_ID");
        public final static Property TeamCloudId = new Property(6, Long.class, "teamCloudId", false, "TEAM_CLOUD_ID");
        public final static Property Sender = new Property(7, String.class, "sender", false, "SENDER");
        public final static Property ChatMessage = new Property(8, String.class, "chatMessage", false, "CHAT_MESSAGE");
        public final static Property TweetAgreement = new Property(9, String.class, "tweetAgreement", false, "TWEET_AGREEMENT");
        public final static Property DiscussAgreement = new Property(10, String.class, "discussAgreement", false, "DISCUSS_AGREEMENT");
        public final static Property Comment = new Property(11, String.class, "comment", false, "COMMENT");
        public final static Property TeamApply = new Property(12, String.class, "teamApply", false, "TEAM_APPLY");
    }

    /**
     * Objects are stored as JSON text columns, so changing their fields changes what old rows
     * parse into.
     */
    private final UserConverter senderConverter = new UserConverter();
    private final ChatMessageConverter chatMessageConverter = new ChatMessageConverter();
    /**
     * One converter per object column. The same instance serves both bindValues overloads and both
     * readEntity methods.
     */
    private final TweeetAgreementConverter tweetAgreementConverter = new TweeetAgreementConverter();
    private final DiscussAgreementConverter discussAgreementConverter = new DiscussAgreementConverter();
    private final CommentConverter commentConverter = new CommentConverter();
    private final TeamApplyConverter teamApplyConverter = new TeamApplyConverter();

    public GSNotificationDao(DaoConfig config) {
        super(config);
    }
    
    public GSNotificationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true both the table and its indexes are skipped when present, so
        // repeated calls do not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column types follow the Java types: Long and Boolean become INTEGER, Double becomes
        // REAL, and JSON-converted objects become TEXT.
        db.execSQL("CREATE TABLE " + constraint + "\"GSNOTIFICATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CLOUD_ID\" INTEGER," + // 1: cloudId
                "\"CATEGORY\" TEXT," + // 2: category
                "\"IS_READ\" INTEGER," + // 3: isRead
                "\"CREATED_AT\" REAL," + // 4: createdAt
                "\"MY_CLOUD_ID\" INTEGER," + // 5: myCloudId
                "\"TEAM_CLOUD_ID\" INTEGER," + // 6: teamCloudId
                "\"SENDER\" TEXT," + // 7: sender
                "\"CHAT_MESSAGE\" TEXT," + // 8: chatMessage
                "\"TWEET_AGREEMENT\" TEXT," + // 9: tweetAgreement
                "\"DISCUSS_AGREEMENT\" TEXT," + // 10: discussAgreement
                "\"COMMENT\" TEXT," + // 11: comment
                "\"TEAM_APPLY\" TEXT);"); // 12: teamApply
        // Add Indexes
        // The unique index lets one cloud id be stored once; SQLite allows any number of NULLs.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_GSNOTIFICATION_CLOUD_ID ON \"GSNOTIFICATION\"" +
                " (\"CLOUD_ID\" ASC);");
        // These two indexes are not unique, so many rows may share a MY_CLOUD_ID or CREATED_AT;
        // they only speed up filtering and sorting on those columns.
        db.execSQL("CREATE INDEX " + constraint + "IDX_GSNOTIFICATION_MY_CLOUD_ID ON \"GSNOTIFICATION\"" +
                " (\"MY_CLOUD_ID\" ASC);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_GSNOTIFICATION_CREATED_AT ON \"GSNOTIFICATION\"" +
                " (\"CREATED_AT\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // SQLite drops the table's three indexes along with it. With ifExists false, a missing
        // table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GSNOTIFICATION\"";
        db.execSQL(sql);
    }

    /**
     * Serves both insert and update statements. A field left null here is written as NULL, which
     * overwrites any stored value on update.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, GSNotification entity) {
        // Bindings are cleared first so a null field binds as SQL NULL instead of keeping the
        // previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 unbound, so SQLite assigns a new row id on insert.
            stmt.bindLong(1, id);
        }
 
        Long cloudId = entity.getCloudId();
        if (cloudId != null) {
            // An insert whose cloudId already exists in another row breaks the unique index and
            // fails; insertOrReplace removes that row and writes this one instead.
            stmt.bindLong(2, cloudId);
        }
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(3, category);
        }
 
        Boolean isRead = entity.getIsRead();
        if (isRead != null) {
            // Example: true binds 1 and false binds 0; readEntity turns any non-zero value back
            // into true.
            stmt.bindLong(4, isRead ? 1L: 0L);
        }
 
        Double createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindDouble(5, createdAt);
        }
 
        Long myCloudId = entity.getMyCloudId();
        if (myCloudId != null) {
            stmt.bindLong(6, myCloudId);
        }
 
        Long teamCloudId = entity.getTeamCloudId();
        if (teamCloudId != null) {
            // teamCloudId is stored even though the teamMessage itself is not.
            stmt.bindLong(7, teamCloudId);
        }
 
        User sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(8, senderConverter.convertToDatabaseValue(sender));
        }
 
        ChatMessage chatMessage = entity.getChatMessage();
        if (chatMessage != null) {
            // Every object field is serialized on every bind, so saving a notification rewrites
            // all its JSON columns even when only isRead changed.
            stmt.bindString(9, chatMessageConverter.convertToDatabaseValue(chatMessage));
        }
 
        TweetAgreement tweetAgreement = entity.getTweetAgreement();
        if (tweetAgreement != null) {
            stmt.bindString(10, tweetAgreementConverter.convertToDatabaseValue(tweetAgreement));
        }
 
        DiscussAgreement discussAgreement = entity.getDiscussAgreement();
        if (discussAgreement != null) {
            stmt.bindString(11, discussAgreementConverter.convertToDatabaseValue(discussAgreement));
        }
 
        Comment comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(12, commentConverter.convertToDatabaseValue(comment));
        }
 
        TeamApply teamApply = entity.getTeamApply();
        if (teamApply != null) {
            // TeamApply is the last parameter, 13. No teamMessage is bound because the table has
            // no column for it.
            stmt.bindString(13, teamApplyConverter.convertToDatabaseValue(teamApply));
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GSNotification entity) {
        // Same binding as the DatabaseStatement overload; both must be changed together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long cloudId = entity.getCloudId();
        if (cloudId != null) {
            stmt.bindLong(2, cloudId);
        }
 
        String category = entity.getCategory();
        if (category != null) {
            // Category is stored as plain text; any string is accepted, and nothing here checks it
            // against the known categories.
            stmt.bindString(3, category);
        }
 
        Boolean isRead = entity.getIsRead();
        if (isRead != null) {
            // Same 1 or 0 mapping as the other overload, matching the getShort != 0 read.
            stmt.bindLong(4, isRead ? 1L: 0L);
        }
 
        Double createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindDouble(5, createdAt);
        }
 
        Long myCloudId = entity.getMyCloudId();
        if (myCloudId != null) {
            stmt.bindLong(6, myCloudId);
        }
 
        Long teamCloudId = entity.getTeamCloudId();
        if (teamCloudId != null) {
            stmt.bindLong(7, teamCloudId);
        }
 
        User sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(8, senderConverter.convertToDatabaseValue(sender));
        }
 
        ChatMessage chatMessage = entity.getChatMessage();
        if (chatMessage != null) {
            stmt.bindString(9, chatMessageConverter.convertToDatabaseValue(chatMessage));
        }
 
        TweetAgreement tweetAgreement = entity.getTweetAgreement();
        if (tweetAgreement != null) {
            stmt.bindString(10, tweetAgreementConverter.convertToDatabaseValue(tweetAgreement));
        }
 
        DiscussAgreement discussAgreement = entity.getDiscussAgreement();
        if (discussAgreement != null) {
            stmt.bindString(11, discussAgreementConverter.convertToDatabaseValue(discussAgreement));
        }
 
        Comment comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(12, commentConverter.convertToDatabaseValue(comment));
        }
 
        TeamApply teamApply = entity.getTeamApply();
        if (teamApply != null) {
            stmt.bindString(13, teamApplyConverter.convertToDatabaseValue(teamApply));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at the offset, so the base class can look the key up in the
        // identity scope before any JSON column is parsed.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * The offset is where this table's columns start in the cursor. With offset 0, id is column 0
     * and teamApply is column 12; with offset 5, as when another table's columns come first, they
     * are 5 and 17.
     */
    @Override
    public GSNotification readEntity(Cursor cursor, int offset) {
        // Constructor argument order must follow the column ordinals.
        GSNotification entity = new GSNotification( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // cloudId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // category
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // isRead
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // createdAt
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // myCloudId
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // teamCloudId
            cursor.isNull(offset + 7) ? null : senderConverter.convertToEntityProperty(cursor.getString(offset + 7)), // sender
            cursor.isNull(offset + 8) ? null : chatMessageConverter.convertToEntityProperty(cursor.getString(offset + 8)), // chatMessage
            cursor.isNull(offset + 9) ? null : tweetAgreementConverter.convertToEntityProperty(cursor.getString(offset + 9)), // tweetAgreement
            cursor.isNull(offset + 10) ? null : discussAgreementConverter.convertToEntityProperty(cursor.getString(offset + 10)), // discussAgreement
            cursor.isNull(offset + 11) ? null : commentConverter.convertToEntityProperty(cursor.getString(offset + 11)), // comment
            cursor.isNull(offset + 12) ? null : teamApplyConverter.convertToEntityProperty(cursor.getString(offset + 12)) // teamApply
        );
        // The returned object is always new; attaching it to the identity scope is left to the
        // base class.
        return entity;
    }
     
    /**
     * Fills an existing object in place, as refresh does. Every column is written, so a NULL
     * column clears its field, while teamMessage has no column and keeps its value.
     */
    @Override
    public void readEntity(Cursor cursor, GSNotification entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCloudId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setCategory(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // Example: a stored 0 gives false, 1 gives true, and NULL gives null.
        entity.setIsRead(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setCreatedAt(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setMyCloudId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setTeamCloudId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setSender(cursor.isNull(offset + 7) ? null : senderConverter.convertToEntityProperty(cursor.getString(offset + 7)));
        entity.setChatMessage(cursor.isNull(offset + 8) ? null : chatMessageConverter.convertToEntityProperty(cursor.getString(offset + 8)));
        entity.setTweetAgreement(cursor.isNull(offset + 9) ? null : tweetAgreementConverter.convertToEntityProperty(cursor.getString(offset + 9)));
        entity.setDiscussAgreement(cursor.isNull(offset + 10) ? null : discussAgreementConverter.convertToEntityProperty(cursor.getString(offset + 10)));
        entity.setComment(cursor.isNull(offset + 11) ? null : commentConverter.convertToEntityProperty(cursor.getString(offset + 11)));
        // The last column is at offset plus 12. A new column must be appended here, in the
        // constructor call above and in both bindValues overloads.
        entity.setTeamApply(cursor.isNull(offset + 12) ? null : teamApplyConverter.convertToEntityProperty(cursor.getString(offset + 12)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(GSNotification entity, long rowId) {
        // The row id from SQLite becomes the entity id, so a transient entity gains its key after
        // insert.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GSNotification entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GSNotification entity) {
        // Expects a non-null entity. A null id means no key has been set yet, as for a new
        // GSNotification before its insert.
        return entity.getId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class set the generated key on the entity after insert,
        // which updateKeyAfterInsert carries out.
        return true;
    }
    
}
