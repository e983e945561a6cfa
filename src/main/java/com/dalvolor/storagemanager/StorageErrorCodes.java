/*
 * Integer result codes: zero for success and a negative value for a failed folder creation.
 */
package com.dalvolor.storagemanager;

/**
 * Error codes that StorageManager answers with.
 */
public class StorageErrorCodes {
    public static final int SUCCESS = 0;
    public static final int FOLDER_CREATION_FAILED = -1;
}
