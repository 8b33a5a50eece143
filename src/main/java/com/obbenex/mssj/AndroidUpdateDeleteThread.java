/*
 * Removes the old version's files on its own thread: everything under the save path, recursively,
 * leaving the folder itself. m_bComplete is set last; AndroidUpdateManager then checks that
 * localversion is gone.
 */
package com.obbenex.mssj;

import java.io.File;

public class AndroidUpdateDeleteThread extends Thread {
    public AndroidUpdateDeleteThread(String strSavePath) {
        m_strSavePath = strSavePath;
    }

    @Override
    public void run() {
        DeleteChildren(new File(m_strSavePath));
        m_bComplete = true;
    }

    void DeleteChildren(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            DeleteChildren(file);
            file.delete();
        }
    }

    public volatile boolean m_bComplete = false;

    String m_strSavePath;
}
