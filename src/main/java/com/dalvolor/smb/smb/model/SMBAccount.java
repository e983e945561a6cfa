/*
 * Mutable bean for one SMB server account. Gson reads and writes its private fields by name, so
 * renaming a field changes the JSON stored or sent. The setters do no checks, so any string may be
 * null or empty.
 */
package com.dalvolor.smb.smb.model;

/**
 * A saved SMB server account (serialized with Gson).
 */
public class SMBAccount {

    /**
     * Plain int that is 0 until set; nothing here keeps ids unique.
     */
    private int id;
    private String displayName;
    private String serverAddress;
    private String rootFolderName;
    private String domainName;
    private String userName;
    private String password;
    /**
     * String flag held apart from the boolean domainEnable; setting either one never updates the
     * other.
     */
    private String useDomain;
    private boolean domainEnable;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getRootFolderName() {
        return rootFolderName;
    }

    public void setRootFolderName(String rootFolderName) {
        this.rootFolderName = rootFolderName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUseDomain() {
        return useDomain;
    }

    public void setUseDomain(String useDomain) {
        this.useDomain = useDomain;
    }

    public boolean isDomainEnable() {
        return domainEnable;
    }

    public void setDomainEnable(boolean domainEnable) {
        this.domainEnable = domainEnable;
    }
}
