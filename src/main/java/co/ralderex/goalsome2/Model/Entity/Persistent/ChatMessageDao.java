/*
 * Maps ChatMessage objects to rows of the CHAT_MESSAGE SQLite table for greenDAO. Properties fixes
 * each field's ordinal and column name. createTable lays the columns out in that order, bindValues
 * writes a field into statement slot ordinal plus 1, and readEntity reads it from cursor column
 * offset plus ordinal, so these four places must list the columns in the same order. The sender
 * and receiver User objects become JSON text through two UserConverter instances. SQLite assigns
 * _id on insert, and updateKeyAfterInsert copies it back into the entity.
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

// 私信
/**
 * DAO for table "CHAT_MESSAGE".
 */
public class ChatMessageDao extends AbstractDao<ChatMessage, Long> {

    /**
     * Must equal the quoted table name in the createTable and dropTable SQL.
     */
    public static final String TABLENAME = "CHAT_MESSAGE";

    /**
     * Properties of entity ChatMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 9 must match the column order in createTable, the bind positions
         * (ordinal plus 1) and the cursor offsets in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * A unique index is built on this column in createTable, so one cloud id can be held by at
         * most one row.
         */
        public final static Property CloudId = new Property(1, Long.class, "cloudId", false, "CLOUD_ID");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property PhotoUrl = new Property(3, String.class, "photoUrl", false, "PHOTO_URL");
        /**
         * Declared String.class because the User is stored as JSON text in a TEXT column, not as
         * the entity's own User type.
         */
        public final static Property Sender = new Property(4, String.class, "sender", false, "SENDER");
        public final static Property Receiver = new Property(5, String.class, "receiver", false, "RECEIVER");
        /**
         * Indexed without uniqueness in createTable, since many messages can share one receiver.
         */
        public final static Property ReceiverId = new Property(6, Long.class, "receiverId", false, "RECEIVER_ID");
        public final static Property ConversationId = new Property(7, Long.class, "conversationId", false, "CONVERSATION_ID");
        public final static Property MyCloudId = new Property(8, Long.class, "myCloudId", false, "MY_CLOUD_ID");
        /**
         * A REAL column read back as a Double, so a fractional timestamp keeps its fraction.
         */
        public final static Property CreatedAt = new Property(9, Double.class, "createdAt", false, "CREATED_AT");
    }

    /**
     * Objects are stored as JSON text columns, so changing their fields changes what old rows
     * parse into.
     */
    private final UserConverter senderConverter = new UserConverter();
    private final UserConverter receiverConverter = new UserConverter();

    public ChatMessageDao(DaoConfig config) {
        super(config);
    }
    
    public ChatMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true both the table and its indexes are skipped when present, so
        // repeated calls do not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" INTEGER PRIMARY KEY makes _id an alias of SQLite's rowid, so an insert that leaves
        // slot 1 unbound gets a fresh key.
        db.execSQL("CREATE TABLE " + constraint + "\"CHAT_MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CLOUD_ID\" INTEGER," + // 1: cloudId
                "\"CONTENT\" TEXT," + // 2: content
                "\"PHOTO_URL\" TEXT," + // 3: photoUrl
                "\"SENDER\" TEXT," + // 4: sender
                "\"RECEIVER\" TEXT," + // 5: receiver
                "\"RECEIVER_ID\" INTEGER," + // 6: receiverId
                "\"CONVERSATION_ID\" INTEGER," + // 7: conversationId
                "\"MY_CLOUD_ID\" INTEGER," + // 8: myCloudId
                "\"CREATED_AT\" REAL);"); // 9: createdAt
        // Add Indexes
        // The unique index lets one cloud id be stored once; SQLite allows any number of NULLs.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_CHAT_MESSAGE_CLOUD_ID ON \"CHAT_MESSAGE\"" +
                " (\"CLOUD_ID\" ASC);");
        // Speeds up the queries that filter messages by RECEIVER_ID.
        db.execSQL("CREATE INDEX " + constraint + "IDX_CHAT_MESSAGE_RECEIVER_ID ON \"CHAT_MESSAGE\"" +
                " (\"RECEIVER_ID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAT_MESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ChatMessage entity) {
        // The statement is reused across entities, and a null field skips its bind; without
        // clearing, that slot would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 NULL, so SQLite picks the new row's key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long cloudId = entity.getCloudId();
        if (cloudId != null) {
            stmt.bindLong(2, cloudId);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }
 
        String photoUrl = entity.getPhotoUrl();
        if (photoUrl != null) {
            stmt.bindString(4, photoUrl);
        }
 
        User sender = entity.getSender();
        if (sender != null) {
            // The null check above means the converter is only ever given a real User here.
            stmt.bindString(5, senderConverter.convertToDatabaseValue(sender));
        }
 
        User receiver = entity.getReceiver();
        if (receiver != null) {
            stmt.bindString(6, receiverConverter.convertToDatabaseValue(receiver));
        }
 
        Long receiverId = entity.getReceiverId();
        if (receiverId != null) {
            stmt.bindLong(7, receiverId);
        }
 
        Long conversationId = entity.getConversationId();
        if (conversationId != null) {
            stmt.bindLong(8, conversationId);
        }
 
        Long myCloudId = entity.getMyCloudId();
        if (myCloudId != null) {
            stmt.bindLong(9, myCloudId);
        }
 
        Double createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            // Slot 10 is the last one, matching the ten columns created in createTable.
            stmt.bindDouble(10, createdAt);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ChatMessage entity) {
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
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }
 
        String photoUrl = entity.getPhotoUrl();
        if (photoUrl != null) {
            stmt.bindString(4, photoUrl);
        }
 
        User sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(5, senderConverter.convertToDatabaseValue(sender));
        }
 
        User receiver = entity.getReceiver();
        if (receiver != null) {
            stmt.bindString(6, receiverConverter.convertToDatabaseValue(receiver));
        }
 
        Long receiverId = entity.getReceiverId();
        if (receiverId != null) {
            stmt.bindLong(7, receiverId);
        }
 
        Long conversationId = entity.getConversationId();
        if (conversationId != null) {
            stmt.bindLong(8, conversationId);
        }
 
        Long myCloudId = entity.getMyCloudId();
        if (myCloudId != null) {
            stmt.bindLong(9, myCloudId);
        }
 
        Double createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindDouble(10, createdAt);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets the key be read when this entity's columns start partway into a wider cursor
        // row; column offset plus 0 is _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ChatMessage readEntity(Cursor cursor, int offset) {
        // Constructor argument order must follow the column ordinals.
        ChatMessage entity = new ChatMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // cloudId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // content
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // photoUrl
            cursor.isNull(offset + 4) ? null : senderConverter.convertToEntityProperty(cursor.getString(offset + 4)), // sender
            cursor.isNull(offset + 5) ? null : receiverConverter.convertToEntityProperty(cursor.getString(offset + 5)), // receiver
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // receiverId
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // conversationId
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // myCloudId
            cursor.isNull(offset + 9) ? null : cursor.getDouble(offset + 9) // createdAt
        );
        return entity;
    }
     
    /**
     * Fills an existing object in place rather than building a new one. Every field is set, so a
     * NULL column clears the matching field instead of keeping its old value.
     */
    @Override
    public void readEntity(Cursor cursor, ChatMessage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCloudId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPhotoUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSender(cursor.isNull(offset + 4) ? null : senderConverter.convertToEntityProperty(cursor.getString(offset + 4)));
        entity.setReceiver(cursor.isNull(offset + 5) ? null : receiverConverter.convertToEntityProperty(cursor.getString(offset + 5)));
        entity.setReceiverId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setConversationId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setMyCloudId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setCreatedAt(cursor.isNull(offset + 9) ? null : cursor.getDouble(offset + 9));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(ChatMessage entity, long rowId) {
        // For an INTEGER PRIMARY KEY table the rowid is the _id, so after this the entity holds
        // its own key and later updates or deletes can find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ChatMessage entity) {
        // A null entity gives a null key here; hasKey below does not check for null and would
        // throw on one.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ChatMessage entity) {
        // An entity whose id is still null counts as not yet inserted.
        return entity.getId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true allows update and refresh calls on ChatMessage rows.
        return true;
    }
    
}
