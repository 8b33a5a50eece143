/*
 * Runs a background service that shows notifications from two sources every five minutes. A single
 * MessageThread, started in onCreate, loops forever. It reads the user name and push setting from
 * userdata/common.config in the app's external files directory and fetches a server message for
 * that user when pushes are enabled. It then checks scheduled local messages in
 * userdata/pushmessage.config and rewrites that file when a message fires or a line is malformed.
 * Both sources end in notification, which always posts with id 0, so a newer notification replaces
 * an older one.
 */
package com.obbenex.mssj;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MessageService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	class MessageThread extends Thread
	{
		@Override
		public void run()
		{
			Log.d("mssj", "MessageThread started");
			while(true)
			{
				// A null name means there is no name, the config could not be read, or pushes are
				// turned off; only local messages are checked then.
				String strUserName = GetUserName();
				if (strUserName != null)
				{
					PopupUserMessage(strUserName);
				}
				
				PopLocalMessage();
				
				try
				{
					// An interrupted sleep is only logged; the loop goes on and polls again at
					// once.
					Thread.sleep(60 * 5 * 1000);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	MessageThread m_MessageThread = null;
	
	@Override
	public void onStart(Intent intent, int startId) { 
	}
	
	@Override
    public void onCreate() { 
        super.onCreate();
        
        if (m_MessageThread == null)
        {
        	Log.d("mssj","MessageService Start");
        	m_MessageThread = new MessageThread();
        	m_MessageThread.start();
        }
    }
    
    void notification(String strTitle, String strMessage)
	{
		if (strTitle == null || strTitle.length() == 0)
		{
			Log.d("mssj", "invalid message title");
			return;
		}
		
		if (strMessage == null || strMessage.length() == 0)
		{
			Log.d("mssj", "invalid message content");
			return;
		}
		
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// The icon is looked up by name in this package at runtime; getIdentifier yields 0 if no
		// drawable "app_icon" exists.
		int nIconId = getResources().getIdentifier("app_icon", "drawable", getPackageName());
		Notification n = new Notification(nIconId, strTitle, System.currentTimeMillis());

		// DEFAULT_ALL adds the default sound, vibration and lights, and FLAG_AUTO_CANCEL removes
		// the notification when it is tapped.
		n.defaults = Notification.DEFAULT_ALL;
		n.flags = Notification.FLAG_AUTO_CANCEL; 

	   	Intent intent = new Intent(getApplicationContext(), mssjProxyActivity.class);
	   	
	   	PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
	  
	   	n.setLatestEventInfo(getApplicationContext(), strTitle, strMessage, contentIntent);

	   	nm.notify(0, n);
	}
    
    String GetUserName()
    {
    	String strRet = null;
    	String strPush = null;
    	try
		{
			// Any failure while reading, including a missing directory or file, is swallowed and
			// leaves both values null.
			File path = getExternalFilesDir(null);
			String strPath = path.getAbsolutePath();
			if (!strPath.endsWith("/") && !strPath.endsWith("\\"))
			{
				strPath += "/";
			}
			
			File file = new File(strPath + "userdata/common.config");
			FileReader fr = new FileReader(file);

			BufferedReader br = new BufferedReader(fr);
			
			String strLine;
			// Later matching lines override earlier ones; the prefix lengths, 7 and 12, are cut
			// off to leave the value.
			while ((strLine = br.readLine()) != null)
			{
				if (strLine.startsWith("ssname:"))
				{
					strRet = strLine.substring(7);
				}
				
				if (strLine.startsWith("pushmessage:"))
				{
					strPush = strLine.substring(12);
				}
			}

			br.close();
			fr.close();
		}
		catch (Exception e)
		{

		}
    	
    	if (strRet == null)
    	{
    		Log.d("mssj", "username is null");
    	}
    	else
    	{
    		// A missing pushmessage line counts as enabled; any present value other than exactly
    		// "true" disables pushes.
    		if (strPush != null && !strPush.equals("true"))
    		{
    			strRet = null;
    			Log.d("mssj", "push disabled");
    		}
    	}
    	
    	return strRet;
    }
    
    void PopupUserMessage(String strUserName)
    {
    	try {
    		long  thistime = System.currentTimeMillis();
    		// The request path is the push base URL followed by the user name, percent-encoded, a
    		// slash and the current time in milliseconds.
    		HttpGet httpGet = new HttpGet(AndroidClass.m_strPushURL + URLEncoder.encode(strUserName, "UTF-8").replace("+", "%20") + "/" + String.valueOf(thistime));
                
            DefaultHttpClient client = new DefaultHttpClient();
                
            HttpResponse httpr  = client.execute(httpGet);
            if (httpr != null) {
            	// The body is read and logged before the status is checked; a non-200 reply is
            	// only logged.
            	String strResult = EntityUtils.toString(httpr.getEntity());
                if (strResult != null) {
                	Log.d("mssj", strResult);

                	if (httpr.getStatusLine().getStatusCode() == 200) {                              	
                		// getString throws if status, title or msg is missing, which lands in the
                		// catch and shows nothing.
                		JSONObject jsonObj = new JSONObject(strResult);  
                		String strStatus = jsonObj.getString("status");
                		if (strStatus.equals("1"))
                		{
                			notification(jsonObj.getString("title"), jsonObj.getString("msg"));
                		}
                		else
                		{
                			Log.d("mssj", "message status is not 1");
                		}
                	}
                }
                else
                {
                	Log.d("mssj", "http get result is null");
                }
            }
            else
            {
            	Log.d("mssj", "http get result failed");
            }
            client.getConnectionManager().shutdown();
		}
		catch (Exception e) { 
			e.printStackTrace();
		}
    }
    
    /**
     * Uses the first occurrence of strKey in the line and returns the text after the key and one
     * more character, up to the next comma or the end, or "" if the key is absent or nothing
     * follows. For "id:7,time:3600,last:1" and key "time", the key is at 5, the value starts at
     * 10, and the comma at 14 gives "3600".
     */
    String ParseStringParameter(String strInput, String strKey)
    {
    	String strResult = "";
    	int nPos = strInput.indexOf(strKey);
    	if (nPos >= 0 && nPos < strInput.length())
    	{
    		nPos += strKey.length();
    		//now begin char should be :
    		nPos ++;
    		
    		if (nPos < 0 || nPos >= strInput.length())
    		{
    			return strResult;
    		}
    		else
    		{
    			for (int i = nPos + 1; i < strInput.length(); ++ i)
    				if (strInput.charAt(i) == ',')
    			{
    				strResult = strInput.substring(nPos, i);
    				break;
    			}
    		}
    		
    		if (strResult.length() == 0)
    		{
    			strResult = strInput.substring(nPos);
    		}
    	}
    	return strResult;
    }
    
    void PopLocalMessage()
    {
    	List<String> strContent = new ArrayList<String>();
    	File path = getExternalFilesDir(null);
		String strPath = path.getAbsolutePath();
		if (!strPath.endsWith("/") && !strPath.endsWith("\\"))
		{
			strPath += "/";
		}
		
		try
		{
			File file = new File(strPath + "userdata/pushmessage.config");
			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr);
			
			String strLine;
			while((strLine = br.readLine()) != null)
			{
				strContent.add(strLine);
			}
			br.close();
			fr.close();
		}
		
		catch(FileNotFoundException e)
		{
			
		}
		catch(IOException e)
		{
			
		}
		
		if (strContent.size() == 0)
		{
			return;
		}
		
		// Each pass changes at most one line, because every change below breaks out of the loop;
		// other due or malformed lines wait for the next five-minute pass.
		boolean bChanged = false;
		for (int i = 0; i < strContent.size(); ++ i)
		{
			String strLine = strContent.get(i);
			String strLast = ParseStringParameter(strLine, "last");
			String strTime = ParseStringParameter(strLine, "time");
			
			// A line lacking last or time, or whose last or time is not a number, is deleted, and
			// the immediate break keeps the removal from disturbing the loop index.
			if (strLast.length() == 0 || strTime.length() == 0)
			{
				strContent.remove(i);
				bChanged = true;
				break;
			}
			else
			{
				long llast;
				int ntime;
				try
				{
					llast = Long.parseLong(strLast);
					ntime = Integer.parseInt(strTime);
				}
				catch (NumberFormatException e)
				{
					strContent.remove(i);
					bChanged = true;
					break;
				}
				// last is stored as the date times 100 plus the hour, as built below, so dividing
				// by 100 drops the hour and leaves the date as year*10000+month*100+day.
				int nlastdate = (int)(llast / 100L);
				Time tm = new Time();
				tm.setToNow();
				int ndate = tm.year * 10000 + (tm.month + 1) * 100 + tm.monthDay;
				
				// A message fires at most once per calendar day, and only on a date later than its
				// last showing.
				if (ndate > nlastdate)
				{
					// time is seconds since local midnight; for time 3600 and a clock of 01:23:20
					// (5000 s) the gap is 1400, under 3200, so the message is due, while a gap of
					// 3200 or more skips it for today.
					int nNow = tm.hour * 3600 + tm.minute * 60 + tm.second;
					
					if (nNow > ntime)
					{
						if (nNow - ntime < 3200)
						{
							String strID = ParseStringParameter(strLine, "id");
							String strTitle = ParseStringParameter(strLine, "title");
							String strMessage = ParseStringParameter(strLine, "message");
							// message is written as the last field (see below), so it runs to the
							// end of the line, commas included.
							if (strMessage.length() != 0)
							{
								strMessage = strLine.substring(strLine.indexOf("message") + 8);
							}
							
							// If id, title or message is empty, nothing is shown and the line
							// stays unchanged, but the pass still ends and the file is rewritten.
							if (strID.length() != 0)
							{
								if (strTitle.length() != 0)
								{
									if (strMessage.length() != 0)
									{
										notification(strTitle, strMessage);
										// Storing today's date and hour in last keeps the message
										// from firing again until a later date.
										String strUpdated = "id:" + strID + ",time:" + strTime + ",last:" + String.valueOf(ndate * 100 + tm.hour) + ",title:" + strTitle + ",message:" + strMessage;
										strContent.set(i, strUpdated);
									}
									
									bChanged = true;
									break;
								}
								
								bChanged = true;
								break;
							}
							
							bChanged = true;
							break;
						}
					}
				}
			}
		}
		
		if (bChanged)
		{
			try
			{
				File file = new File(strPath + "userdata/pushmessage.config");
				file.createNewFile();
				// FileWriter truncates the file, so the whole list is written back, each line
				// ending with CRLF.
				FileWriter fw = new FileWriter(file); 
				BufferedWriter bw = new BufferedWriter(fw);
				
				for (int i = 0; i < strContent.size(); ++ i)
				{
					bw.write(strContent.get(i));
					bw.write("\r\n");
				}
				
				bw.close();
				fw.close();
			}
			catch(FileNotFoundException e)
			{
				
			}
			catch (IOException e)
			{
			
			}
		}
    }
    
}
