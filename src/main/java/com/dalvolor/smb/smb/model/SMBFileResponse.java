package com.dalvolor.smb.smb.model;

/**
 * An SMBFile as the page sends it back (same field names).
 */
public class SMBFileResponse extends SMBFile {
}
