/*
 * Unzips every entry of a zip stream under the save path on its own thread: folders are created
 * and files overwritten. m_nCurExtracted counts the entries done, m_strErrorString holds the
 * exception text when unzipping fails, and m_bComplete is set last. The caller closes the stream.
 */
package com.obbenex.mssj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AndroidUpdateExtractThread extends Thread {
    public AndroidUpdateExtractThread(InputStream stream, String strSavePath) {
        m_Stream = stream;
        m_strSavePath = strSavePath;
    }

    @Override
    public void run() {
        try {
            ZipInputStream zipinputstream = new ZipInputStream(m_Stream);
            byte[] buffer = new byte[8192];
            ZipEntry zipentry;
            while ((zipentry = zipinputstream.getNextEntry()) != null) {
                File file = new File(m_strSavePath, zipentry.getName());
                if (zipentry.isDirectory()) {
                    file.mkdirs();
                }
                else {
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    int nRead;
                    while ((nRead = zipinputstream.read(buffer)) > 0) {
                        out.write(buffer, 0, nRead);
                    }
                    out.close();
                }
                m_nCurExtracted++;
            }
        }
        catch (IOException e) {
            m_strErrorString = e.toString();
        }
        m_bComplete = true;
    }

    public volatile int m_nCurExtracted = 0;
    public volatile String m_strErrorString = null;
    public volatile boolean m_bComplete = false;

    InputStream m_Stream;
    String m_strSavePath;
}
