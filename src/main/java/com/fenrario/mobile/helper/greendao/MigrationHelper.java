/*
 * Rebuilds greenDAO tables in their current schema while keeping their rows. Each DAO class is
 * handled in turn. An existing table is renamed to NAME_TEMP, and the DAO's static createTable
 * builds the new one. Columns present in both versions are copied across before the temp table is
 * dropped.
 */
package com.fenrario.mobile.helper.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Schema upgrade that keeps the rows: each listed table is renamed, created in its current form,
 * and given back the columns the old one had.
 */
public class MigrationHelper {

    @SafeVarargs
    public static void migrate(SQLiteDatabase sqliteDb, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        // Wraps the raw SQLiteDatabase in greenDAO's Database interface, which DaoConfig and
        // createTable expect.
        Database db = new StandardDatabase(sqliteDb);
        try {
            for (Class<? extends AbstractDao<?, ?>> c : daoClasses) {
                DaoConfig config = new DaoConfig(db, c);
                // Names are double-quoted so that reserved words or unusual table names stay valid
                // SQL.
                String table = "\"" + config.tablename + "\"";
                String temp = "\"" + config.tablename + "_TEMP\"";
                // An empty list means the table does not exist yet; it is then only created, with
                // nothing renamed or copied.
                List<String> oldColumns = columns(db, config.tablename);
                if (!oldColumns.isEmpty()) {
                    db.execSQL("ALTER TABLE " + table + " RENAME TO " + temp);
                }
                // Reflection calls the generated static createTable(Database, boolean). Passing
                // true means "if not exists", which is harmless because the old table has been
                // renamed away.
                c.getMethod("createTable", Database.class, boolean.class).invoke(null, db, true);
                if (!oldColumns.isEmpty()) {
                    // Only columns in both schemas are copied, in the new order. Example: old
                    // (A,B,C), new (A,C,D) gives INSERT (A,C) SELECT A,C; D gets its default and B
                    // is dropped.
                    List<String> kept = new ArrayList<>();
                    for (String column : config.allColumns) {
                        if (oldColumns.contains(column)) {
                            kept.add("\"" + column + "\"");
                        }
                    }
                    String list = TextUtils.join(",", kept);
                    db.execSQL("INSERT INTO " + table + " (" + list + ") SELECT " + list + " FROM " + temp);
                    db.execSQL("DROP TABLE " + temp);
                }
            }
        } catch (Exception e) {
            // Any failure ends the loop and is only printed, so the DAO classes after it are not
            // migrated.
            e.printStackTrace();
        }
    }

    /** The table's column names, none when it does not exist */
    private static List<String> columns(Database db, String tableName) {
        List<String> columns = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + tableName + "\")", null);
        while (cursor.moveToNext()) {
            columns.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        return columns;
    }
}
