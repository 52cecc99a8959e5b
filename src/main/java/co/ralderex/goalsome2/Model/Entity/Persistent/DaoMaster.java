package co.ralderex.goalsome2.Model.Entity.Persistent;

import android.content.Context;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 * Every Dao of this package is listed three times, in createAllTables, dropAllTables and the
 * constructor; a Dao missing from one of them has no table or no session entry.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        ProjectDao.createTable(db, ifNotExists);
        ProjectDraftDao.createTable(db, ifNotExists);
        TeamMessageDao.createTable(db, ifNotExists);
        ChatMessageDao.createTable(db, ifNotExists);
        ConversationDao.createTable(db, ifNotExists);
        GSNotificationDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        ProjectDao.dropTable(db, ifExists);
        ProjectDraftDao.dropTable(db, ifExists);
        TeamMessageDao.dropTable(db, ifExists);
        ChatMessageDao.dropTable(db, ifExists);
        ConversationDao.dropTable(db, ifExists);
        GSNotificationDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ProjectDao.class);
        registerDaoClass(ProjectDraftDao.class);
        registerDaoClass(TeamMessageDao.class);
        registerDaoClass(ChatMessageDao.class);
        registerDaoClass(ConversationDao.class);
        registerDaoClass(GSNotificationDao.class);
    }

    /**
     * Entities read in one session are cached by key, so two queries for the same row give the
     * same object.
     */
    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates every table when the database file is new.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
