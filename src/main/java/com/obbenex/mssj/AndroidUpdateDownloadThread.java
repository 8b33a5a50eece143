/*
 * Downloads one file on its own thread: the added URLs (mirrors) are tried in order until one
 * succeeds, and the body is written to strFile. m_nLength is the length the server reports, or the
 * byte count once the body is read when it reports none; m_nDownloaded counts bytes as they arrive.
 * When the thread ends it reports step strKey with AndroidUpdatePostThread, and only then sets
 * m_eDownloadResult, which AndroidUpdateManager polls.
 */
package com.obbenex.mssj;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class AndroidUpdateDownloadThread extends Thread {
    public enum EDownloadResult
    {
        Downloading,
        MalformedURLException,
        IOException,
        Complete,
    }

    public AndroidUpdateDownloadThread(String strFile, String strKey) {
        m_strFile = strFile;
        m_strKey = strKey;
    }

    public void AddURL(String strURL) {
        m_ListURL.add(strURL);
    }

    @Override
    public void run() {
        EDownloadResult eResult = EDownloadResult.IOException;
        for (int i = 0; i < m_ListURL.size(); i++) {
            try {
                Download(m_ListURL.get(i));
                eResult = EDownloadResult.Complete;
                break;
            }
            catch (MalformedURLException e) {
                eResult = EDownloadResult.MalformedURLException;
                m_strErrorString = e.toString();
            }
            catch (IOException e) {
                eResult = EDownloadResult.IOException;
                m_strErrorString = e.toString();
            }
        }
        new AndroidUpdatePostThread(m_strKey, eResult == EDownloadResult.Complete, m_strErrorString).start();
        m_eDownloadResult = eResult;
    }

    void Download(String strURL) throws IOException {
        m_nLength = 0;
        m_nDownloaded = 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(strURL).openConnection();
        try {
            InputStream in = connection.getInputStream();
            m_nLength = Math.max(connection.getContentLength(), 0);
            FileOutputStream out = new FileOutputStream(m_strFile);
            byte[] buffer = new byte[8192];
            int nRead;
            while ((nRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, nRead);
                m_nDownloaded += nRead;
            }
            out.close();
            in.close();
            if (m_nLength == 0) {
                m_nLength = m_nDownloaded;
            }
        }
        finally {
            connection.disconnect();
        }
    }

    public volatile int m_nLength = 0;
    public volatile int m_nDownloaded = 0;
    public volatile String m_strErrorString = null;
    public volatile EDownloadResult m_eDownloadResult = EDownloadResult.Downloading;

    String m_strFile;
    String m_strKey;
    ArrayList<String> m_ListURL = new ArrayList<String>();
}
