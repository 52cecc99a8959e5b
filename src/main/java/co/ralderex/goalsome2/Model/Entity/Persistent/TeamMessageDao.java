/*
 * Maps TeamMessage entities to the twelve-column TEAM_MESSAGE SQLite table through greenDAO's
 * AbstractDao, keyed by the Long id. Properties fixes each field's ordinal and column name;
 * createTable builds the columns in that same order, plus a unique index on CLOUD_ID. On write,
 * bindValues puts each field at statement position ordinal + 1. On read, readEntity takes column
 * offset + ordinal. The sender User is stored as JSON text through the shared senderConverter, and
 * isRead is stored as the integer 1 or 0. A null field is never bound, so it is stored as SQL NULL
 * and comes back as null.
 */
package co.ralderex.goalsome2.Model.Entity.Persistent;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import co.ralderex.goalsome2.Model.Entity.Temporary.User;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

// 消息
/** 
 * DAO for table "TEAM_MESSAGE".
*/
public class TeamMessageDao extends AbstractDao<TeamMessage, Long> {

    public static final String TABLENAME = "TEAM_MESSAGE";

    /**
     * Properties of entity TeamMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key (the true flag), kept in the "_id" column; the ordinals
         * must line up with the column order in createTable and the cursor offsets in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CloudId = new Property(1, Long.class, "cloudId", false, "CLOUD_ID");
        public final static Property Category = new Property(2, String.class, "category", false, "CATEGORY");
        public final static Property SubCategory = new Property(3, String.class, "subCategory", false, "SUB_CATEGORY");
        public final static Property Content = new Property(4, String.class, "content", false, "CONTENT");
        public final static Property PhotoUrl = new Property(5, String.class, "photoUrl", false, "PHOTO_URL");
        public final static Property MetaData = new Property(6, String.class, "metaData", false, "META_DATA");
        public final static Property Sender = new Property(7, String.class, "sender", false, "SENDER");
        /**
         * Held as Boolean in the entity but stored as INTEGER 1 or 0, since SQLite has no boolean
         * type.
         */
        public final static Property IsRead = new Property(8, Boolean.class, "isRead", false, "IS_READ");
        public final static Property TeamCloudId = new Property(9, Long.class, "teamCloudId", false, "TEAM_CLOUD_ID");
        public final static Property MyCloudId = new Property(10, Long.class, "myCloudId", false, "MY_CLOUD_ID");
        /**
         * Stored as REAL and read back with getDouble; the code sets no unit for it.
         */
        public final static Property CreatedAt = new Property(11, Double.class, "createdAt", false, "CREATED_AT");
    }

    /**
     * One converter instance serves every bind and read done by this DAO, for the sender column
     * only.
     */
    private final UserConverter senderConverter = new UserConverter();

    public TeamMessageDao(DaoConfig config) {
        super(config);
    }
    
    public TeamMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix is reused for the index, so one flag makes both the table and the index
        // creation tolerant of an existing object.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Property ordinals, because readEntity reads by
        // position, not by name.
        db.execSQL("CREATE TABLE " + constraint + "\"TEAM_MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CLOUD_ID\" INTEGER," + // 1: cloudId
                "\"CATEGORY\" TEXT," + // 2: category
                "\"SUB_CATEGORY\" TEXT," + // 3: subCategory
                "\"CONTENT\" TEXT," + // 4: content
                "\"PHOTO_URL\" TEXT," + // 5: photoUrl
                "\"META_DATA\" TEXT," + // 6: metaData
                "\"SENDER\" TEXT," + // 7: sender
                "\"IS_READ\" INTEGER," + // 8: isRead
                "\"TEAM_CLOUD_ID\" INTEGER," + // 9: teamCloudId
                "\"MY_CLOUD_ID\" INTEGER," + // 10: myCloudId
                "\"CREATED_AT\" REAL);"); // 11: createdAt
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_TEAM_MESSAGE_CLOUD_ID ON \"TEAM_MESSAGE\"" +
                " (\"CLOUD_ID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist raises an SQL error; SQLite
        // drops the table's index along with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TEAM_MESSAGE\"";
        db.execSQL(sql);
    }

    /**
     * Binds through greenDAO's Database wrapper; the SQLiteStatement overload below must stay
     * identical in positions and conversions.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, TeamMessage entity) {
        // Clearing first resets every parameter to NULL, so fields skipped by the null checks
        // below do not keep a value from the entity bound before.
        stmt.clearBindings();
 
        // Bind positions are one-based, so id at ordinal 0 goes to position 1 and createdAt at
        // ordinal 11 goes to position 12.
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
            stmt.bindString(3, category);
        }
 
        String subCategory = entity.getSubCategory();
        if (subCategory != null) {
            stmt.bindString(4, subCategory);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
 
        String photoUrl = entity.getPhotoUrl();
        if (photoUrl != null) {
            stmt.bindString(6, photoUrl);
        }
 
        String metaData = entity.getMetaData();
        if (metaData != null) {
            stmt.bindString(7, metaData);
        }
 
        // The User is turned into JSON text before binding, matching the TEXT type of SENDER.
        User sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(8, senderConverter.convertToDatabaseValue(sender));
        }
 
        Boolean isRead = entity.getIsRead();
        if (isRead != null) {
            // For example, true binds 1 and false binds 0; a null isRead is left as NULL.
            stmt.bindLong(9, isRead ? 1L: 0L);
        }
 
        Long teamCloudId = entity.getTeamCloudId();
        if (teamCloudId != null) {
            stmt.bindLong(10, teamCloudId);
        }
 
        Long myCloudId = entity.getMyCloudId();
        if (myCloudId != null) {
            stmt.bindLong(11, myCloudId);
        }
 
        Double createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindDouble(12, createdAt);
        }
    }

    /**
     * Same bindings as the overload above, for a raw Android SQLiteStatement.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TeamMessage entity) {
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
            stmt.bindString(3, category);
        }
 
        String subCategory = entity.getSubCategory();
        if (subCategory != null) {
            stmt.bindString(4, subCategory);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
 
        String photoUrl = entity.getPhotoUrl();
        if (photoUrl != null) {
            stmt.bindString(6, photoUrl);
        }
 
        String metaData = entity.getMetaData();
        if (metaData != null) {
            stmt.bindString(7, metaData);
        }
 
        User sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(8, senderConverter.convertToDatabaseValue(sender));
        }
 
        Boolean isRead = entity.getIsRead();
        if (isRead != null) {
            stmt.bindLong(9, isRead ? 1L: 0L);
        }
 
        Long teamCloudId = entity.getTeamCloudId();
        if (teamCloudId != null) {
            stmt.bindLong(10, teamCloudId);
        }
 
        Long myCloudId = entity.getMyCloudId();
        if (myCloudId != null) {
            stmt.bindLong(11, myCloudId);
        }
 
        Double createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindDouble(12, createdAt);
        }
    }

    /**
     * Reads only the first column of this entity's block; a NULL id gives null.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * The offset is the cursor column where this entity's columns begin, so the same code also
     * works when they are not at column 0. For example, with offset 3, content comes from column 7
     * and createdAt from column 14.
     */
    @Override
    public TeamMessage readEntity(Cursor cursor, int offset) {
        TeamMessage entity = new TeamMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // cloudId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // category
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // subCategory
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // content
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // photoUrl
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // metaData
            cursor.isNull(offset + 7) ? null : senderConverter.convertToEntityProperty(cursor.getString(offset + 7)), // sender
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // isRead
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // teamCloudId
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // myCloudId
            cursor.isNull(offset + 11) ? null : cursor.getDouble(offset + 11) // createdAt
        );
        return entity;
    }
     
    /**
     * Fills an existing entity in place, in the same column order as the constructor-based
     * readEntity; each column that is NULL sets its field to null.
     */
    @Override
    public void readEntity(Cursor cursor, TeamMessage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCloudId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setCategory(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSubCategory(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setContent(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPhotoUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMetaData(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSender(cursor.isNull(offset + 7) ? null : senderConverter.convertToEntityProperty(cursor.getString(offset + 7)));
        entity.setIsRead(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setTeamCloudId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setMyCloudId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setCreatedAt(cursor.isNull(offset + 11) ? null : cursor.getDouble(offset + 11));
     }
    
    /**
     * Because "_id" is an INTEGER PRIMARY KEY, it is SQLite's rowid, so the new row id is the
     * entity's key and is written back to the entity.
     */
    @Override
    protected final Long updateKeyAfterInsert(TeamMessage entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Unlike hasKey, a null entity here gives a null key instead of failing.
     */
    @Override
    public Long getKey(TeamMessage entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Dereferences the entity, so it needs a non-null argument; an entity with a null id counts as
     * having no key yet.
     */
    @Override
    public boolean hasKey(TeamMessage entity) {
        return entity.getId() != null;
    }

    /**
     * Lets the base class write values such as the key back into existing entity objects.
     */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
