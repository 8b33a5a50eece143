/*
 * Shows a full-screen landscape update screen and then hands off to the game activity. onCreate
 * builds every widget by hand in an AbsoluteLayout, starts the AndroidUpdateManager and creates a
 * MainThreadTimer. Each OnUpdate call advances the manager, turns its state or error into text and
 * progress fractions, and then reruns AdjustAllWidget to place everything from the display size.
 * When the manager reports Complete, StartGame drops the updater, copies old SharedPreferences and
 * launches the game activity with the same extras. A pending APK install instead opens the system
 * installer.
 */
package com.obbenex.mssj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Map;

public class mssjProxyActivity extends Activity {
	
	/**
	 * Created with the activity and set to null by DestroyUpdater. OnUpdate checks it for null
	 * before each use, so after an error, an install hand-off, StartGame or the activity's
	 * destroy, later calls do nothing.
	 */
	AndroidUpdateManager m_UpdateManager = new AndroidUpdateManager();
	MainThreadTimer m_Timer = null;

	// View 所有Widget
	ImageView 	m_ImageBG = null;
	ImageView 	m_ImageNewsBG = null;
	ImageView   m_ProgressCur = null;
	ImageView	m_ProgressCurBG = null;
	ImageView   m_ProgressAll = null;
	ImageView	m_ProgressAllBG = null;
	TextView    m_TextVersion = null;
	TextView 	m_TextNews = null;
	TextView    m_TextState = null;
	TextView	m_TextLeft1 = null;
	TextView	m_TextLeft2 = null;
	TextView	m_TextRight1 = null;
	TextView 	m_TextRight2 = null;
	AbsoluteLayout m_Layout = null;
	
	/**
	 * Progress fractions kept between 0 and 1 by OnUpdate; AdjustAllWidget multiplies the usable
	 * bar width by them to get each fill width.
	 */
	float		m_fProgressCur = 0;
	float       m_fProgressAll = 0;
	
	/**
	 * Tracks the mobile-data confirmation dialog: None before it is considered, Waiting while
	 * shown, then OK or Cancel from the buttons or from the automatic skip.
	 */
	public enum EAlertState
	{
		None,
		Waiting,
		OK,
		Cancel
	}
	/**
	 * Never set back to None in this class, so the dialog is considered at most once per activity.
	 */
	EAlertState	m_eAlertState = EAlertState.None;
	
		
	/**
	 * The timer is destroyed before both references are cleared, so no further tick reaches an
	 * updater that is gone.
	 */
	void DestroyUpdater()
	{
		if( m_Timer != null )
			m_Timer.Destroy();
		m_Timer = null;
		m_UpdateManager = null;
	}
	
	/**
	 * Integer division truncates, so 1536 gives "1KB" and 5,000,000 gives 5,000,000/1024 = 4882,
	 * then 4882/1024 = 4, so "4MB".
	 */
	String GetSizeDesc( int nSize )
	{
		 String strRet = "";
		 if( nSize < 1024 )
		 {
			 strRet = "" + nSize;
			 strRet += "B";
		 }
		 else if( nSize < 1024 * 1024 )
		 {
			 strRet = "" + nSize / 1024;
			 strRet += "KB";
		 }
		 else
		 {
			 strRet = "" + nSize / 1024 / 1024;
			 strRet += "MB";
		 }
		 return strRet;
	}
	
