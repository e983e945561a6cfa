/*
 * Groups two nested node types that pair a local File with a jcifs SmbFile. DirectoryNode inherits
 * both and adds a child list that starts as null.
 */
package com.dalvolor.smb.smb.model;

import java.io.File;
import java.util.ArrayList;

import jcifs.smb.SmbFile;

public class SmbNodeTypes {

    public static class FileNode {
        public File getLocalFile() {
            return localFile;
        }

        public void setLocalFile(File localFile) {
            this.localFile = localFile;
        }

        public File localFile;

        public SmbFile getSmbFile() {
            return smbFile;
        }

        public void setSmbFile(SmbFile smbFile) {
            this.smbFile = smbFile;
        }

        /**
         * Unlike localFile, this field is private, so only the accessors above reach it.
         */
        private SmbFile smbFile = null;
    }

    public static class DirectoryNode extends FileNode {
        public ArrayList<FileNode> children = null;
    }

}
