/*
 * Drives an app's self-update as a state machine polled from the outside. Init saves the storage
 * path, posts device information and starts downloading a version file. OnUpdate is called
 * repeatedly: it copies progress from the active download, extract or delete thread and, once that
 * thread finishes without error, calls OnDownloadFileComplete. That method branches on
 * m_eLauncherState to start the next step: an APK download, a wipe of the cached data, or a chain
 * of zip patches, each extracted in turn. Failures only set m_eError and m_strExceptionString and
 * leave the current state in place.
 */
package com.obbenex.mssj;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AndroidUpdateManager
{
    /**
     * Error reported to the caller. NoError is the starting value; the code here sets every other
     * value except DownloadingURLException and DownloadingFileException only in response to a
     * failure.
     */
    public enum EErrorString
    {
        DownloadingNotComplete,
        DownloadingURLException,
        DownloadingFileException,
        CannotOpenFile,
        UnzipError,
        UnzipIOError,
        RemoveError,
        NoError,
    }

    Activity m_Activity;
    /**
     * Step the updater is in. OnDownloadFileComplete branches on this value, so it must be set
     * before a thread is started. WaitingAcceptNetwork and WaitingInstallAPK are pauses that this
     * class never leaves by itself; StartDownload resumes after WaitingAcceptNetwork.
     */
    public enum EDownloadingState
    {
        DownloadingVersion,
        RemoveOldVersion,
        ExtractingFirst,
        WaitingAcceptNetwork,
        DownloadingZipList,

        DownloadingAPK,
        WaitingInstallAPK,

        DownloadingPackage,
        ExtractingZip,
        Complete,
       
    };
    
    /**
     * Read by OnDownloadFileComplete to decide what a finished thread means; Complete marks the
     * end of the update.
     */
    public EDownloadingState m_eLauncherState = EDownloadingState.DownloadingVersion;
    /**
     * Once set to anything but NoError, nothing in this class resets it.
     */
    public EErrorString m_eError = EErrorString.NoError;

    public String m_strNews = null;
    public String m_strDownloadingFileName = null;
    public String m_strDownloadingFile = null;
    
    /**
     * Total bytes expected for the pending update: the APK size from the version file, or the sum
     * of the patch sizes in the zip list.
     */
    public int m_nAllSize = 0;
    /**
     * Adds each file's size only when OnUpdate sees that its download completed with the expected
     * length.
     */
    public int m_nAllDownloaded =0;
    public int m_nCurFileSize = 0;
    public int m_nCurFileDownloaded = 0;
    
    /**
     * Number of entries in the zip currently being extracted, counted before the extract thread
     * starts.
     */
    public int m_nExtractCount = 0;
    public int m_nCurExtracted =0;
    
    /**
     * Non-null only when the version file names an APK version different from the running one;
     * StartDownload then fetches that APK instead of a zip.
     */
    public String m_strNewAPKVersion = null;

    /**
     * Target data version from the "version" key; DownloadZiplist may replace it with the matching
     * entry from m_strNewZipVersionMini.
     */
    public String m_strNewZipVersion = null;
    public String m_strNewZipVersionMini = null;
  
    public String m_strLocalVersion =  null;
    public String m_strExceptionString = null;
    
    /**
     * Base URLs from the version file, each ending in "/" so that DownloadFile can append a file
     * name directly.
     */
    ArrayList<String>m_ListURL = new ArrayList<String>();
    
    /**
     * External files directory with a trailing separator, so names such as "localversion" can be
     * added by plain concatenation.
     */
    String m_strSavePath = null;
    String m_strCurAPKVersion = null;
    String m_strCharset = null;
    String m_strVersionURL = null;
    
    /**
     * The worker threads. OnUpdate polls every non-null thread and clears each reference once that
     * thread finishes, so a null reference means nothing is running.
     */
    AndroidUpdateDownloadThread m_DownloadingThread = null;
    AndroidUpdateExtractThread m_ExtractThread = null;
    AndroidUpdateDeleteThread m_RemoveThread = null;
    /**
     * The downloaded zip and the open stream that feeds the extract thread; ExtractingZip closes
     * the stream and deletes the file once extraction has finished.
     */
    File m_ExtractFile = null;
    InputStream m_ExtractStream = null;
    
    /**
     * Prefers the version written in the cache directory, then the one bundled in the APK assets,
     * and falls back to "0". The result is also stored in m_strLocalVersion.
     */
    String GetLocalVersion()
    {
    	String strReturn = GetCacheVersion();
    	if (strReturn == null)
        {
        	strReturn = GetPackageVersion();
        }
        if (strReturn == null)
        	strReturn = "0";
        m_strLocalVersion = strReturn;
        return strReturn;
    }
    
    /**
     * Returns the first line of "localversion" in the save path, or null if the file is missing or
     * cannot be read.
     */
    String GetCacheVersion()
    {
    	String strReturn = null;
    	try
    	{
	    	File localfile = new File (m_strSavePath+"localversion");
			FileReader localfilereader = new FileReader(localfile);
			BufferedReader localfilebufferedreader = new BufferedReader(localfilereader);
			strReturn = localfilebufferedreader.readLine();
			
			localfilebufferedreader.close();
			localfilereader.close();
    	}
    	catch (FileNotFoundException exception)
        {
		}
		catch (IOException e){		}
		return strReturn;
    }
    
    /**
     * Returns the first line of the bundled "localversion" asset, or null if it is absent or
     * unreadable.
     */
    String GetPackageVersion()
    {
    	String strReturn = null;
        try
        {
            InputStream fis = m_Activity.getResources().getAssets().open("localversion");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            strReturn = reader.readLine();
            reader.close();
            fis.close();

        }
        catch (FileNotFoundException exception)
        {
        }
        catch (IOException e)
        {
        }
        return strReturn;
    }
    
    /**
     * Returns the first line of the cached "packagetype" file, or null. ExtractingFirstZip writes
     * this file.
     */
    String GetCachePackageType()
    {
    	String strReturn = null;
    	try
    	{
	    	File localfile = new File (m_strSavePath+"packagetype");
			FileReader localfilereader = new FileReader(localfile);
			BufferedReader localfilebufferedreader = new BufferedReader(localfilereader);
			strReturn = localfilebufferedreader.readLine();
			
			localfilebufferedreader.close();
			localfilereader.close();
    	}
    	catch (FileNotFoundException exception)
        {
		}
		catch (IOException e){		}
		return strReturn;
    }
    
    /**
     * Returns the first line of the bundled "packagetype" asset, or null.
     */
    String GetPackageType()
    {
    	String strReturn = null;
        try
        {
            InputStream fis = m_Activity.getResources().getAssets().open("packagetype");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            strReturn = reader.readLine();
            reader.close();
            fis.close();

        }
        catch (FileNotFoundException exception)
        {
        }
        catch (IOException e)
        {
        }
        return strReturn;
    }
    
    /**
     * Counts the entries by reading the zip to its end. The stream is consumed and closed, so
     * callers must open a new stream to extract the same file. On an IOException it returns the
     * count reached so far.
     */
    int GetZipFileCount(InputStream s)
    {
    	int nReturn = 0;
    	ZipInputStream zipinputstream = new ZipInputStream(s);
		try
		{
			ZipEntry zipentry = zipinputstream.getNextEntry();
			while (zipentry != null)
			{
				nReturn ++;
				zipentry = zipinputstream.getNextEntry();
			}	
			zipinputstream.close();
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
		return nReturn;
    }
    
    /**
     * Resets the per-file progress counters and starts a thread that saves strFile in the save
     * path. Every mirror from the version file is handed to the thread as base URL plus file name.
     */
    void DownloadFile(String strFile, String strKey)
    {
        m_nCurFileSize = 0;
        m_nCurFileDownloaded = 0;

        m_strDownloadingFileName = strFile;
        m_strDownloadingFile = m_strSavePath + strFile;
        m_DownloadingThread = new AndroidUpdateDownloadThread(m_strDownloadingFile, strKey);

        for( int i =0;i<m_ListURL.size();i++)
        {
            m_DownloadingThread.AddURL(m_ListURL.get(i)+strFile);
        }
        m_DownloadingThread.start();
    }
    
    /**
     * Collects device details and sends them as named fields from a separate thread. Nothing here
     * waits for the result or reads it back.
     */
    public void PostSystemInfo()
    {
    	int realWidth = 0, realHeight = 0;
        DisplayMetrics dm = new DisplayMetrics();
        m_Activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (dm!=null)
        {
            realWidth = dm.widthPixels;
            realHeight = dm.heightPixels;
        }
        
        TelephonyManager telManager =  (TelephonyManager)m_Activity.getSystemService(Context.TELEPHONY_SERVICE);

        String machine = android.os.Build.BOARD + " "+ android.os.Build.MODEL + " " + android.os.Build.CPU_ABI;
        // The SIM operator code is sent unless the Wi-Fi check below replaces it with "wifi".
        String net = telManager.getSimOperator();
        String resolution = String.valueOf(realWidth) + "/" + String.valueOf(realHeight);
        
        ConnectivityManager connectionManager = (ConnectivityManager)m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // "wifi" is used only when some network is available and the Wi-Fi network in particular
        // is connected.
        if (connectionManager != null && connectionManager.getActiveNetworkInfo() != null && connectionManager.getActiveNetworkInfo().isAvailable())
        {
        	NetworkInfo info = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        	if (info!=null&&info.getState() == NetworkInfo.State.CONNECTED) 
        	{
        		net = "wifi";
			}
        }
        
	    ActivityManager activityManager = (ActivityManager) m_Activity.getSystemService( Context.ACTIVITY_SERVICE );
	    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	    activityManager.getMemoryInfo( memoryInfo );
	    // Available memory in megabytes, from bytes divided by 1024 twice.
	    long memoryLevel = memoryInfo.availMem / 1024 / 1024;
	    int totalMemory = 0;
	    try 
	    {
	        FileReader meminforeader = new FileReader("/proc/meminfo");
	        BufferedReader meminfobufferedreader = new BufferedReader(meminforeader, 8192);
	        // Takes the second whitespace-separated field of the first line of /proc/meminfo and
	        // divides it by 1024. Any failure, including an unexpected format, leaves the total at
	        // 0.
	        totalMemory = Integer.parseInt(meminfobufferedreader.readLine().split("\\s+")[1])/1024;
	        meminfobufferedreader.close();
	    }
	    catch (Exception e){	}
	    String memory =  String.valueOf(memoryLevel)+"/"+String.valueOf(totalMemory);
	    
		// Fields are added before start() so that the thread has all of them when it runs.
		AndroidUpdatePostThread postthread = new AndroidUpdatePostThread("0", true, null);
		
		postthread.AddString("imei", telManager.getDeviceId());
		postthread.AddString("machine", machine);
		postthread.AddString("net", net);
		postthread.AddString("channel", AndroidClass.m_strPlatformID);
		postthread.AddString("client_ver", AndroidClass.m_strAPKVersion);
		postthread.AddString("sys_ver",android.os.Build.VERSION.SDK);
		postthread.AddString("resolution",resolution);
		postthread.AddString("memory",memory);
		postthread.start();	
    }
    
    /**
     * Must run before any other method, because every path, asset read and system service depends
     * on the activity and save path set here. It ends by starting the version download that the
     * rest of the state machine follows.
     */
    public void Init(String strCharset,String strCurAPKVersion,String strVersionURL,Activity act)
    {
        m_strCharset = strCharset;
        m_strCurAPKVersion = strCurAPKVersion;
        m_strSavePath = act.getExternalFilesDir(null).getAbsolutePath();
        // Adds the separator once, so "/data/files" becomes "/data/files/" while "/data/files/"
        // stays as it is.
        if (!m_strSavePath.endsWith("/") && !m_strSavePath.endsWith("\\"))
            m_strSavePath += "/";
        Log.d("savepath:",m_strSavePath);
        m_strVersionURL = strVersionURL;
        m_Activity = act;
        // The post thread reads this static path, so it has to be set before PostSystemInfo starts
        // that thread.
        AndroidUpdatePostThread.m_strPath = m_strSavePath;
        
        PostSystemInfo();
        
        DownloadVersion();
    }
    
    void DownloadVersion()
    {
        (new File(m_strSavePath)).mkdirs();
        // The save directory has just been created, if missing, so that the download thread can
        // write version.txt there.
        m_eLauncherState = EDownloadingState.DownloadingVersion;
        m_strDownloadingFileName = "version.txt";
        m_strDownloadingFile = m_strSavePath + m_strDownloadingFileName;

        m_DownloadingThread = new AndroidUpdateDownloadThread(m_strDownloadingFile, "2" );
        // The version file always comes from one fixed host plus the path given to Init. The
        // mirror list is not used yet because it is read from this file.
        m_DownloadingThread.AddURL("https://update.example" + m_strVersionURL);
        m_DownloadingThread.start();
    }
    
    /**
     * Picks the target zip version, then either finishes or fetches the zip list. When a
     * minimarker file exists, its type, or a one-time minirequest type that is deleted after
     * reading, selects a version from the versionmini pairs.
     */
    void DownloadZiplist()
    {
        File markerfile = new File(m_strSavePath + "minimarker");
        if (markerfile.exists())
        {
        	// minimarker holds the package type; a pending minirequest overrides it once
        	String strMiniMarker = null;
        	try
        	{
        		File minimarkerfile = new File(m_strSavePath + "minimarker");
    			FileReader minimarkerfilereader = new FileReader(minimarkerfile);
    			BufferedReader minimarkerfilebufferedreader = new BufferedReader(minimarkerfilereader);
    			strMiniMarker = minimarkerfilebufferedreader.readLine();
    			
    			minimarkerfilebufferedreader.close();
    			minimarkerfilereader.close();
    			
    			File minirequestfile = new File(m_strSavePath + "minirequest");
    			if (minirequestfile.exists())
    			{
        			FileReader minirequestfilereader = new FileReader(minirequestfile);
        			BufferedReader minirequestfilebufferedreader = new BufferedReader(minirequestfilereader);
        			strMiniMarker = minirequestfilebufferedreader.readLine();
        			
        			minirequestfilebufferedreader.close();
        			minirequestfilereader.close();
        			
        			// Deleting the request makes the override apply once; later calls fall back to
        			// the minimarker type.
        			minirequestfile.delete();
    			}
    		}
    		catch (FileNotFoundException exception){	}
    		catch (IOException e){ }
            
        	if (strMiniMarker!=null)
        	{
        		// versionmini is a list of "type,version" pairs
        		String strList[] = m_strNewZipVersionMini.split(",");
        		if (strList!=null)
        		{
            		if (strList.length>0)
            		{
                		// Pairs are read in steps of two, and a trailing unpaired item is ignored.
                		// With "lite,105,full,110" and marker "full", i=2 matches and the target
                		// becomes "110". With no match, the "version" value is kept.
                		for (int i = 0;i<strList.length-1;i+=2)
                		{
                			if (strMiniMarker.equals(strList[i]))
                			{
                				m_strNewZipVersion = strList[i+1];
                				break;
                			}
                		}
            		}
        		}
        	}
        }
        // If the local data already matches the target, nothing is downloaded and the update is
        // Complete.
        if (m_strNewZipVersion.equals(GetLocalVersion()))
        {
        	m_eLauncherState = EDownloadingState.Complete;
        }
        else
        {
        	m_eLauncherState = EDownloadingState.DownloadingZipList;
        	DownloadFile("ziplist.txt","3");
        }
    }
    
    /**
     * Copies the bundled package type into both "packagetype" and "minimarker" in the save path,
     * replacing any old copies. This happens after the cache has been removed, or when no local
     * version exists, so later runs can tell which package the cache belongs to.
     */
    void ExtractingFirstZip()
    {
        try
        {
            String strTypePackage = GetPackageType();
            if (strTypePackage!=null)
            {
            	File typefile = new File (m_strSavePath+"packagetype");
            	if (typefile.exists())
            	{
            		typefile.delete();	
            	}
            	// FileOutputStream truncates on its own, so the delete above only ensures a fresh
            	// file. The bytes use the platform's default charset.
            	FileOutputStream typefileoutputstream = new FileOutputStream(typefile);
            	typefileoutputstream.write(strTypePackage.getBytes());
            	typefileoutputstream.close();
            	
            	typefile = new File (m_strSavePath+"minimarker");
            	if (typefile.exists())
            	{
            		typefile.delete();	
            	}
            	typefileoutputstream = new FileOutputStream(typefile);
            	typefileoutputstream.write(strTypePackage.getBytes());
            	typefileoutputstream.close();
            }
        }
        catch  (FileNotFoundException e){        }
        catch  (IOException e){        }
        
        // Continues to the zip list only when no extraction is running.
        if (m_ExtractThread==null)
        {
        	DownloadZiplist();
        }
    }
    
    /**
     * Called by the user of this class to leave WaitingAcceptNetwork. A pending APK version takes
     * priority; otherwise the first patch is fetched, named after the current local version.
     */
    public void StartDownload()
    {
    	if (m_strNewAPKVersion!=null)
    	{
    		m_eLauncherState = EDownloadingState.DownloadingAPK;
    		DownloadFile(m_strNewAPKVersion+".apk","4");
    	}
    	else
    	{
            m_eLauncherState = EDownloadingState.DownloadingPackage;
            // A patch is named by the version it starts from: local version "100" downloads
            // "100.zip".
            DownloadFile(GetLocalVersion()+".zip","4");
    	}
    }
    
    String GetConfig(String strSourceLine,String strConfig)
    {
    	String strCmpData = strConfig + ":";
		if (strSourceLine.startsWith(strCmpData.toLowerCase()))
			return strSourceLine.substring(strCmpData.length());
    	return null;
    }
    
    /**
     * Turns a version string into a number for ordering by removing every "-" and parsing the
     * rest: "1-02-3" becomes 1023. Null or empty input gives 0.
     */
    long GetVersionNumber(String strVersion)
    {
    	long lReturn = 0;
    	if (strVersion!= null && strVersion.length()>0)
		{
    		strVersion = strVersion.replace("-", "");
			if (strVersion!= null && strVersion.length()>0)
			{
				lReturn = Long.parseLong(strVersion);
			}
		}
    	return lReturn;
    }
    
    /**
     * Runs after a thread reports success and moves the state machine forward according to the
     * current state. Any file error during a step sets CannotOpenFile together with the exception
     * text.
     */
    void OnDownloadFileComplete()
    {
    	try
    	{
        	switch (m_eLauncherState)
            {
                // The old cache has been deleted, so the bundled package type is written back and
                // the zip list check follows.
                case RemoveOldVersion:
                    ExtractingFirstZip();
                    break;
                // Parses "key:value" lines from the version file. Reading stops at end of file or
                // at the first empty line.
                case DownloadingVersion:
                	File versionfile = new File (m_strDownloadingFile);
        			FileInputStream versionfileinputstream = new FileInputStream(versionfile);
        			InputStreamReader versionfileinputstreamreader = new InputStreamReader(versionfileinputstream, m_strCharset);
        			BufferedReader versionfilebufferedreader = new BufferedReader(versionfileinputstreamreader);

        			// Cleared first so the completeness check below only counts values found in
        			// this file.
        			m_strNewZipVersion = null;
        			m_ListURL.clear();
        			m_strNews = null;

                    String strBaseVersion = null;
        			String strTmp;
                    String strAPKVersion = null;
                    int nAPKSize = 0;
        			while ((strTmp = versionfilebufferedreader.readLine()) != null && strTmp.length() != 0)
        			{
                        // The line keyed by the platform name carries "apkVersion,apkSize". A
                        // value without exactly two fields leaves both unset.
                        String strResult = GetConfig(strTmp,AndroidClass.m_strPlatformName);
                        if (strResult!=null)
                        {
                            String[] list = strResult.split(",");
                            if (list.length == 2)
                            {
                                strAPKVersion = list[0];
                                nAPKSize = Integer.parseInt(list[1]);
                            }
                            continue;
                        }

                        strResult = GetConfig(strTmp,"baseversion");
                        if (strResult!=null)
                        {
                            strBaseVersion = strResult;
                            continue;
                        }
                        strResult = GetConfig(strTmp,"version");
                        if (strResult!=null)
                        {
                            m_strNewZipVersion = strResult;
                            continue;
                        }
                        strResult = GetConfig(strTmp,"versionmini");
                        if (strResult!=null)
                        {
                            m_strNewZipVersionMini = strResult;
                            continue;
                        }
                        strResult = GetConfig(strTmp,"url");
                        if (strResult!=null)
                        {
                            if (!strResult.endsWith("/"))
                                strResult+="/";
                            m_ListURL.add(strResult);
                            continue;
                        }
                        strResult = GetConfig(strTmp,"news");
                        if (strResult!=null)
                        {
                            // Turns the two-character sequence backslash-n into real line breaks
                            // for display.
                            m_strNews = strResult.replace("\\n","\n");
                            continue;
                        }
        			}
        			versionfilebufferedreader.close();
        			versionfileinputstreamreader.close();
					versionfileinputstream.close();
					// Every key is required, including a positive APK size. If any is missing, the
					// update stops with DownloadingNotComplete.
					if (m_strNewZipVersion == null || m_strNewZipVersionMini == null || m_ListURL.size() == 0 || m_strNews == null || strBaseVersion == null || strAPKVersion == null || nAPKSize <= 0)
					{
                        Log.e("readerror:"," newzipversion:"+ m_strNewZipVersion+"  newzipversionmini"+m_strNewZipVersionMini
                                +"  url:"+ m_ListURL.size()+"  news:"+ m_strNews+"  apk:"+strAPKVersion+"   baseversion"+strBaseVersion);
        				m_eError = EErrorString.DownloadingNotComplete;
        			} else
        			{
                        // Same APK version: the cached data is checked against the bundled data. A
                        // different APK version: the APK must be replaced first.
                        if (strAPKVersion.equals(m_strCurAPKVersion))
                        {
                            m_strNewAPKVersion = null;
                            String strCachePackage = GetCachePackageType();
                            String strPackage = GetPackageType();
                            String strRealCache = GetCacheVersion();
                            String strRealPackage = GetPackageVersion();
                            if (strCachePackage == null)
                                strCachePackage = "";
                            if (strPackage == null)
                                strPackage = "";
                            // A cache made for another package type is wiped. A missing type on
                            // either side counts as empty, so two missing types match.
                            if (strCachePackage.equals(strPackage))
                            {
                                // The cache is kept only if it is absent or newer than the bundled
                                // data. Cache "1-05" (105) over bundle "1-03" (103) is kept; an
                                // equal or older cache is deleted.
                                if (strRealCache==null || (GetVersionNumber(strRealCache)>GetVersionNumber(strRealPackage)))
                                {
                                    // The local version below is compared with the base version as
                                    // numbers.
                                    String strCurrentVersion = GetLocalVersion();
                                    // "0" is the literal fallback returned when no version is found
                                    if (strCurrentVersion != "0")
                                    {
                                        long lBaseVersion = GetVersionNumber(strBaseVersion);
                                        long lCurVersion = GetVersionNumber(strCurrentVersion);
                                        Log.e("BaseVersion:",String.valueOf(lBaseVersion));
                                        Log.e("CurVersion:",String.valueOf(lCurVersion));
                                        // Data older than the base version cannot be patched. With
                                        // base 120 and current 105 the cache is deleted; with
                                        // current 130 the zip list is fetched.
                                        if (lCurVersion<lBaseVersion)
                                        {
                                            m_eLauncherState = EDownloadingState.RemoveOldVersion;
                                            m_RemoveThread = new AndroidUpdateDeleteThread(m_strSavePath);
                                            m_RemoveThread.start();
                                        }
                                        else
                                        {
                                            DownloadZiplist();
                                        }
                                    }
                                    else
                                    {
                                        // No local version at all: the package type is recorded
                                        // before the zip list is fetched.
                                        ExtractingFirstZip();
                                    }
                                }
                                else
                                {
                                    // The cache exists but is not newer than the bundled data, so
                                    // it is deleted before anything else.
                                    m_eLauncherState = EDownloadingState.RemoveOldVersion;
                                    m_RemoveThread = new AndroidUpdateDeleteThread(m_strSavePath);
                                    m_RemoveThread.start();
                                }
                            }
                            else
                            {
                                // The cached package type differs from the bundled one, so the
                                // cache is deleted.
                                m_eLauncherState = EDownloadingState.RemoveOldVersion;
                                m_RemoveThread = new AndroidUpdateDeleteThread(m_strSavePath);
                                m_RemoveThread.start();
                            }
                        }
                        else
                        {
                            // The APK size becomes the total so the caller can show it before
                            // StartDownload is called.
                            m_strNewAPKVersion = strAPKVersion;
                            m_nAllSize = nAPKSize;
                            m_eLauncherState = EDownloadingState.WaitingAcceptNetwork;
                        }
        			}
                    break;
        			
                // Follows the chain of patches from the local version and sums their sizes to get
                // the total download.
                case DownloadingZipList:
                    File ziplistfile = new File(m_strSavePath + m_strDownloadingFileName);
                    FileReader filereader = new FileReader(ziplistfile);
					BufferedReader filebufferedreader = new BufferedReader(filereader);

					// The total is rebuilt from zero, so a repeated zip-list download does not add
					// to an old sum.
					m_nAllSize = 0;
					String strVersion = GetLocalVersion();
                    String strLine;
					// each line is "fromVersion,toVersion,size"; follow the chain up to the new version
					while ((strLine = filebufferedreader.readLine()) != null)
					{   
						// With local "100", target "102" and lines "100,101,500" and
						// "101,102,300", the version goes 100→101→102 and the total is 800. Lines
						// whose first field does not match the current version are skipped.
						String[]theList = strLine.split(",");
						if (theList != null && theList.length == 3)
						{
							if (strVersion.equals(theList[0]))
							{
								strVersion = theList[1];
								m_nAllSize += Integer.parseInt(theList[2]);
								if(strVersion.equals(m_strNewZipVersion))
									break;
							}
						}
						else
						{
							// Reading stops at the first line without exactly three fields, so
							// later lines are not considered.
							break;
						}
					}
					filebufferedreader.close();
                    filereader.close();
					// A zero total means either the local version is already the target, or no
					// line starts from it and the chain cannot be built.
					if (m_nAllSize == 0)
					{
						if (strVersion.equals(m_strNewZipVersion))
							m_eLauncherState = EDownloadingState.Complete;
						else
						{
							m_eError = EErrorString.DownloadingNotComplete;
							m_strExceptionString = null;
						}
					}
					else
					{
						m_eLauncherState = EDownloadingState.WaitingAcceptNetwork;
					}
                    break;
                    
                // After the APK arrives, the previous version's APK file is deleted and the caller
                // is left to install the new one.
                case DownloadingAPK:
                    File downloadfile = new File(m_strDownloadingFile);
                    if (downloadfile.exists())
                    {
                        // Only the file named after the running APK version is removed; other APK
                        // files in the save path stay.
                        File oldapkfile = new File(m_strSavePath+m_strCurAPKVersion+".apk");
                        if (oldapkfile.exists())
                        {
                            oldapkfile.delete();
                        }
                        m_eLauncherState = EDownloadingState.WaitingInstallAPK;
                    }
                    else
                    {
                        m_eError = EErrorString.CannotOpenFile;  
                    }
                    break;
                    
                // Counts the entries, then extracts the zip from a second stream because counting
                // consumes the first one.
                case DownloadingPackage:
                	m_ExtractFile = new File (m_strDownloadingFile);
                    if (m_ExtractFile.exists())
                    {
                    	m_eLauncherState = EDownloadingState.ExtractingZip;
    					try
    					{
    						// The counting stream is closed inside GetZipFileCount, so it is not
    						// kept here.
    						m_nExtractCount = GetZipFileCount(new FileInputStream(m_ExtractFile));
    						
    						// This stream stays open until the ExtractingZip step closes it.
    						m_ExtractStream = new FileInputStream(m_ExtractFile);
        	            	m_ExtractThread = new AndroidUpdateExtractThread(m_ExtractStream, m_strSavePath);
        	            	m_ExtractThread.start();
    					} catch (FileNotFoundException e)
                        {
                            m_eError = EErrorString.CannotOpenFile;
                            m_strExceptionString = e.toString();
                        	e.printStackTrace();
                        }
                    }
                    // A missing file or a failed open leaves no extract thread, which is reported
                    // as UnzipIOError. This overwrites CannotOpenFile when opening the file
                    // failed.
                    if (m_ExtractThread==null)
                    {
                    	m_ExtractFile = null;
                        m_eError = EErrorString.UnzipIOError;
                    }
                    break;
                // Closes the extraction stream, then continues to the zip list.
                case ExtractingFirst:
                	if (m_ExtractStream!=null)
                	{
    					try
    					{
    						m_ExtractStream.close();
    					} catch (IOException e)
    					{
    						e.printStackTrace();
    					}
    					m_ExtractStream = null;
                	}
                	DownloadZiplist();
                	break;
                // After a patch is extracted, its stream is closed and its zip file deleted before
                // the version is checked.
                case ExtractingZip:
                	if (m_ExtractStream!=null)
                	{
    					try
    					{
    						m_ExtractStream.close();
    					} catch (IOException e)
    					{
    						e.printStackTrace();
    					}
    					m_ExtractStream = null;
                	}
                	if (m_ExtractFile!=null)
                	{
                		m_ExtractFile.delete();
                		m_ExtractFile = null;
                	}
                	
                    // The local version is read again from storage, so the next patch is named
                    // after whatever version the cache now records.
                    if (GetLocalVersion().equals(m_strNewZipVersion))
                    {
                    	m_eLauncherState = EDownloadingState.Complete;
                    }
                    else
                    {
                        // Another patch is needed; the state goes back to DownloadingPackage so
                        // that the next completion extracts it too.
                        m_eLauncherState = EDownloadingState.DownloadingPackage;
                        DownloadFile(GetLocalVersion()+".zip","4");
                    } 
                    break;
            }
    	}
    	catch (FileNotFoundException e)
        {
            // Only the error is recorded; the state is not changed, so the caller must look at
            // m_eError to notice the failure.
            m_eError = EErrorString.CannotOpenFile;  
            m_strExceptionString = e.toString();
        }
        catch (IOException e)
        {
            m_eError = EErrorString.CannotOpenFile;  
            m_strExceptionString = e.toString();
        }
    }
    
    /**
     * Polled repeatedly by the owner. Each active thread's progress is copied into the public
     * fields, and a finished thread's reference is cleared before OnDownloadFileComplete runs,
     * because that method may start a new thread in the same field.
     */
    public void OnUpdate()
    {
    	if (m_DownloadingThread!=null)
        {
            // Progress and the last error text are copied on every call, so the fields follow the
            // running download.
            m_nCurFileSize = m_DownloadingThread.m_nLength;
            m_nCurFileDownloaded = m_DownloadingThread.m_nDownloaded;
            m_strExceptionString = m_DownloadingThread.m_strErrorString;

            // Any other result means the download is still running, and the thread is left in
            // place.
            switch (m_DownloadingThread.m_eDownloadResult)
            {
                case MalformedURLException:
                    m_DownloadingThread = null;
                    m_eError = EErrorString.DownloadingURLException;
                    break;
                case IOException:
                    m_DownloadingThread = null;
                    m_eError = EErrorString.DownloadingFileException;
                    break;
                case Complete:
                    m_DownloadingThread = null;
                    // A download counts as successful only when the bytes received equal the
                    // reported length. For example, 4096 of 4096 continues, while 4000 of 4096
                    // gives DownloadingNotComplete.
                    if (m_nCurFileSize == m_nCurFileDownloaded)
                    {
                    	m_nAllDownloaded += m_nCurFileDownloaded;
                        OnDownloadFileComplete();
                    } else
                    {
                        Log.e("filesizeerror:"," length:"+ m_nCurFileSize+"  downloaded"+m_nCurFileDownloaded);
                        m_eError = EErrorString.DownloadingNotComplete;
                    }
                    break;
            }
        }
    	// The extracted-entry count is refreshed on each call so progress can be compared with
    	// m_nExtractCount.
    	if (m_ExtractThread!=null)
        {
        	 m_nCurExtracted = m_ExtractThread.m_nCurExtracted;
        	 if (m_ExtractThread.m_bComplete)
             {
                 // The thread reference is cleared before the callback so that the
                 // ExtractingFirstZip check for a running extraction sees none.
                 if (m_ExtractThread.m_strErrorString==null)
                 {
                	 m_ExtractThread = null;
                     OnDownloadFileComplete();
                 } 
                 else
                 {
                     m_strExceptionString = m_ExtractThread.m_strErrorString;
                     m_eError = EErrorString.UnzipError;
                     m_ExtractThread = null;
                 }
             }
        }
    	
    	// A finished delete is judged by its result: the wipe only counts as successful if
    	// "localversion" is gone, and only then does RemoveOldVersion continue.
    	if (m_RemoveThread!=null && m_RemoveThread.m_bComplete)
        {
            File localversionfile = new File(m_strSavePath + "localversion");
            // The file still existing means the wipe did not remove the cached version, so the
            // update stops with RemoveError and an empty message.
            if (localversionfile.exists())
            {
                m_strExceptionString = "";
                m_eError = EErrorString.RemoveError;
                m_RemoveThread = null;
            }
            else
            {
                m_RemoveThread = null;
                OnDownloadFileComplete();
            }
        }
    }
}
