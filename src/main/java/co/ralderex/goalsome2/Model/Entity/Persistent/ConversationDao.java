package co.ralderex.goalsome2.Model.Entity.Persistent;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import co.ralderex.goalsome2.Model.Entity.Temporary.User;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

// 私信会话
/**
 * DAO for table "CONVERSATION".
 */
public class ConversationDao extends AbstractDao<Conversation, Long> {

    /**
     * Table name shared by createTable and dropTable; renaming it here alone leaves existing rows
     * in the old table.
     */
    public static final String TABLENAME = "CONVERSATION";

    /**
     * Properties of entity Conversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 4 must match the column order in createTable, the bind positions
         * (ordinal plus 1) and the cursor offsets in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CloudId = new Property(1, Long.class, "cloudId", false, "CLOUD_ID");
        public final static Property MyCloudId = new Property(2, Long.class, "myCloudId", false, "MY_CLOUD_ID");
        public final static Property TheOtherUser = new Property(3, String.class, "theOtherUser", false, "THE_OTHER_USER");
        public final static Property LastMessage = new Property(4, String.class, "lastMessage", false, "LAST_MESSAGE");
    }

    /**
     * Objects are stored as JSON text columns, so changing their fields changes what old rows
     * parse into.
     */
    private final UserConverter theOtherUserConverter = new UserConverter();
    private final ChatMessageConverter lastMessageConverter = new ChatMessageConverter();

    public ConversationDao(DaoConfig config) {
        super(config);
    }
    
    public ConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true both the table and its indexes are skipped when present, so
        // repeated calls do not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONVERSATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CLOUD_ID\" INTEGER," + // 1: cloudId
                "\"MY_CLOUD_ID\" INTEGER," + // 2: myCloudId
                "\"THE_OTHER_USER\" TEXT," + // 3: theOtherUser
                "\"LAST_MESSAGE\" TEXT);"); // 4: lastMessage
        // Add Indexes
        // The unique index lets one cloud id be stored once; SQLite allows any number of NULLs.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_CONVERSATION_CLOUD_ID ON \"CONVERSATION\"" +
                " (\"CLOUD_ID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONVERSATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Conversation entity) {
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
            stmt.bindLong(2, cloudId);
        }
 
        Long myCloudId = entity.getMyCloudId();
        if (myCloudId != null) {
            stmt.bindLong(3, myCloudId);
        }
 
        User theOtherUser = entity.getTheOtherUser();
        if (theOtherUser != null) {
            stmt.bindString(4, theOtherUserConverter.convertToDatabaseValue(theOtherUser));
        }
 
        ChatMessage lastMessage = entity.getLastMessage();
        if (lastMessage != null) {
            stmt.bindString(5, lastMessageConverter.convertToDatabaseValue(lastMessage));
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Conversation entity) {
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
 
        Long myCloudId = entity.getMyCloudId();
        if (myCloudId != null) {
            stmt.bindLong(3, myCloudId);
        }
 
        User theOtherUser = entity.getTheOtherUser();
        if (theOtherUser != null) {
            stmt.bindString(4, theOtherUserConverter.convertToDatabaseValue(theOtherUser));
        }
 
        ChatMessage lastMessage = entity.getLastMessage();
        if (lastMessage != null) {
            stmt.bindString(5, lastMessageConverter.convertToDatabaseValue(lastMessage));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Conversation readEntity(Cursor cursor, int offset) {
        // Constructor argument order must follow the column ordinals.
        Conversation entity = new Conversation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // cloudId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // myCloudId
            cursor.isNull(offset + 3) ? null : theOtherUserConverter.convertToEntityProperty(cursor.getString(offset + 3)), // theOtherUser
            cursor.isNull(offset + 4) ? null : lastMessageConverter.convertToEntityProperty(cursor.getString(offset + 4)) // lastMessage
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Conversation entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCloudId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setMyCloudId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTheOtherUser(cursor.isNull(offset + 3) ? null : theOtherUserConverter.convertToEntityProperty(cursor.getString(offset + 3)));
        entity.setLastMessage(cursor.isNull(offset + 4) ? null : lastMessageConverter.convertToEntityProperty(cursor.getString(offset + 4)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Conversation entity, long rowId) {
        // The row id from SQLite becomes the entity id, so a transient entity gains its key after
        // insert.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Conversation entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Conversation entity) {
        return entity.getId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
