/*
 * Plain holder that pairs a display name with a jcifs SmbFile. Its fields are public, so the
 * getters and setters are one of two ways to reach them.
 */
package com.dalvolor.smb.smb.model;

import jcifs.smb.SmbFile;

public class SmbItem {

    public String name;
    public SmbFile smbFile;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SmbFile getSmbFile() {
        return smbFile;
    }

    public void setSmbFile(SmbFile smbFile) {
        this.smbFile = smbFile;
    }
}
