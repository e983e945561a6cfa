/*
 * Bean for one listed entry. Only name and path can be read back in Java; the other fields are set
 * here and reach the page only through Gson's field serialization.
 */
package com.dalvolor.smb.smb.model;

/**
 * A remote file or folder as the page lists it (serialized with Gson).
 */
public class SMBFile {

    private String name;
    private String path;
    /**
     * size and sizeDisplay are separate strings, and setting one never derives the other.
     */
    private String size;
    private String sizeDisplay;
    private String type;
    private long date;
    private boolean folderType;
    private boolean printable;
    private boolean viewable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setSizeDisplay(String sizeDisplay) {
        this.sizeDisplay = sizeDisplay;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setFolderType(boolean folderType) {
        this.folderType = folderType;
    }

    public void setPrintable(boolean printable) {
        this.printable = printable;
    }

    public void setViewable(boolean viewable) {
        this.viewable = viewable;
    }
}