	/**
	 * The updater is dropped first, so a late OnUpdate cannot run StartGame a second time.
	 */
	public void StartGame()
	{
		DestroyUpdater();
		
		// Post Start
		(new AndroidUpdatePostThread("5", true, null)).start();
		
		// Start BroadCast Receive
		BootBroadcast.CreateAlarmManager(this.getApplicationContext());
        
        // The array index chosen below selects the activity. The same array also names the old
        // preference files that copyPlayerPrefs reads, in this order.
        String classNames[] = new String[]{
	 			"com.obbenex.mssj.mssjActivity",
	 			"com.obbenex.mssj.mssjNativeActivity"};
	 	
	 	// copy old sharedpreferences
	 	copyPlayerPrefs(this, classNames);
		
		// On GINGERBREAD or later index 1, the native activity, is started; older systems get
		// index 0.
		try {
			int classIndex = 1;
			
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
		    	classIndex = 1;
			}
		    else {
		    	classIndex = 0;
			}
			
			Intent newIntent = new Intent(this, Class.forName(classNames[classIndex]));
			
	        newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        
	        // pass intent extra to new activity
		    Bundle extra = getIntent().getExtras();
			// Extras from the launching intent are forwarded, so the game activity receives the
			// same input this proxy was started with.
			if(extra != null)
			{
				newIntent.putExtras(extra);
			}
			 
			
	        // start new activity
	        startActivity(newIntent);
		} catch (ClassNotFoundException e) {
			// finish() still runs in the finally block, so a missing class closes the proxy
			// without starting anything.
			e.printStackTrace();
		}finally
		{
			finish();
		}
	}
	
	/**
	 * Resources are looked up by name at runtime in this package, so a misspelled name yields 0
	 * rather than a compile error.
	 */
	int GetIdentifier( String strResName, String strResType )
	{
		return getResources().getIdentifier( strResName, strResType, this.getPackageName() );
	}
	
	String GetIdentifierString( String strResName )
	{
		// getString with id 0 throws, so every name passed here must exist as a string resource.
		return this.getString( GetIdentifier(strResName, "string") );
	}
	
	/**
	 * Per tick: a finished manager starts the game, an error is shown and the updater dropped,
	 * otherwise the state text and progress are refreshed. In all but the install case the version
	 * text is rebuilt and the layout redone.
	 */
	public void OnUpdate()
	{
		if( m_UpdateManager == null )
			return;
		
		m_UpdateManager.OnUpdate();
		if( m_UpdateManager.m_eLauncherState == AndroidUpdateManager.EDownloadingState.Complete )
		{
			// Returns straight away because StartGame has finished the activity and nulled the
			// manager.
			StartGame();
			return;
		}
		else if( m_UpdateManager.m_eError != AndroidUpdateManager.EErrorString.NoError )
		{			
			String strError = "";
			
			switch( m_UpdateManager.m_eError )
			{
			case DownloadingNotComplete:
				strError = GetIdentifierString("androidupdateerror_notcomplete");
				break;
				
			case DownloadingURLException:
				strError = GetIdentifierString("androidupdateerror_urlexception");
				break;
				
			case DownloadingFileException:
				strError = GetIdentifierString("androidupdateerror_fileexception");
				break;
				
			case CannotOpenFile:
				strError = GetIdentifierString("androidupdateerror_cannotopenfile");
				break;
				
			case UnzipError:
				strError = GetIdentifierString("androidupdateerror_unziperror");
				break;
				
			case UnzipIOError:
				strError = GetIdentifierString("androidupdateerror_unzipioerror");
				break;
				
			case RemoveError:
				strError = GetIdentifierString("androidupdateerror_removeerror");
				break;
				
			default:
				strError = GetIdentifierString("androidupdateerror_default");
				break;
			}
			
			// Appends the file being downloaded in parentheses and the exception text on a new
			// line, when present.
			if( m_UpdateManager.m_strDownloadingFileName != null )
			{
				strError = strError + "(" + m_UpdateManager.m_strDownloadingFileName + ")";
			}
			if( m_UpdateManager.m_strExceptionString != null )
			{
				strError = strError + "\n" + m_UpdateManager.m_strExceptionString;
			}
			
			// The updater is destroyed right after this, so this message stays on screen; later
			// calls return at the null check.
			m_TextState.setText(strError);
			
			DestroyUpdater();
		}
		else
		{
			String strState = "";
			switch( m_UpdateManager.m_eLauncherState )
			{
			case WaitingAcceptNetwork:
				// Runs once on the first tick in this state. Later ticks see Waiting, OK or Cancel
				// and skip it.
				if( m_eAlertState == EAlertState.None )
				{
					boolean bDialog = true;
					// Check WIFI
					ConnectivityManager conn = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
					// Downloads under 2 MB (2,097,152 bytes) never ask. Larger ones skip the
					// dialog only when a network is available and Wi-Fi is connected. With no
					// active network the dialog is still shown.
					if( m_UpdateManager.m_nAllSize < 2 * 1024 * 1024 )
					{
						bDialog = false;
					}
					else if( conn != null && conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isAvailable() )
					{
						if( conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED )
						{
							bDialog = false;
						}
					}
					
					if( bDialog )
					{
						m_eAlertState = EAlertState.Waiting;
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						alert.setTitle(GetIdentifierString("androidupdate_needupdate"));
						// Message is the notice text followed by the total size from GetSizeDesc,
						// such as "…4MB".
						alert.setMessage(GetIdentifierString("androidupdate_notwifi") + GetSizeDesc(m_UpdateManager.m_nAllSize));
						alert.setPositiveButton(GetIdentifierString("androidupdate_btnupdate"), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The buttons only record the answer; the next OnUpdate tick acts
								// on it.
								dialog.dismiss();
								m_eAlertState = EAlertState.OK;
							}
						});
						alert.setNegativeButton(GetIdentifierString("androidupdate_btnexitgame"), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								m_eAlertState = EAlertState.Cancel;
							}
						});
						alert.create().show();
					}
					else
					{
						m_eAlertState = EAlertState.OK;
					}
				}
				else if( m_eAlertState == EAlertState.Waiting )
				{
					// waiting for the user to answer the dialog
				}
				else if( m_eAlertState == EAlertState.OK )
				{
					// Called on every tick while the manager is still in WaitingAcceptNetwork with
					// the answer OK.
					m_UpdateManager.StartDownload();
				}
				else
				{
					// Cancel drops the updater and ends the whole process rather than only this
					// activity.
					DestroyUpdater();
					System.exit(0);
				}
				break;
				
			case DownloadingVersion:
				strState = GetIdentifierString("androidupdatestate_downloadingversion");
				break;
				
			case DownloadingPackage:
				strState = GetIdentifierString("androidupdatestate_downloadingpackage");
				break;
				
			case RemoveOldVersion:
				strState = GetIdentifierString("androidupdatestate_removeoldversion");
				break;
				
			case ExtractingZip:
				strState = GetIdentifierString("androidupdatestate_extractingzip");
				break;
				
			case ExtractingFirst:
				strState = GetIdentifierString("androidupdatestate_extractingfirst");
				break;
				
			case DownloadingZipList:
				strState =  GetIdentifierString("androidupdatestate_downloadingziplist");
				break;
				
				
			case DownloadingAPK:
				strState =  GetIdentifierString("androidupdatestate_downloadingapk");
				break;
				
			case WaitingInstallAPK:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Points the installer at the downloaded file path through a file URI with the APK
				// MIME type.
				intent.setDataAndType(Uri.parse("file://" + m_UpdateManager.m_strDownloadingFile), "application/vnd.android.package-archive");
				this.startActivity(intent);
				// Returns early, skipping the version text and layout, since the manager is now
				// null.
				DestroyUpdater();
				// the update manager is gone now
				return;
				
			}
			// Extraction states use the counter text instead of byte progress. Every other state
			// computes progress, but only while downloading the APK or a package.
			if( m_UpdateManager.m_eLauncherState != AndroidUpdateManager.EDownloadingState.ExtractingZip
					&& m_UpdateManager.m_eLauncherState != AndroidUpdateManager.EDownloadingState.ExtractingFirst )
			{
				if( m_UpdateManager.m_eLauncherState == AndroidUpdateManager.EDownloadingState.DownloadingAPK
						|| m_UpdateManager.m_eLauncherState == AndroidUpdateManager.EDownloadingState.DownloadingPackage )
				{
					if( m_UpdateManager.m_nCurFileSize > 0 )
					{
						// Float division before assignment; 512 KB of 1 MB downloaded gives 0.5.
						// It is clamped to 1 in case the downloaded count runs past the reported
						// size.
						m_fProgressCur = (float)m_UpdateManager.m_nCurFileDownloaded / m_UpdateManager.m_nCurFileSize;
						if( m_fProgressCur > 1 )
						{
							m_fProgressCur = 1;
						}
						
						m_TextRight1.setText(GetSizeDesc(m_UpdateManager.m_nCurFileDownloaded) + "/" + GetSizeDesc(m_UpdateManager.m_nCurFileSize));
					}
					else
					{
						m_fProgressCur = 0;
					}
	
					if( m_UpdateManager.m_nAllSize > 0 )
					{
						// Overall progress adds the bytes of the file in progress to the bytes of
						// files already finished. For example 3 MB done plus 1 MB current of a 8
						// MB total gives 0.5.
						int nAllDownloaded = m_UpdateManager.m_nAllDownloaded + m_UpdateManager.m_nCurFileDownloaded; 
						m_fProgressAll = (float)nAllDownloaded / m_UpdateManager.m_nAllSize;
						if( m_fProgressAll > 1 )
						{
							m_fProgressAll = 1;
						}
						m_TextRight2.setText( GetSizeDesc(nAllDownloaded) + "/" + GetSizeDesc(m_UpdateManager.m_nAllSize));
					}
					else
					{
						m_fProgressAll = 0;
					}
				}
				else
				{
					// Non-download states such as version or list fetching show empty bars.
					m_fProgressCur = 0;
					m_fProgressAll = 0;
				}
				
			}
			else
			{
				// Appends the processed count, such as "(…12/40)", to the extraction state text.
				// m_fProgressAll keeps its last value here.
				strState = strState + "(" + GetIdentifierString("androidupdatestate_extractingprocessed") + m_UpdateManager.m_nCurExtracted + "/" + m_UpdateManager.m_nExtractCount + ")" ;
				
				m_fProgressCur = 1;
				
				// Shows the current file size over itself, matching the full current bar set just
				// above.
				m_TextRight1.setText(GetSizeDesc(m_UpdateManager.m_nCurFileSize) + "/" + GetSizeDesc(m_UpdateManager.m_nCurFileSize) );
				
			}
			
			// The manager can only be null here after the Cancel path, which has already exited,
			// so this check keeps the news update from failing.
			if( m_UpdateManager != null )
			{
				if( m_UpdateManager.m_strNews != null )
					m_TextNews.setText(m_UpdateManager.m_strNews);
			}
				
			m_TextState.setText( strState );
		}
		
		// Builds two lines, the local version and the new version. "0" stands in for either when
		// it is unknown or the updater is gone.
		String strVersion = GetIdentifierString("androidupdatestate_curversion");
		if( m_UpdateManager != null )
		{
			if( m_UpdateManager.m_strLocalVersion != null ) strVersion = strVersion + m_UpdateManager.m_strLocalVersion;
			else strVersion = strVersion + "0";
		}
		else strVersion = strVersion + "0";
		strVersion = strVersion + "\n";
		strVersion = strVersion + GetIdentifierString("androidupdatestate_newversion");
		if( m_UpdateManager != null )
		{
			if( m_UpdateManager.m_strNewZipVersion != null ) strVersion = strVersion + m_UpdateManager.m_strNewZipVersion;
			else strVersion = strVersion + "0";
		}
		else strVersion = strVersion + "0";
		m_TextVersion.setText(strVersion);
		
		// Runs every tick because bar widths depend on the new fractions and the news box needs
		// the measured text size.
		AdjustAllWidget();
		
	}
	
	/**
	 * Positions every widget in absolute pixels from the display size. onCreate calls it before
	 * the first layout pass, and OnUpdate calls it again on every tick.
	 */
	protected void AdjustAllWidget() {
		Display display = getWindowManager().getDefaultDisplay(); 
		int nWindowWidth = display.getWidth();
		int nWindowHeight = display.getHeight();
		
	 	//背景
		{
		  	// Background fills the whole window; FIT_CENTER then scales the image inside it.
		  	AbsoluteLayout.LayoutParams abLayoutParams = (AbsoluteLayout.LayoutParams) m_ImageBG.getLayoutParams();
	 		if (abLayoutParams != null)
	 		{
	 			abLayoutParams.x = 0;
	 			abLayoutParams.y = 0;
	 			abLayoutParams.width = nWindowWidth;
	 			abLayoutParams.height = nWindowHeight;
	 			m_ImageBG.setLayoutParams(abLayoutParams);
	 		}
		}
	 	
	 	//New
	 	{
	 		AbsoluteLayout.LayoutParams abLayoutParams = (AbsoluteLayout.LayoutParams) m_TextNews.getLayoutParams();
	 		if (abLayoutParams != null)
	 		{
	 			// Width and height are 0 until the view has been measured. So the first call from
	 			// onCreate leaves the news box background at alpha 0, and a later tick makes it
	 			// visible.
	 			if( m_TextNews.getWidth() > 0 && m_TextNews.getHeight() > 0 )
	 			{
		 			m_TextNews.setTextColor(Color.YELLOW);
		 			m_ImageNewsBG.setAlpha(255);
		 			// Centers the news text and lifts it 40 px. The background box extends 15 px
		 			// past the text on every side, hence -15 and +30.
		 			int nNewX = (nWindowWidth - m_TextNews.getWidth()) / 2;
		 			int nNewY = (nWindowHeight - m_TextNews.getHeight()) / 2 - 40;
		 			abLayoutParams.x = nNewX;
		 			abLayoutParams.y = nNewY;
		 			m_TextNews.setLayoutParams(abLayoutParams);
		 			
		 			abLayoutParams = (AbsoluteLayout.LayoutParams) m_ImageNewsBG.getLayoutParams();
		 			abLayoutParams.x = nNewX - 15;
		 			abLayoutParams.y = nNewY - 15;
		 			abLayoutParams.width = m_TextNews.getWidth() + 30;
		 			abLayoutParams.height = m_TextNews.getHeight() + 30;
		 			m_ImageNewsBG.setLayoutParams(abLayoutParams);
	 			}
	 		}
	 		else
	 		{
	 			// Hides the news background if the text view has no layout params.
	 			m_ImageNewsBG.setVisibility(View.GONE);
	 		}
	 	}
	 	
	 	//版本
		{
		  	AbsoluteLayout.LayoutParams abLayoutParams = (AbsoluteLayout.LayoutParams) m_TextVersion.getLayoutParams();
	 		if (abLayoutParams != null)
	 		{
	 			abLayoutParams.x = 0;
	 			abLayoutParams.y = 0;
	 			m_TextVersion.setLayoutParams(abLayoutParams);
	 		}
		}
	 		 	
	 	//状态
	 	{
	 		// Screen is split into fifths: labels take one fifth on each side and the bars the
	 		// middle three. With a width of 1280 that is 256 for each label and 768 for the bar.
	 		int nStateWidth = nWindowWidth / 5;
	 		int nBarWidth = nWindowWidth - nStateWidth * 2;
	 		int nTextHeight = (int) m_TextLeft1.getTextSize();
	 		// Padding scales with bar width and text size. With width 768: 20*768/688.0 = 22.3, so
	 		// 22 px. With text size 47: 10*47/47.0 = 10 px. The integer product is taken before
	 		// the float division.
	 		int nBarXPadding = (int)( 20 * nBarWidth / 688.0f);
	 		int nBarYPadding = (int)( 10 * nTextHeight / 47.0f);
	 		// Rows are spaced one and a half text heights apart. The top bar sits two row steps
	 		// above the bottom of the window and the bottom bar one step above it; with text size
	 		// 47 the step is 70 px.
	 		int nProgressBarYDelta = (int)(nTextHeight * 1.5f);
	 		
		  	AbsoluteLayout.LayoutParams abLayoutParams = (AbsoluteLayout.LayoutParams) m_TextState.getLayoutParams();
	 		if (abLayoutParams != null)
	 		{
	 			abLayoutParams.x = 0;
	 			abLayoutParams.y = 0;
	 			abLayoutParams.width = nWindowWidth;
	 			// State text ends 10 px above the top bar row and has bottom gravity, so it sits
	 			// just above the bars.
	 			abLayoutParams.height = nWindowHeight - nProgressBarYDelta * 2 - 10;
	 			m_TextState.setLayoutParams(abLayoutParams);
	 		}
	 		abLayoutParams = (AbsoluteLayout.LayoutParams) m_TextLeft1.getLayoutParams();
	 		if (abLayoutParams != null)
	 		{
	 			abLayoutParams.x = 0;
	 			// Labels sit 5 px higher than their bars.
	 			abLayoutParams.y = nWindowHeight - nProgressBarYDelta * 2 - 5;
	 			abLayoutParams.width = nStateWidth;
	 			m_TextLeft1.setLayoutParams(abLayoutParams);
	 		}
	 		abLayoutParams = (AbsoluteLayout.LayoutParams) m_TextLeft2.getLayoutParams();
	 		if (abLayoutParams != null)
	 		{
	 			abLayoutParams.x = 0;
	 			abLayoutParams.y = nWindowHeight - nProgressBarYDelta - 5;
	 			abLayoutParams.width = nStateWidth;
	 			m_TextLeft2.setLayoutParams(abLayoutParams);
	 		}
	 		abLayoutParams = (AbsoluteLayout.LayoutParams) m_TextRight1.getLayoutParams();
	 		if (abLayoutParams != null)
	 		{
	 			abLayoutParams.x = nWindowWidth - nStateWidth;
	 			abLayoutParams.y = nWindowHeight - nProgressBarYDelta * 2 - 5;
	 			abLayoutParams.width = nStateWidth;
	 			m_TextRight1.setLayoutParams(abLayoutParams);
	 		}
	 		abLayoutParams = (AbsoluteLayout.LayoutParams) m_TextRight2.getLayoutParams();
	 		if (abLayoutParams != null)
	 		{
	 			abLayoutParams.x = nWindowWidth - nStateWidth;
	 			abLayoutParams.y = nWindowHeight - nProgressBarYDelta - 5;
	 			abLayoutParams.width = nStateWidth;
	 			m_TextRight2.setLayoutParams(abLayoutParams);
	 		}
	 		
	 		abLayoutParams = (AbsoluteLayout.LayoutParams) m_ProgressCurBG.getLayoutParams();
	 		if (abLayoutParams != null)
	 		{
	 			abLayoutParams.x = nStateWidth;
	 			abLayoutParams.y = nWindowHeight - nProgressBarYDelta * 2;
	 			abLayoutParams.width = nBarWidth;
	 			abLayoutParams.height = nTextHeight;
	 			m_ProgressCurBG.setLayoutParams(abLayoutParams);
	 		}
	 		abLayoutParams = (AbsoluteLayout.LayoutParams) m_ProgressCur.getLayoutParams();
	 		if (abLayoutParams != null)
	 		{
	 			abLayoutParams.x = nStateWidth + nBarXPadding;
	 			abLayoutParams.y = nWindowHeight - nProgressBarYDelta * 2 + nBarYPadding;
	 			// Fill is inset by the padding inside its background bar. With width 768, padding
	 			// 22 and fraction 0.5, the fill is (768-44)*0.5 = 362 px.
	 			abLayoutParams.width = (int) ((nBarWidth - nBarXPadding * 2) * m_fProgressCur);
	 			abLayoutParams.height = nTextHeight - nBarYPadding * 2;
	 			m_ProgressCur.setLayoutParams(abLayoutParams);
	 		}
	 		
	 		abLayoutParams = (AbsoluteLayout.LayoutParams) m_ProgressAllBG.getLayoutParams();
	 		if (abLayoutParams != null)
	 		{
	 			abLayoutParams.x = nStateWidth;
	 			abLayoutParams.y = nWindowHeight - nProgressBarYDelta;
	 			abLayoutParams.width = nBarWidth;
	 			abLayoutParams.height = nTextHeight;
	 			m_ProgressAllBG.setLayoutParams(abLayoutParams);
	 		}
	 		abLayoutParams = (AbsoluteLayout.LayoutParams) m_ProgressAll.getLayoutParams();
	 		if (abLayoutParams != null)
	 		{
	 			abLayoutParams.x = nStateWidth + nBarXPadding;
	 			abLayoutParams.y = nWindowHeight - nProgressBarYDelta + nBarYPadding;
	 			abLayoutParams.width = (int) ((nBarWidth - nBarXPadding * 2) * m_fProgressAll);
	 			abLayoutParams.height = nTextHeight - nBarYPadding * 2;
	 			m_ProgressAll.setLayoutParams(abLayoutParams);
	 		}
	 	}
	}

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags and title request are set before setContentView below, which the title
        // request needs.
        super.onCreate(savedInstanceState);
        
        // Set Full Screen
        this.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);  
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
              
        m_Layout = new AbsoluteLayout(this);
        
        // 背景
        m_ImageBG = new ImageView( this );
        m_ImageBG.setImageResource( GetIdentifier("updatebg", "drawable") );
        m_ImageBG.setScaleType(ScaleType.FIT_CENTER);
        
     	// 新闻背景
        m_ImageNewsBG = new ImageView( this );
        m_ImageNewsBG.setImageResource( GetIdentifier("newsbg", "drawable") );
        m_ImageNewsBG.setScaleType(ScaleType.FIT_XY);
        // Starts invisible; AdjustAllWidget raises alpha once the news text has been measured.
        m_ImageNewsBG.setAlpha(0);
        
		
		// 进度
		m_ProgressCur = new ImageView( this );
		m_ProgressCur.setImageResource( GetIdentifier("progress", "drawable") );
		m_ProgressCur.setScaleType(ScaleType.FIT_XY);
		
		m_ProgressCurBG = new ImageView( this );
		m_ProgressCurBG.setImageResource( GetIdentifier("progressbg", "drawable") );
		m_ProgressCurBG.setScaleType(ScaleType.FIT_XY);
		
		m_ProgressAll = new ImageView( this );
		m_ProgressAll.setImageResource( GetIdentifier("progress", "drawable") );
		m_ProgressAll.setScaleType(ScaleType.FIT_XY);
		
		m_ProgressAllBG = new ImageView( this );
		m_ProgressAllBG.setImageResource( GetIdentifier("progressbg", "drawable") );
		m_ProgressAllBG.setScaleType(ScaleType.FIT_XY);
		
		m_TextState = new TextView( this );
		m_TextState.setTextColor(Color.WHITE);
		m_TextState.setShadowLayer(1, 1, 1, Color.BLACK);
		m_TextState.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		
		m_TextNews = new TextView( this );
		m_TextNews.setTextColor(Color.WHITE);
		m_TextNews.setShadowLayer(1, 1, 1, Color.BLACK);
		 
     	m_TextVersion = new TextView( this );
     	m_TextVersion.setTextColor(Color.WHITE);
     	m_TextVersion.setShadowLayer(1, 1, 1, Color.BLACK);
     	 
     	m_TextLeft1 = new TextView( this );
     	m_TextLeft1.setTextColor(Color.WHITE);
     	m_TextLeft1.setShadowLayer(1, 1, 1, Color.BLACK);
     	m_TextLeft1.setGravity(Gravity.RIGHT);
     	m_TextLeft1.setText(GetIdentifierString("androidupdatestate_curprogress"));
     	
     	m_TextLeft2 = new TextView( this );
     	m_TextLeft2.setTextColor(Color.WHITE);
     	m_TextLeft2.setShadowLayer(1, 1, 1, Color.BLACK);
     	m_TextLeft2.setGravity(Gravity.RIGHT);
     	m_TextLeft2.setText(GetIdentifierString("androidupdatestate_allprogress"));
     	 
     	m_TextRight1 = new TextView( this );
     	m_TextRight1.setTextColor(Color.WHITE);
     	m_TextRight1.setShadowLayer(1, 1, 1, Color.BLACK);
     	 
     	m_TextRight2 = new TextView( this );
     	m_TextRight2.setTextColor(Color.WHITE);
     	m_TextRight2.setShadowLayer(1, 1, 1, Color.BLACK);
     	
     	 
        // In AbsoluteLayout, views added later draw on top of earlier ones, so this order sets the
        // stacking.
        m_Layout.addView(m_ImageBG);
        m_Layout.addView(m_ImageNewsBG);
        m_Layout.addView(m_ProgressCur);
        m_Layout.addView(m_ProgressAll);
        m_Layout.addView(m_ProgressCurBG);
        m_Layout.addView(m_ProgressAllBG);
        m_Layout.addView(m_TextVersion);
        m_Layout.addView(m_TextNews);
        m_Layout.addView(m_TextState);
        m_Layout.addView(m_TextLeft1);
        m_Layout.addView(m_TextLeft2);
        m_Layout.addView(m_TextRight1);
        m_Layout.addView(m_TextRight2);
        // Runs before any view is measured, so only the size-independent positions take effect
        // now.
        AdjustAllWidget();
        
		this.setContentView(m_Layout);
        
        // Starts the updater only after the content view exists, so its callbacks have widgets to
        // update. The timer is created last.
        m_UpdateManager.Init( "GBK", AndroidClass.m_strAPKVersion, AndroidClass.m_strVersionURL, this );
        m_Timer = new MainThreadTimer(this);
    }
    
    @Override
    protected void onDestroy() {
        // Backing out or a destroy while updating stops the ticks, so nothing runs or starts later.
        DestroyUpdater();
        super.onDestroy();
    }
    
    
	/**
	 * 当前包名下的SharedPreferences为空时, 从旧的SharedPreferences复制数据
	 * @param context
	 * @param srcPackageNames 需要复制的SharedPreferences名称
	 */
    
	protected static void copyPlayerPrefs(Context context, String[] srcPackageNames){
		// The destination file is named after the current package. A non-empty destination is
		// never overwritten, so the copy happens at most once.
		SharedPreferences outPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		if(outPrefs.getAll().isEmpty() == false) return;
		SharedPreferences.Editor outPrefsEditor = outPrefs.edit();
		// All sources share one editor and are committed after each source. A key in a later
		// source overwrites the same key from an earlier one, so the second class name wins.
		for (int i = 0; i < srcPackageNames.length; i++) {
			SharedPreferences inPrefs = context.getSharedPreferences(srcPackageNames[i], Context.MODE_PRIVATE);
			Map<String, ?> inPrefsMap = inPrefs.getAll();
			if(inPrefsMap.isEmpty()) continue;
			Iterator<?> inPrefsIt = inPrefsMap.entrySet().iterator();
			while (inPrefsIt.hasNext()) {
				Map.Entry entry = (Map.Entry) inPrefsIt.next();
				Object v = entry.getValue();
				// Only Integer, Float and String values are copied; values of any other type are
				// left behind.
				if(v.getClass() == Integer.class){
					outPrefsEditor.putInt((String) entry.getKey(), (Integer)v);
				}else if(v.getClass() == Float.class){
					outPrefsEditor.putFloat((String) entry.getKey(), (Float)v);
				}else if(v.getClass() == String.class){
					outPrefsEditor.putString((String) entry.getKey(), (String)v);
				}
			}
			outPrefsEditor.commit();
		}
	}
    
}
