/*
 * Collects form fields describing this device and one step result, then sends them as a single
 * UTF-8 form POST on its own thread. The constructor fills m_pairs in order and gets the device
 * identifier from GetDeviceID, which keeps it in a static cache and in a "deviceid" file under
 * m_strPath, creating a random one on first use. m_strPath must be set before the first instance
 * is built, and start() must be called to send anything.
 */
package com.obbenex.mssj;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AndroidUpdatePostThread extends Thread {
    public AndroidUpdatePostThread(String strStep, boolean bStatus, String strAdditionalInfo) {
        AddString("os", "0");

        // GetDeviceID must run before is_first is added, because creating a new identifier is what
        // switches m_strIsFirst to "1".
        String uuid = GetDeviceID();
        if (uuid != null) {
            AddString("uuid", uuid);
        }
        else {
            // GetDeviceID returns null only when the file exists but reading it fails or the file
            // is empty.
            AddString("uuid", "fileexistbutcannotopen");
        }
        AddString("is_first", m_strIsFirst);

        if (strStep != null) {
            AddString("step", strStep);
        }

        if (bStatus) {
            AddString("status", "0");
        }
        else {
            AddString("status", "1");
        }

        if (strAdditionalInfo != null) {
            AddString("additional", strAdditionalInfo);
        }
    }

    public void AddString(String key, String value) {
        // Null values are sent as empty strings rather than dropped, so every added key appears in
        // the form.
        if (value == null) value = "";
        Log.d(key, value);
        m_pairs.add(new BasicNameValuePair(key, value));
    }

    @Override
    public void run() {
        // Every failure, including network errors, is only logged; the thread ends without
        // retrying.
        try{
            DefaultHttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(AndroidClass.m_strPostInfoURL);
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(m_pairs, "utf-8");
            post.setEntity(entity);
            HttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() == 200) {
                Log.e("PostSuccess", "Successsss" + EntityUtils.toString(response.getEntity()));
            } else {
                Log.e("PostFailed", EntityUtils.toString(response.getEntity()));
            }
            client.getConnectionManager().shutdown();
        }
        catch (Exception e) {
            Log.e("PostException", "....");
            e.printStackTrace();
        }

    }

    public String GetDeviceID() {

        // The identifier is cached statically, so after the first success every instance in the
        // process reuses it without touching the file.
        if (m_strUUID != null && m_strUUID.length() > 0) {
            return m_strUUID;
        }

        // m_strPath is concatenated directly, so it needs a trailing separator.
        File file = new File(AndroidUpdatePostThread.m_strPath + "deviceid");
        m_strUUID = null;
        FileReader fr = null;
        BufferedReader br = null;

        if (file.exists())
        {
            try {
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                // Only the first line is used; an empty file yields null, which is not cached as a
                // value, so the next call reads the file again.
                m_strUUID = br.readLine();
                br.close();
                fr.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
        else
        {
            try {
                // The identifier is assigned before writing, so it is still returned and cached
                // for this process even if saving it fails.
                m_strUUID = UUID.randomUUID().toString();

                FileOutputStream out = new FileOutputStream(file);
                out.write(m_strUUID.getBytes());
                out.close();
                m_strIsFirst = "1";
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
        return m_strUUID;
    }


    static String m_strUUID = null;
    /**
     * Stays "0" unless this process created the deviceid file.
     */
    static String m_strIsFirst = "0";

    ArrayList<BasicNameValuePair> m_pairs = new ArrayList<BasicNameValuePair>();
    public static String m_strPath = "";
}
