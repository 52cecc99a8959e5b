/*
 * Builds this session's set of Daos. For each of the six entity types it takes the config that
 * DaoMaster registered, copies it, sets up that copy's identity scope with the given type, wraps
 * it in the entity's Dao and registers the Dao under the entity class. The order matters: each Dao
 * is built only on an already-scoped config. All Daos share the database passed in, and callers
 * reach them through the getters.
 */
package co.ralderex.goalsome2.Model.Entity.Persistent;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds one Dao per entity, all sharing one database and one identity scope type.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Configs owned by this session. They carry the table and column metadata and, after
     * initIdentityScope, an entity cache that no other session uses.
     */
    private final DaoConfig projectDaoConfig;
    private final DaoConfig projectDraftDaoConfig;
    private final DaoConfig teamMessageDaoConfig;
    private final DaoConfig chatMessageDaoConfig;
    private final DaoConfig conversationDaoConfig;
    private final DaoConfig gSNotificationDaoConfig;

    private final ProjectDao projectDao;
    private final ProjectDraftDao projectDraftDao;
    private final TeamMessageDao teamMessageDao;
    private final ChatMessageDao chatMessageDao;
    private final ConversationDao conversationDao;
    private final GSNotificationDao gSNotificationDao;

    /**
     * Each config is cloned so this session gets its own identity scope.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // If a class is missing from daoConfigMap, get returns null and this line throws, so every
        // Dao here must also be registered by DaoMaster. With IdentityScopeType.Session, which
        // DaoMaster.newSession() passes, loading the same key twice gives one object; with None,
        // nothing is cached.
        projectDaoConfig = daoConfigMap.get(ProjectDao.class).clone();
        projectDaoConfig.initIdentityScope(type);

        projectDraftDaoConfig = daoConfigMap.get(ProjectDraftDao.class).clone();
        projectDraftDaoConfig.initIdentityScope(type);

        teamMessageDaoConfig = daoConfigMap.get(TeamMessageDao.class).clone();
        teamMessageDaoConfig.initIdentityScope(type);

        chatMessageDaoConfig = daoConfigMap.get(ChatMessageDao.class).clone();
        chatMessageDaoConfig.initIdentityScope(type);

        conversationDaoConfig = daoConfigMap.get(ConversationDao.class).clone();
        conversationDaoConfig.initIdentityScope(type);

        gSNotificationDaoConfig = daoConfigMap.get(GSNotificationDao.class).clone();
        gSNotificationDaoConfig.initIdentityScope(type);

        // Daos are created only after all configs are scoped. Each gets its own config plus this
        // session.
        projectDao = new ProjectDao(projectDaoConfig, this);
        projectDraftDao = new ProjectDraftDao(projectDraftDaoConfig, this);
        teamMessageDao = new TeamMessageDao(teamMessageDaoConfig, this);
        chatMessageDao = new ChatMessageDao(chatMessageDaoConfig, this);
        conversationDao = new ConversationDao(conversationDaoConfig, this);
        gSNotificationDao = new GSNotificationDao(gSNotificationDaoConfig, this);

        // Maps each entity class to its Dao, so the session's generic calls such as insert(entity)
        // or load(Class, key) find the right table from the object's class.
        registerDao(Project.class, projectDao);
        registerDao(ProjectDraft.class, projectDraftDao);
        registerDao(TeamMessage.class, teamMessageDao);
        registerDao(ChatMessage.class, chatMessageDao);
        registerDao(Conversation.class, conversationDao);
        registerDao(GSNotification.class, gSNotificationDao);
    }

    /**
     * Each getter returns the same Dao instance on every call for the life of this session.
     */
    public ProjectDao getProjectDao() {
        return projectDao;
    }

    public ProjectDraftDao getProjectDraftDao() {
        return projectDraftDao;
    }

    public TeamMessageDao getTeamMessageDao() {
        return teamMessageDao;
    }

    public ChatMessageDao getChatMessageDao() {
        return chatMessageDao;
    }

    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    public GSNotificationDao getGSNotificationDao() {
        return gSNotificationDao;
    }

}
