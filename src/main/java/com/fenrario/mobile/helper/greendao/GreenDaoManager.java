/*
 * Keeps one process-wide cache of greenDAO objects keyed by database file name, so each file is
 * opened once and its open helper, DaoMaster and DaoSession are reused. getDaoSession builds the
 * chain of helper, writable database, master and session on first use of a name. The three DAO
 * getters each bind one entity type to its own file and turn any failure into null.
 * closeDbConnection closes every open helper and empties the caches, after which the next call
 * reopens the files from scratch.
 */
package com.fenrario.mobile.helper.greendao;

import com.common.dev.base.AppContext;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.greendao.query.QueryBuilder;

public class GreenDaoManager {

    public static final String USER_DB = "user.db";
    public static final String SEARCH_RECORD_DB =  "search.db";
    public static final String VOD_RECORD_DB =  "record.db";

    /**
     * Created lazily by getInstance under a class lock; the null check is repeated inside the lock
     * so two threads racing past the first check build only one instance.
     */
    private static GreenDaoManager mInstance;
    private Map<String, DaoMaster.DevOpenHelper> mapOpenHelper = new HashMap<>();
    private Map<String, DaoMaster> mapDaoMaster = new HashMap<>();
    private Map<String, DaoSession> mapDaoSession = new HashMap<>();

    private GreenDaoManager(){}

     public static GreenDaoManager getInstance(){
         if(mInstance == null){
             synchronized (GreenDaoManager.class){
                 if(mInstance == null){
                     mInstance = new GreenDaoManager();
                     // Turns on SQL and bound-value logging for every query builder in the
                     // process, once, when the instance is first made.
                     setDebug();
                 }
             }
         }
         return mInstance;
     }


    /**
     * 打开查询log
     */
    public static void setDebug() {
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
    }


    public DaoSession getDaoSession(String dbName){

        DaoSession session = null;
        // Lookup falls through the caches from most to least complete: a stored session, then a
        // stored master, then a stored open helper, and only then a new DbOpenHelper for the name.
        if(mapDaoSession.containsKey(dbName)){
            session =  mapDaoSession.get(dbName);
        }else{
            if(mapDaoMaster.containsKey(dbName)){
                session =  mapDaoMaster.get(dbName).newSession();
            }else{

                if(mapOpenHelper.containsKey(dbName)){
                    DaoMaster.DevOpenHelper dbOpenHelper =mapOpenHelper.get(dbName);
                    DaoMaster daoMaster = new DaoMaster(dbOpenHelper.getWritableDatabase());
                    mapDaoMaster.put(dbName, daoMaster);
                    session = daoMaster.newSession();
                    mapDaoSession.put(dbName, session);
                }else {
                    // getWritableDatabase below creates the file or runs the upgrade if needed,
                    // and DbOpenHelper's upgrade migrates the tables so their rows stay.
                    DaoMaster.DevOpenHelper dbOpenHelper = new DbOpenHelper(AppContext.getContext(), dbName);
                    mapOpenHelper.put(dbName, dbOpenHelper);
                    DaoMaster daoMaster = new DaoMaster(dbOpenHelper.getWritableDatabase());
                    mapDaoMaster.put(dbName, daoMaster);
                    session = daoMaster.newSession();
                    mapDaoSession.put(dbName, session);
                }

            }
        }
        return session;
    }

    public UserDao getUserDao(){
         UserDao userDao = null;
         try{
             // Returns null rather than throwing when the database cannot be opened, so callers
             // must check the result.
             userDao = getDaoSession(USER_DB).getUserDao();
         } catch (Exception e) {
             e.printStackTrace();
         }
        return userDao;
    }

    /** 寻址记录数据库操作 */
    public SearchRecordDao getSearchRecordDao(){
        SearchRecordDao searchRecordDao = null;
        try{
            searchRecordDao = getDaoSession(SEARCH_RECORD_DB).getSearchRecordDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return searchRecordDao;
    }

    /** 点播记录数据库操作 */
    public VodRecordDao getVodRecordDao(){
        VodRecordDao vodRecordDao = null;
        try{
            vodRecordDao = getDaoSession(VOD_RECORD_DB).getVodRecordDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vodRecordDao;
    }

    /**
     * 清空所有会话缓存
     */
    private void closeDaoSession() {
        try{
            if(mapDaoSession != null && !mapDaoSession.isEmpty()){
                for(String key : mapDaoSession.keySet()){
                    DaoSession daoSession = mapDaoSession.get(key);
                    daoSession.clear();
                }
                mapDaoSession.clear();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void closeHelper(){
        try{
            if(mapOpenHelper != null && !mapOpenHelper.isEmpty()){
                for(String key : mapOpenHelper.keySet()){
                    DaoMaster.DevOpenHelper dbOpenHelper = mapOpenHelper.get(key);
                    dbOpenHelper.close();
                }
                mapOpenHelper.clear();
                mapDaoMaster.clear();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * 关闭所有数据库的连接
     */
    public void closeDbConnection() {
        // Helpers are closed first, then each session's identity cache is emptied and the session
        // map cleared, so the next getDaoSession starts over.
        closeHelper();
        closeDaoSession();
    }
}
