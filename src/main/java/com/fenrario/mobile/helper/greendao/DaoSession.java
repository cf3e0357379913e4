/*
 * Builds the per-database greenDAO session: the constructor copies the shared config of each of
 * the three DAOs, gives each copy its own identity scope of the requested type, builds the DAOs on
 * those copies and registers each under its entity class so generic session calls can find it.
 * clear() empties those scopes so later loads read rows from the database again, and the getters
 * hand out the DAOs built once in the constructor.
 */
package com.fenrario.mobile.helper.greendao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig searchRecordDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig vodRecordDaoConfig;

    private final SearchRecordDao searchRecordDao;
    private final UserDao userDao;
    private final VodRecordDao vodRecordDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity cache apart from any other session built from the
        // same config map.
        searchRecordDaoConfig = daoConfigMap.get(SearchRecordDao.class).clone();
        searchRecordDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        vodRecordDaoConfig = daoConfigMap.get(VodRecordDao.class).clone();
        vodRecordDaoConfig.initIdentityScope(type);

        searchRecordDao = new SearchRecordDao(searchRecordDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        vodRecordDao = new VodRecordDao(vodRecordDaoConfig, this);

        registerDao(SearchRecord.class, searchRecordDao);
        registerDao(User.class, userDao);
        registerDao(VodRecord.class, vodRecordDao);
    }

    public void clear() {
        searchRecordDaoConfig.clearIdentityScope();
        userDaoConfig.clearIdentityScope();
        vodRecordDaoConfig.clearIdentityScope();
    }

    public SearchRecordDao getSearchRecordDao() {
        return searchRecordDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public VodRecordDao getVodRecordDao() {
        return vodRecordDao;
    }

}
