/*
 * Static helpers for file names, sizes and paths, both on external storage and on SMB shares
 * reached through jcifs. uniqueLocalPath and uniqueRemotePath pick a free name the same way: they
 * insert "(n)" before the extension and count n up from 1. The first checks the local file system;
 * the second checks a single listing of a remote directory. getTempDirPath caches its result in a
 * static field on the first call. sanitizePath replaces the characters matched by
 * illegalCharsPattern in the last path segment with underscores.
 */
package com.dalvolor.smb.smb.util;

import android.os.Environment;
import android.os.StatFs;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DecimalFormat;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class FileUtils {
    private static String rootDirPath = null;
    private static String tempDirPath = null;

    public static String appFolderName = "KMMPMobile";
    public static String tempFolderName = "KMMPMobileTemp";
    /**
     * Matches a backslash, colon, asterisk, question mark, angle brackets, pipe, semicolon, hash
     * or percent sign.
     */
    public static String illegalCharsPattern = "[\\\\:\\*\\?<>\\|;#%]";


    public static boolean isEmpty(String string) {
        return (string == null || string.equals(""));
    }
    
    /**
     * Free bytes on external storage are the available block count times the block size. If StatFs
     * rejects the path with IllegalArgumentException, the result is 0.
     */
    public static long getAvailableSize(){
        long availableBytes = 0;
        File path = Environment.getExternalStorageDirectory();
        try{
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = stat.getBlockSize();
            availableBytes = stat.getAvailableBlocks() * blockSize;
        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }
        return availableBytes;
    }

    /**
     * The path is built once and cached, so changing tempFolderName after the first call has no
     * effect.
     */
    public static String getTempDirPath(){
        if(tempDirPath == null){
            StringBuffer sb = new StringBuffer();
            sb.append(Environment.getExternalStorageDirectory().toString());
            sb.append(File.separator);
            sb.append(tempFolderName);

            tempDirPath = sb.toString();
        }
        return tempDirPath;
    }

    /**
     * Only the text after the last separator and then after its last dot is used, so "a/b.tar.gz"
     * looks up "gz". A name with no dot gives null, and MimeTypeMap also returns null for an
     * unknown extension.
     */
    public static String getMimeType(String filePath){
        String mimeType = null;
        if(filePath.contains(File.separator))
            filePath = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
        if(filePath.contains(".")){
            String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
            if(extension != null)
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    /**
     * Each unit applies only when the value is strictly above 1. So 1536 gives "1.50KB", while
     * exactly 1024 stays at "1024.00B".
     */
    public static String formatSize(int size) {
        double k = size / 1024.0;
        double m = size / 1048576.0;
        double g = size / 1073741824.0;
        double t = size / 1099511627776.0;
        DecimalFormat dec = new DecimalFormat("0.00");
        String fileSize = "";
        if (t > 1)
            fileSize = dec.format(t).concat("TB");
        else if (g > 1)
            fileSize = dec.format(g).concat("GB");
        else if (m > 1)
            fileSize = dec.format(m).concat("MB");
        else if (k > 1)
            fileSize = dec.format(k).concat("KB");
        else
            fileSize = dec.format(size).concat("B");

        return fileSize;
    }

    /**
     * A path that does not exist is returned as is. Otherwise "/sd/a.txt" becomes "/sd/a(1).txt",
     * then "/sd/a(2).txt", and so on, until a candidate is free.
     */
    public static String uniqueLocalPath(String filePath, boolean fOnly) {
        if(new File(filePath).exists()){
            int nIndexBeforeExt = -1;
            String strBeforeExt = null;
            String strAfterExt = null;

            // Only a dot after the last separator counts as an extension, so "/sd/v1.0/a" becomes
            // "/sd/v1.0/a(1)".
            if(filePath.contains(File.separator))
                nIndexBeforeExt = filePath.lastIndexOf(File.separator);

            // Without a dot in the last segment the counter goes at the end: "/sd/a" becomes "/sd/a(1)".
            int nIndexExt = filePath.length();
            if(filePath.lastIndexOf(".") > nIndexBeforeExt)
                nIndexExt = filePath.lastIndexOf(".");

            // When fOnly is false, the final character is dropped and "(n)/" is appended, so
            // "/sd/dir/" becomes "/sd/dir(1)/".
            if(!fOnly){
                strBeforeExt = filePath.substring(0, filePath.length() - 1);
                strAfterExt = File.separator;
            }else{
                // "/sd/x.pdf.psmaenc" becomes "/sd/x(1).pdf.psmaenc".
                strBeforeExt = filePath.substring(0, nIndexExt);
                strAfterExt = filePath.substring(nIndexExt);
                // Keep the original extension together with the .psmaenc suffix.
                if(strAfterExt.equals(".psmaenc") && strBeforeExt.lastIndexOf(".") > nIndexBeforeExt){
                    strAfterExt = strBeforeExt.substring(strBeforeExt.lastIndexOf(".")) + strAfterExt;
                    strBeforeExt = strBeforeExt.substring(0, strBeforeExt.lastIndexOf("."));
                }
            }

            for(int i=1;i<Integer.MAX_VALUE;i++){
                String strNewPath = strBeforeExt + "(" + Integer.toString(i) + ")";
                if(strAfterExt != null)
                    strNewPath += strAfterExt;
                if(!new File(strNewPath).exists())
                    return strNewPath;
            }
            return null;
        }
        return filePath;
    }

    /**
     * filePath here is a bare entry name compared with the names listed from remoteDir, not a full
     * path. The name comes back unchanged when it is absent or when listing throws SmbException.
     */
    public static String uniqueRemotePath(SmbFile remoteDir, String filePath, boolean fOnly) {
        try{
            boolean fExists = false;
            SmbFile[] subSmbFiles = null;

            subSmbFiles = remoteDir.listFiles();
            for(int i=0;i<subSmbFiles.length;i++)
                if(subSmbFiles[i].getName().equals(filePath))
                    fExists = true;
            if(!fExists)
                return filePath;

            String strBeforeExt = null;
            String strAfterExt = null;

            // A name without a dot gets the counter at its end: "a" becomes "a(1)".
            int nIndexExt = filePath.length();
            // Any dot counts as the extension start here, because the name holds no directory
            // part.
            if(filePath.contains("."))
                nIndexExt = filePath.lastIndexOf(".");

            if(fOnly){
                strBeforeExt = filePath.substring(0, nIndexExt);
                strAfterExt = filePath.substring(nIndexExt);
                // Keep the original extension together with the .psmaenc suffix.
                if(strAfterExt.equals(".psmaenc") && strBeforeExt.contains(".")){
                    strAfterExt = strBeforeExt.substring(strBeforeExt.lastIndexOf(".")) + strAfterExt;
                    strBeforeExt = strBeforeExt.substring(0, strBeforeExt.lastIndexOf("."));
                }
            }else{
                // jcifs lists directory names with a trailing "/", so dropping the last character
                // and appending the separator turns "docs/" into "docs(1)/".
                strBeforeExt = filePath.substring(0, filePath.length() - 1);
                strAfterExt = File.separator;
            }

            String strNewPath = null;
            for(int i=1;i<Integer.MAX_VALUE;i++){
                boolean fLoopExists = false;
                strNewPath = strBeforeExt + "(" + Integer.toString(i) + ")";
                if(strAfterExt != null)
                    strNewPath += strAfterExt;

                // Each candidate is checked against the listing taken once before the loop, not
                // against a fresh one.
                for(int j=0;j<subSmbFiles.length;j++)
                    if(subSmbFiles[j].getName().equals(strNewPath)) {
                        fLoopExists = true;
                        break;
                    }

                if(!fLoopExists)
                    return strNewPath;
            }
            return strNewPath;
        }catch(SmbException e){
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * Only the last segment is cleaned, or the segment before a trailing slash, so "/a/b:c"
     * becomes "/a/b_c" and "/a/b?c/" becomes "/a/b_c/". A path with no "/" is returned unchanged.
     */
    public static String sanitizePath(String filePath){
        if(filePath.contains("/")){
            int nLastSlashIndex = filePath.lastIndexOf("/");
            if(nLastSlashIndex == filePath.length() - 1){
                String strTmpPath = filePath.substring(0, filePath.length() - 1);
                int nTmpSlashIndex = strTmpPath.lastIndexOf("/");
                filePath = strTmpPath.substring(0, nTmpSlashIndex + 1);
                filePath += strTmpPath.substring(nTmpSlashIndex + 1, strTmpPath.length()).replaceAll(illegalCharsPattern, "_");
                filePath += File.separator;
            }else{
                // The kept slash is not in the pattern, so it survives the replacement.
                filePath = filePath.substring(0, nLastSlashIndex) + filePath.substring(nLastSlashIndex, filePath.length()).replaceAll(illegalCharsPattern, "_");
            }
        }
        return filePath;
    }
}
