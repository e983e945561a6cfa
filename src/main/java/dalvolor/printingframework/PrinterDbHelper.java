/*
 * Keeps saved printers, each a name and an IP address, in a SQLite table PrinterInfo, and offers
 * insert, update and delete by id and a query sorted by name.
 */
package dalvolor.printingframework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PrinterDbHelper extends SQLiteOpenHelper {

    public PrinterDbHelper(Context context) {
        // Database name and schema version 1; raising the version runs onUpgrade, which drops the
        // table and all saved printers.
        super(context, "PrinterInfo", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // printerid as INTEGER PRIMARY KEY becomes the row id, so SQLite assigns it on insert.
        db.execSQL("CREATE TABLE PrinterInfo(printerid INTEGER PRIMARY KEY,printername TEXT,printerip TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS PrinterInfo");
        onCreate(db);
    }

    public boolean insertPrinter(DeviceRecord record)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("printername", record.getName());
        contentValues.put("printerip", record.getAddress());
        db.insert("PrinterInfo", null, contentValues);
        // Returns true whatever db.insert reports; the new row id is not read.
        return true;
    }

    public int updatePrinter(int id, DeviceRecord record)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("printername",  record.getName());
        values.put("printerip",  record.getAddress());

        // Returns the number of rows changed, 0 when no row has that id.
        return db.update("PrinterInfo", values, "printerid = ?", new String[] { String.valueOf(id) });
    }

    public void deletePrinter(int id) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("PrinterInfo", "printerid = ?", new String[] { String.valueOf(id) });
        // The next getWritableDatabase call reopens the database.
        db.close();
    }

    public Cursor queryPrinters()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // The caller owns the returned cursor and must close it; rows come ordered by printername.
        return db.query("PrinterInfo", new String[]{"printerid", "printername", "printerip"}, null, null, null, null, "printername");
    }
}
