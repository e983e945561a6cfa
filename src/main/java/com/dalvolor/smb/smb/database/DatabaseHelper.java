/*
 * Wraps one SQLite database file and one table that share the name given to the constructor, and
 * builds SQL text from parallel arrays of column names and values. createTable, insertRow and
 * updateRows first check that both arrays have the same length; when they differ, they show a
 * Toast and run no SQL. updateRows and deleteRows also refuse a null or empty condition. Values
 * are bound through "?" placeholders, while column names, the table name and conditions are pasted
 * into the statement text. Query methods hand back a raw Cursor that the caller must close.
 */
package com.dalvolor.smb.smb.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class DatabaseHelper {

    public static final String tag = DatabaseHelper.class.getName();

    private Context context;

    private String tableName;
    private SQLiteDatabase database;

    public DatabaseHelper(Context con, String table) {
        context = con;
        tableName = table;
        // The table name is also used as the database file name, so each helper instance opens its
        // own file.
        database = con.openOrCreateDatabase(tableName, Context.MODE_PRIVATE, null);
    }

    public void createTable(String[] selectField, String[] type) {
        String fieldName = "";
        // Fields {"ID","PC_NAME"} with types {"INTEGER ...","TEXT"} give "CREATE TABLE IF NOT
        // EXISTS SMBSHARE(ID INTEGER ...,PC_NAME TEXT);". Because of IF NOT EXISTS, a second
        // construction does not fail, but an existing table keeps its old columns.
        if (selectField.length == type.length) {
            for (int i = 0; i < selectField.length; i++) {
                if (i != selectField.length - 1) {
                    fieldName += String.format("%s %s,", selectField[i], type[i]);
                } else {
                    fieldName += String.format("%s %s", selectField[i], type[i]);
                }
            }

            String queryCreate = String.format("%s %s(%s);", "CREATE TABLE IF NOT EXISTS", tableName, fieldName);
            Log.e(tag, "Query of sql: " + queryCreate);

            database.execSQL(queryCreate);

        } else {
            Toast.makeText(context, String.format("Table %s: setOnCreatedTable, error of input (selectField.length != type.length)", tableName), Toast.LENGTH_LONG).show();
        }
    }

    public void insertRow(String[] selectField, String[] mangValue) {
        String listValue = "";
        String fieldName = "";
        // Two fields A and B give "INSERT INTO T( A,  B ) VALUES (  ? ,  ?  );", with one
        // placeholder per value. The values are bound in array order.
        if (selectField.length == mangValue.length) {
            for (int i = 0; i < selectField.length; i++) {
                if (i != selectField.length - 1) {
                    fieldName += String.format(" %s, ", selectField[i]);
                    listValue += " ? , ";
                } else {
                    fieldName += String.format(" %s ", selectField[i]);
                    listValue += " ? ";
                }
            }

            String queryInsert = String.format("INSERT INTO %s(%s) VALUES ( %s );", tableName, fieldName, listValue);
            database.execSQL(queryInsert, toBindArgs(mangValue));
            Log.d(tag, "Insert database success");

        } else {
            Toast.makeText(context, String.format("Table %s: insertTable, error of input (selectField.length != mangValue.length)", tableName), Toast.LENGTH_LONG).show();
        }
    }

    // Values are bound as text; a null value is stored as the text "null".
    private static Object[] toBindArgs(String[] values) {
        Object[] args = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * A null field array selects every column through "*".
     */
    public Cursor queryFields(String[] field, String where) {

        if (field == null) {
            return selectRows(new String[]{"*"}, where);
        } else {
            return selectRows(field, where);
        }
    }

    public Cursor queryWhere(String where) {
        return queryFields(null, where);
    }

    /**
     * The fields are joined by commas, with or without a condition; {"*"} is every column.
     */
    private Cursor selectRows(String[] selectField, String where) {
        Cursor cursor;

        // With a condition, the fields are joined in the loop; without one, TextUtils.join builds
        // the same comma list. The condition is inserted verbatim, so it must already be valid
        // SQL, e.g. "ID = '3'" gives " SELECT * FROM SMBSHARE WHERE ID = '3' ".
        if ((where != null && !where.equals(""))) {
            String fiedName = "";
            for (int i = 0; i < selectField.length; i++) {
                if (i != selectField.length - 1) {
                    fiedName += String.format("%s,", selectField[i]);
                    Log.e(tag, "selectField1" + fiedName);
                } else {
                    fiedName += String.format("%s ", selectField[i]);
                }
            }
            String sql = String.format(" SELECT %s FROM %s WHERE %s ", fiedName, tableName, where);
            Log.e(tag, "setGetTable" + sql);
            cursor = database.rawQuery(sql, null);
        } else {
            String sql = String.format(" SELECT %s FROM %s", TextUtils.join(",", selectField), tableName);
            Log.e(tag, "setGetTable" + sql);
            cursor = database.rawQuery(sql, null);
        }

        return cursor;
    }

    /**
     * Returns false and runs nothing when the condition is null or empty, so this method cannot
     * empty the whole table.
     */
    public boolean deleteRows(String where) {
        boolean complete = true;
        if (where != null && !where.equals("")) {
            String sql = String.format(" DELETE FROM %s WHERE %s ", tableName, where);
            database.execSQL(sql);
        } else {
            complete = false;
            Toast.makeText(context, "Do not input condition", Toast.LENGTH_LONG).show();

        }
        return complete;
    }

    public void updateRows(String[] selectField, String[] mangValue, String where) {
        Log.e(tag, "updateTable");

        String fiedName = "";
        // Each field becomes "name=?", joined by commas. For example, {"A","B"} gives " A=? ,  B=
        // ? ", and the values fill the placeholders in the same order.
        if (selectField.length == mangValue.length) {
            for (int i = 0; i < selectField.length; i++) {
                if (i != selectField.length - 1) {
                    fiedName += String.format(" %s=? , ", selectField[i]);
                } else {
                    fiedName += String.format(" %s= ? ", selectField[i]);
                }
            }
            // A missing condition only shows a Toast, so the update is skipped rather than applied
            // to all rows.
            if ((where != null && !where.equals(""))) {
                String sql = String.format("UPDATE  %s SET  %s WHERE  %s", tableName, fiedName, where);
                Log.e(tag, "Test update: " + sql);
                database.execSQL(sql, toBindArgs(mangValue));
            } else
                Toast.makeText(context, "Do not input condition", Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(context, String.format("Table %s: updateTable, error of input (selectField.length != mangValue.length)", tableName), Toast.LENGTH_LONG).show();
        }

    }

}
