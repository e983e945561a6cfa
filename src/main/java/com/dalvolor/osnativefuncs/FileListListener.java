/*
 * Callback that delivers a list of selected file paths.
 */
package com.dalvolor.osnativefuncs;

import java.util.ArrayList;

public interface FileListListener
{
    // ファイルパスの一覧を通知する
    public void onPathsSelected(ArrayList<String> filePaths);
}
