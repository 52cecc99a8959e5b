/*
 * Maps ProjectDraft objects to rows of the PROJECT_DRAFT table for greenDAO, using four columns
 * for the key, the media list, the text content and a project cloud id. A MediaPathListConverter
 * turns the media list into one TEXT value on write and back into a list on read. The bind and
 * read methods follow the Properties ordinals for column order. After an insert, greenDAO calls
 * updateKeyAfterInsert so the entity receives its row id.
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

// DAO for table "PROJECT_DRAFT".
public class ProjectDraftDao extends AbstractDao<ProjectDraft, Long> {

    public static final String TABLENAME = "PROJECT_DRAFT";

    /**
     * One converter instance serves both directions, so the format written matches the format
     * read.
     */
    private final MediaPathListConverter mediasConverter = new MediaPathListConverter();

    /**
     * Properties of entity ProjectDraft.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals are column positions: the bind methods use ordinal plus one and the read
         * methods use offset plus ordinal, so adding or reordering a column means changing all
         * three places.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Medias = new Property(1, String.class, "medias", false, "MEDIAS");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property ProjectCloudId = new Property(3, Long.class, "projectCloudId", false, "PROJECT_CLOUD_ID");
    }

    public ProjectDraftDao(DaoConfig config) {
        super(config);
    }
    
    public ProjectDraftDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PROJECT_DRAFT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"MEDIAS\" TEXT," + // 1: medias
                "\"CONTENT\" TEXT," + // 2: content
                "\"PROJECT_CLOUD_ID\" INTEGER);"); // 3: projectCloudId

        // A second draft with the same non-null project cloud id fails to insert, while SQLite
        // lets several rows share NULL under a unique index.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_PROJECT_DRAFT_PROJECT_CLOUD_ID ON \"PROJECT_DRAFT\"" +
                " (\"PROJECT_CLOUD_ID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PROJECT_DRAFT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ProjectDraft entity) {
        // Clearing first makes a reused statement leave a null field as SQL NULL rather than a
        // value kept from the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // When id is null this slot stays NULL, and SQLite picks the next row id for the
            // INTEGER PRIMARY KEY on insert.
            stmt.bindLong(1, id);
        }
 
        List<String> medias = entity.getMedias();
        if (medias != null) {
            stmt.bindString(2, mediasConverter.convertToDatabaseValue(medias));
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }
 
        Long projectCloudId = entity.getProjectCloudId();
        if (projectCloudId != null) {
            stmt.bindLong(4, projectCloudId);
        }
    }

    /**
     * Binds exactly as the DatabaseStatement overload does, so a change to one must be made to the
     * other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ProjectDraft entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        List<String> medias = entity.getMedias();
        if (medias != null) {
            stmt.bindString(2, mediasConverter.convertToDatabaseValue(medias));
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }

        Long projectCloudId = entity.getProjectCloudId();
        if (projectCloudId != null) {
            stmt.bindLong(4, projectCloudId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public ProjectDraft readEntity(Cursor cursor, int offset) {
        // offset lets these columns start later in the cursor row. Each isNull check keeps a NULL
        // column as null instead of the 0 or empty value the cursor getters would return.
        ProjectDraft entity = new ProjectDraft( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : mediasConverter.convertToEntityProperty(cursor.getString(offset + 1)), // medias
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // content
                cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // projectCloudId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ProjectDraft entity, int offset) {
        // Fills an existing entity in place, with the same column order and null handling as the
        // version that constructs a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMedias(cursor.isNull(offset + 1) ? null : mediasConverter.convertToEntityProperty(cursor.getString(offset + 1)));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setProjectCloudId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(ProjectDraft entity, long rowId) {
        // Because _id is an INTEGER PRIMARY KEY, the SQLite row id is the key itself, and writing
        // it back lets later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ProjectDraft entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(ProjectDraft entity) {
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
