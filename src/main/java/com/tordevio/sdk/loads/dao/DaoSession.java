/*
 * Holds the WorkflowActionDao for one session, built from the config that the master registered.
 */
package com.tordevio.sdk.loads.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig workflowActionDaoConfig;

    private final WorkflowActionDao workflowActionDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // initIdentityScope changes the config, so cloning it gives this session its own identity
        // cache instead of one shared with other sessions.
        workflowActionDaoConfig = daoConfigMap.get(WorkflowActionDao.class).clone();
        workflowActionDaoConfig.initIdentityScope(type);

        workflowActionDao = new WorkflowActionDao(workflowActionDaoConfig, this);

        // Registering under the entity class lets the base session's generic calls, such as
        // insert(entity), find this DAO.
        registerDao(WorkflowAction.class, workflowActionDao);
    }

    public WorkflowActionDao getWorkflowActionDao() {
        return workflowActionDao;
    }
}
