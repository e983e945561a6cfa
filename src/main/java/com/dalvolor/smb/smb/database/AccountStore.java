/*
 * Stores SMB account records in a local SQLite table through DatabaseHelper and maps rows back
 * into SMBAccount objects. The constructor opens the database and creates the table if it is
 * missing, so every other method relies on it having run first. Insert and update write the same
 * seven non-ID columns in one fixed order. Queries read rows backwards from the cursor's end and
 * report to a StatusListener when one is present.
 */
package com.dalvolor.smb.smb.database;

import android.content.Context;
import android.database.Cursor;

import com.dalvolor.smb.smb.model.SMBAccount;

import java.util.ArrayList;

public class AccountStore {

    private final String tag = AccountStore.class.getName();

    /**
     * Names and SQL types are paired by index. Because ID auto-increments, inserts and updates
     * leave it out.
     */
    private final String[] columns = new String[]{"ID", "PC_NAME", "HOST_IP", "ROOT_FOLDER", "DOMAIN_NAME", "USER_NAME", "PASSWORD", "USER_DOMAIN"};
    private final String[] columnTypes = new String[]{"INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"};

    private DatabaseHelper database;
    private StatusListener listener;

    public AccountStore(Context context) {
        database = new DatabaseHelper(context, "SMBSHARE");
        database.createTable(columns, columnTypes);
    }

    public void insertAccount(SMBAccount account) {
        // This column order must match the values array below, index for index, because
        // DatabaseHelper binds values positionally.
        String[] columns = new String[]{"PC_NAME", "HOST_IP", "ROOT_FOLDER", "DOMAIN_NAME", "USER_NAME", "PASSWORD", "USER_DOMAIN"};
        String[] values = new String[]{account.getDisplayName(), account.getServerAddress(), account.getRootFolderName(), account.getDomainName(), account.getUserName(), account.getPassword(), account.getUseDomain()};
        database.insertRow(columns, values);
    }

    public void updateAccount(SMBAccount account, int accountId) {
        String[] columns = new String[]{"PC_NAME", "HOST_IP", "ROOT_FOLDER", "DOMAIN_NAME", "USER_NAME", "PASSWORD", "USER_DOMAIN"};
        String[] values = new String[]{account.getDisplayName(), account.getServerAddress(), account.getRootFolderName(), account.getDomainName(), account.getUserName(), account.getPassword(), account.getUseDomain()};
        // For accountId 7 this gives "ID = '7'", which selects the single row whose key is 7.
        String where = String.format("%s = '%s'", "ID", accountId);
        database.updateRows(columns, values, where);
    }

    /**
     * A null or empty condition lists every row, since DatabaseHelper then builds its SELECT
     * without a WHERE clause.
     */
    public ArrayList<SMBAccount> queryAccounts(String where) {
        ArrayList<SMBAccount> accountList = new ArrayList<SMBAccount>();
        Cursor cursor = database.queryWhere(where);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Rows are read from the last one backwards.
                cursor.moveToLast();
                // At most 100 accounts are returned. For example, with 150 rows the loop reads
                // cursor positions 149 down to 50, and positions 0 to 49 are skipped.
                if (cursor.getCount() < 100) {
                    for (int i = cursor.getCount(); i > 0; i--) {
                        accountList.add(readAccount(cursor));
                        cursor.moveToPrevious();
                    }
                } else {
                    // At most the last 100 rows are listed.
                    for (int i = 100; i > 0; i--) {
                        accountList.add(readAccount(cursor));
                        cursor.moveToPrevious();
                    }
                }

                if (listener != null) {
                    listener.onLoaded(true);
                }

            } else {
                if (listener != null) {
                    listener.onLoaded(false);
                }
            }
            // The cursor is closed here; a null cursor yields an empty list and no listener call.
            cursor.close();
        }
        return accountList;
    }

    /**
     * The condition is never empty here, so deleteRows always runs its DELETE and removes only the
     * row with this key.
     */
    public void deleteAccount(int accountId) {
        String where = "ID" + "=" + "'" + accountId + "'";
        database.deleteRows(where);
    }

    private SMBAccount readAccount(Cursor cursor) {
        SMBAccount account = new SMBAccount();
        account.setId(cursor.getInt(cursor.getColumnIndex("ID")));
        account.setDisplayName(cursor.getString(cursor.getColumnIndex("PC_NAME")));
        account.setServerAddress(cursor.getString(cursor.getColumnIndex("HOST_IP")));
        account.setRootFolderName(cursor.getString(cursor.getColumnIndex("ROOT_FOLDER")));
        account.setDomainName(cursor.getString(cursor.getColumnIndex("DOMAIN_NAME")));
        account.setUserName(cursor.getString(cursor.getColumnIndex("USER_NAME")));
        account.setPassword(cursor.getString(cursor.getColumnIndex("PASSWORD")));
        account.setUseDomain(cursor.getString(cursor.getColumnIndex("USER_DOMAIN")));
        // A null use-domain value was stored by DatabaseHelper as the text "null", which does not
        // contain "true", so domain use comes out disabled.
        if (account.getUseDomain().contains("true"))
            account.setDomainEnable(true);
        else
            account.setDomainEnable(false);
        return account;
    }

}
