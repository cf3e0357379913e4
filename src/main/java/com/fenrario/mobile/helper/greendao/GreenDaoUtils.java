/*
 * Static helpers over two greenDAO tables: search history entries, which the insert path keeps to
 * one row per content, and playback records keyed by uuid and type. Each insert first trims the
 * matching list, then stamps the current time and either overwrites the row that already matches
 * or adds a new one, so repeated entries move to the top of the newest-first listings instead of
 * duplicating. DAOs are fetched through GreenDaoManager on each call, and database errors are
 * caught and reported only through logs and null or false results.
 */
package com.fenrario.mobile.helper.greendao;

import android.text.TextUtils;

import com.common.dev.util.Logger;
import com.fenrario.mobile.helper.home.model.VodRecordItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * 数据库操作类
 */
public class GreenDaoUtils {

    private static final String TAG="GreenDaoUtils";

    /**
     * History cap per list, shared by search records and by each playback type.
     */
    private static final int MAX_COUNT = 30;
    private static final int TYPE_SEARCH = 3;

    private static SearchRecordDao getSearchRecordDao(){
        return GreenDaoManager.getInstance().getSearchRecordDao();
    }

    //-------------------------- 寻址记录数据表 常规操作 start ---------------------

    //删除记录最老数据
    private static void deleteExceedData(int type) {
        // Trimming removes one row per call: lists are ordered newest first, so index MAX_COUNT -
        // 1 is the 30th newest. With exactly 30 rows that is the oldest, leaving 29 before the
        // caller adds one; with 32 rows only the 30th goes and the two older ones stay.
        List<String> uuids = new ArrayList<>();
        if (type == TYPE_SEARCH) {
            List<SearchRecord> list = getAllSearchRecordList();
            if (list != null && list.size() >= MAX_COUNT) {
                List<SearchRecord> oldList = new ArrayList<>();
                oldList.add(list.get(MAX_COUNT - 1));
                deleteMultiSearchRecord(oldList);
            }
        } else if (type == 2 || type == 1) {
            List<VodRecord> list = getAllVodRecordByType(type);
            if (list != null && list.size() >= MAX_COUNT) {
                uuids.add(list.get(MAX_COUNT - 1).uuid);
                deleteMultiVodRecord(uuids.toArray(), type);
            }
        }
    }


