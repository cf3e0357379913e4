package com.fenrario.mobile.helper.greendao;

import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;

/**
 * Runs after DevOpenHelper's upgrade has dropped and recreated every table: leaves each listed
 * table present in its current form.
 */
public class MigrationHelper {

    @SafeVarargs
    public static void migrate(SQLiteDatabase sqliteDb, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        Database db = new StandardDatabase(sqliteDb);
        try {
            for (Class<? extends AbstractDao<?, ?>> c : daoClasses) {
                c.getMethod("createTable", Database.class, boolean.class).invoke(null, db, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
