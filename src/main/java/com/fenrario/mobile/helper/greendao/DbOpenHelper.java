package com.fenrario.mobile.helper.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DbOpenHelper extends DaoMaster.DevOpenHelper {


    public DbOpenHelper(Context context, String name) {
        super(context, name);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // MigrationHelper alone, over these three tables, so their rows stay (the parent's upgrade
        // would drop them); list any new entity DAO here too.
        MigrationHelper.migrate(db, UserDao.class, SearchRecordDao.class, VodRecordDao.class);
    }
}
