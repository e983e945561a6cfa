/*
 * Reports whether an account query found at least one row.
 */
package com.dalvolor.smb.smb.database;

public interface StatusListener {
    public void onLoaded(boolean success);
}
