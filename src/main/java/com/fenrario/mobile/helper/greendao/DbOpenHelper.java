package com.fenrario.mobile.helper.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DbOpenHelper extends DaoMaster.DevOpenHelper {


    public DbOpenHelper(Context context, String name) {
        super(context, name);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Parent upgrade runs first, then MigrationHelper over these three tables; list any new
        // entity DAO here too.
        super.onUpgrade(db, oldVersion, newVersion);
        MigrationHelper.migrate(db, UserDao.class, SearchRecordDao.class, VodRecordDao.class);
    }
}