    public static void deleteMultiSearchRecord(List<SearchRecord> records) {
        boolean flag = false;
        try{
            if(records != null && records.size() > 0 && records != null && !records.isEmpty()){
                // Deletes the given entities by key in one transaction; a null or empty list does
                // nothing.
                getSearchRecordDao().deleteInTx(records);
                flag = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            Logger.debug(TAG, "delete search multi ="+ flag);
        }
    }


    public static void insertSearchRecord(SearchRecord sr) {
        // The cap is enforced before the content check, so trimming happens even when the record
        // is null, blank or only refreshes an existing row.
        deleteExceedData(TYPE_SEARCH);
        boolean flag = false;
        if (sr != null && !TextUtils.isEmpty(sr.getContent())) {
            try{
                // Stamping the time before the update attempt means an existing entry with the
                // same content is refreshed to now and rises to the top of getAllSearchRecordList.
                sr.setUpTime(System.currentTimeMillis());
                if(updateSearchRecord(sr) == false){
                    getSearchRecordDao().insert(sr);
                    flag = true;
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                Logger.debug(TAG, "insert flag = "+flag);
            }
        }
    }

    public static boolean updateSearchRecord(SearchRecord sr) {
        boolean flag = false;
        if (sr != null && !TextUtils.isEmpty(sr.getContent())) {
            try{
                List<SearchRecord> list = getSearchRecordDao().queryBuilder()
                        .where(SearchRecordDao.Properties.Content.eq(sr.getContent()))
                        .limit(1)
                        .list();
                if (list != null && !list.isEmpty()) {
                    // Copying the stored id into the caller's object makes update overwrite the
                    // matched row with every field of sr, not just the time.
                    sr.setId(list.get(0).getId());
                    getSearchRecordDao().update(sr);
                    flag = true;
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                Logger.debug(TAG, "find result =" + flag);
            }
        }
        return flag;
    }

    public static List<SearchRecord> getAllSearchRecordList() {
        try {
            List<SearchRecord> records = getSearchRecordDao().queryBuilder()
                    .orderDesc(SearchRecordDao.Properties.UpTime)
                    .list();
            // Callers get null, never an empty list, when there are no rows or the query fails.
            if (records != null && !records.isEmpty()) {
                return records;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void deleteAllSearchRecord() {
        try {
            getSearchRecordDao().deleteAll();
            Logger.debug(TAG, "delete all success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-------------------------- 寻址记录数据表 常规操作 end---------------------


    //-------------------------- 点播记录数据表 常规操作 start---------------------

    private static VodRecordDao getVodRecordDao() {
        return GreenDaoManager.getInstance().getVodRecordDao();
    }

    public static boolean insertVodRecord(VodRecord vodRecord) {
        deleteExceedData(vodRecord.type);
        boolean flag = false;
        if (vodRecord != null && !TextUtils.isEmpty(vodRecord.uuid)) {
            try {
                vodRecord.setUpTime(System.currentTimeMillis());
                // A row with the same uuid and type is overwritten in place, keeping its id; only
                // when none exists is a new row inserted and true returned, so the result is false
                // for refreshes as well as failures.
                if(updateVodRecord(vodRecord) == false){
                    getVodRecordDao().insert(vodRecord);
                    flag = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Logger.log("insertVodRecord = " + flag);
            }
        }
        return flag;
    }

    /**
     * 更新点播记录，已经存在的情况下，从新更新一次其数据
     *
     * @param vodRecord
     */
    private static boolean updateVodRecord(VodRecord vodRecord) {
        boolean result = false;
            if (null != vodRecord) {
                try{
                    QueryBuilder<VodRecord> queryBuilder = getVodRecordDao().queryBuilder();
                    // Both conditions are combined with AND, so the same uuid may hold separate
                    // rows under different types.
                    queryBuilder.where(VodRecordDao.Properties.Uuid.eq(vodRecord.getUuid()));
                    queryBuilder.where(VodRecordDao.Properties.Type.eq(vodRecord.getType()));
                    List<VodRecord> list = queryBuilder.limit(1).list();
                    if (list != null && !list.isEmpty()){
                        vodRecord.setId(list.get(0).getId());
                        getVodRecordDao().update(vodRecord);
                        result = true;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    Logger.debug(TAG, "updateRecord flag = "+result);
                }
            }
        return result;
    }

    public static VodRecord getVodRecord(String uuid, int type) {
        boolean flag = false;
            try {
                QueryBuilder<VodRecord> queryBuilder = getVodRecordDao().queryBuilder();
                queryBuilder.where(VodRecordDao.Properties.Uuid.eq(uuid));
                queryBuilder.where(VodRecordDao.Properties.Type.eq(type));
                // Only the first match is loaded; the finally block still logs when the method
                // returns early.
                List<VodRecord> list = queryBuilder.limit(1).list();
                if (list == null || list.isEmpty()) {
                    return null;
                }
                flag = true;
                return list.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Logger.log("getSingleVodRecord = " + flag);
            }
        return null;
    }

    public static List<VodRecord> getAllVodRecordByType(int type) {
        try {
            List<VodRecord> list = getVodRecordDao().queryBuilder()
                    .where(VodRecordDao.Properties.Type.eq(type))
                    .orderDesc(VodRecordDao.Properties.UpTime)
                    .list();
            // Null replaces an empty result here too, which deleteExceedData and getRecordList
            // both check for.
            if (list == null || list.isEmpty()) {
                return null;
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static void deleteSingleVodRecord(String uuid, int type) {
        // A single uuid takes the eq branch of deleteMultiVodRecord with a limit of one.
        deleteMultiVodRecord(new String[] { uuid }, type);
    }

    public static boolean deleteMultiVodRecord(Object uuids[], int type) {
        boolean flag = false;
        try {
            QueryBuilder<VodRecord> queryBuilder = getVodRecordDao().queryBuilder();
            // A null or empty array returns false without querying.
            if (uuids != null && uuids.length > 0) {
                // More than one uuid uses an IN clause; one uuid uses eq and caps the query at one
                // row. Either way the type filter is added, rows are loaded first and then deleted
                // in one transaction, and true means at least one row matched.
                if (uuids.length > 1) {
                    queryBuilder.where(VodRecordDao.Properties.Uuid.in(uuids));
                } else {
                    queryBuilder.where(VodRecordDao.Properties.Uuid.eq(uuids[0])).limit(1);
                }
                queryBuilder.where(VodRecordDao.Properties.Type.eq(type));
                List<VodRecord> list = queryBuilder.list();
                if (list != null && !list.isEmpty()) {
                    getVodRecordDao().deleteInTx(list);
                    flag = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Logger.debug(TAG, "deleteMultiVodRecord flag = "+ flag);
        }

        return flag;
    }

    // 获取所有书签或者点播列表
    public static ArrayList<VodRecordItem> getRecordList(int type) {
        // Returns an empty list rather than null when there are no records; items keep the
        // newest-first order of getAllVodRecordByType.
        ArrayList<VodRecordItem> items = new ArrayList<>();
        List<VodRecord> vodRecordList = getAllVodRecordByType(type);
        if (null == vodRecordList || vodRecordList.isEmpty()) {
            return items;
        }
        Logger.debug("sean", "-------------getRecordList-  start------------");
        for (VodRecord record : vodRecordList) {
            items.add(new VodRecordItem(record));

            Logger.debug("sean", "record = " + record.title + " record.uuid = " + record.uuid);
        }
        Logger.debug("sean", "-------------getRecordList-  end------------");
        return items;
    }
}
