/*
 * Extends the SMB item with a list of children, which starts as null.
 */
package com.dalvolor.smb.smb.model;

import java.util.ArrayList;

public class SmbDirectory extends SmbItem {

    public ArrayList<SmbItem> children = null;

}
