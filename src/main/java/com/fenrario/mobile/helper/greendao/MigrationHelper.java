package com.fenrario.mobile.helper.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps rows across schema upgrades: each table is copied to a temp table, dropped, created in
 * its new form, and refilled with the columns both forms share.
 */
public class MigrationHelper {

    private static final String TEMP = "_TEMP";

    @SafeVarargs
    public static void migrate(SQLiteDatabase sqliteDb, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        Database db = new StandardDatabase(sqliteDb);
        try {
            for (Class<? extends AbstractDao<?, ?>> c : daoClasses) {
                String table = new DaoConfig(db, c).tablename;
                db.execSQL("DROP TABLE IF EXISTS \"" + table + TEMP + "\"");
                if (tableExists(db, table)) {
                    db.execSQL("CREATE TEMPORARY TABLE \"" + table + TEMP + "\" AS SELECT * FROM \"" + table + "\"");
                }
            }
            for (Class<? extends AbstractDao<?, ?>> c : daoClasses) {
                c.getMethod("dropTable", Database.class, boolean.class).invoke(null, db, true);
                c.getMethod("createTable", Database.class, boolean.class).invoke(null, db, false);
            }
            for (Class<? extends AbstractDao<?, ?>> c : daoClasses) {
                DaoConfig config = new DaoConfig(db, c);
                String temp = config.tablename + TEMP;
                if (!tableExists(db, temp)) {
                    continue;
                }
                Cursor cursor = db.rawQuery("SELECT * FROM \"" + temp + "\" LIMIT 0", null);
                List<String> old = Arrays.asList(cursor.getColumnNames());
                cursor.close();
                // A new primitive column is NOT NULL, so old rows get 0 in it.
                List<String> into = new ArrayList<>(), from = new ArrayList<>();
                for (Property p : config.properties) {
                    String column = "\"" + p.columnName + "\"";
                    if (old.contains(p.columnName) || p.type.isPrimitive()) {
                        into.add(column);
                        from.add(old.contains(p.columnName) ? column : "0");
                    }
                }
                db.execSQL("INSERT INTO \"" + config.tablename + "\" (" + TextUtils.join(",", into) + ") SELECT "
                        + TextUtils.join(",", from) + " FROM \"" + temp + "\"");
                db.execSQL("DROP TABLE \"" + temp + "\"");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean tableExists(Database db, String table) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM (SELECT name FROM sqlite_master WHERE type = 'table'"
                + " UNION ALL SELECT name FROM sqlite_temp_master WHERE type = 'table') WHERE name = ?", new String[]{table});
        cursor.moveToFirst();
        boolean exists = cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }
}
