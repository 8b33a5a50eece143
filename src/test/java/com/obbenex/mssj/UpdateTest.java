/*
 * Tests the launcher's update flow against a local HTTP server that serves version.txt,
 * ziplist.txt (lines of from-version, to-version and size) and zips that each hold a new
 * localversion and a data file. Most tests launch mssjProxyActivity and advance the main looper
 * until m_UpdateManager is cleared, then check the save folder, the texts shown and the activity
 * started. Others set AndroidUpdateManager fields by hand and call a single step, or call helpers
 * directly. The statistics test captures System.out to read what the post threads print.
 */
package com.obbenex.mssj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.AbsoluteLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder m_Site = new TemporaryFolder();
    HttpServer m_Server;
    String m_strHost;
    Context m_Context = RuntimeEnvironment.getApplication();
    File m_Save = m_Context.getExternalFilesDir(null);

    @Before
    public void StartServer() throws Exception {
        // Port 0 picks a free port; the version URL starts with ":" and the port because it is
        // appended to the update host.
        m_Server = UpdateServer.Start(m_Site.getRoot().getPath(), 0);
        m_strHost = "https://update.example:" + m_Server.getAddress().getPort();
        AndroidClass.m_strVersionURL = ":" + m_Server.getAddress().getPort() + "/version.txt";
        AndroidClass.m_strPostInfoURL = m_strHost + "/postinfo";
        // The post thread's static fields are reset so each test starts from the same statistics
        // state.
        AndroidUpdatePostThread.m_strUUID = null;
        AndroidUpdatePostThread.m_strIsFirst = "0";
    }

    @After
    public void StopServer() {
        // A delay of 0 closes the server at once.
        m_Server.stop(0);
    }

    void Write(File file, String strText) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), strText.getBytes());
    }

    void Serve(String strName, String strText) throws Exception {
        Write(new File(m_Site.getRoot(), strName), strText);
    }

    void ServeVersion(String strAPK, String strBase) throws Exception {
        // The news value holds a literal backslash-n, which the app is expected to show as a line
        // break.
        Serve("version.txt", "android:" + strAPK + ",5000\nbaseversion:" + strBase + "\nversion:101\nversionmini:full,102\nurl:" + m_strHost + "\nnews:Hello\\nplayers\n");
    }

    void ServeZip(String strName, String strNextVersion, String strDataFile) throws Exception {
        // Both entries hold the next version, so extracting a zip moves localversion one step
        // along the chain.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(m_Site.getRoot(), strName)));
        for (String strEntry : new String[]{"localversion", strDataFile}) {
            zip.putNextEntry(new ZipEntry(strEntry));
            zip.write(strNextVersion.getBytes());
        }
        zip.close();
    }

    mssjProxyActivity Launch(Intent intent) {
        // setup() runs create, start and resume, which starts the update.
        return Robolectric.buildActivity(mssjProxyActivity.class, intent).setup().get();
    }

    void Run(BooleanSupplier done) throws Exception {
        // Up to 400 rounds, each of 100 ms of looper time, so MainThreadTimer ticks, and 20 ms of
        // real sleep so the worker threads make progress.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    String Text(String strName) {
        // Resources are looked up by name, so expected texts follow the app's string resources.
        return m_Context.getString(m_Context.getResources().getIdentifier(strName, "string", m_Context.getPackageName()));
    }

    @Test
    public void ResourceUpdateDownloadsAndExtractsTheChainThenStartsTheGame() throws Exception {
        // There is no local version, so the chain 100 → 101 → 102 is downloaded and extracted in
        // order.
        ServeVersion("1.0.0", "100");
        Serve("ziplist.txt", "100,101,130\n101,102,130\n");
        ServeZip("100.zip", "101", "data/a.txt");
        ServeZip("101.zip", "102", "data/b.txt");
        mssjProxyActivity activity = Launch(new Intent().putExtra("level", 7));
        Run(() -> activity.m_UpdateManager == null);

        assertEquals("102", new String(Files.readAllBytes(new File(m_Save, "localversion").toPath())).trim());
        assertTrue(new File(m_Save, "data/a.txt").exists() && new File(m_Save, "data/b.txt").exists());
        // The downloaded zip is not left in the save folder.
        assertFalse(new File(m_Save, "101.zip").exists());
        // versionmini "full,102" is expected to leave "full" in minimarker.
        assertEquals("full", new String(Files.readAllBytes(new File(m_Save, "minimarker").toPath())));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.obbenex.mssj.mssjNativeActivity", started.getComponent().getClassName());
        // The launching intent's extras must reach the native activity.
        assertEquals(7, started.getIntExtra("level", 0));
        assertTrue(activity.isFinishing());
        AlarmManager alarms = (AlarmManager) m_Context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(5 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void ApkUpdateOpensTheInstaller() throws Exception {
        // The served APK version 2.0.0 differs from AndroidClass's 1.0.0, so the APK is downloaded
        // instead of zips.
        ServeVersion("2.0.0", "100");
        Serve("2.0.0.apk", "new client");
        mssjProxyActivity activity = Launch(new Intent());
        Run(() -> activity.m_UpdateManager == null);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("file://" + m_Save.getAbsolutePath() + "/2.0.0.apk", started.getData().toString());
        assertEquals("application/vnd.android.package-archive", started.getType());
    }

    @Test
    public void VersionFileMissingAKeyShowsNotComplete() throws Exception {
        // The news line is missing, so the manager stops with the not-complete error naming
        // version.txt.
        Serve("version.txt", "android:1.0.0,5000\nbaseversion:100\nversion:101\nversionmini:full,102\nurl:" + m_strHost + "\n");
        mssjProxyActivity activity = Launch(new Intent());
        Run(() -> activity.m_UpdateManager == null);

        assertEquals(Text("androidupdateerror_notcomplete") + "(version.txt)", activity.m_TextState.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void FailedDownloadShowsItsErrorBelowTheNewsAndVersions() throws Exception {
        ServeVersion("1.0.0", "100");
        // ziplist.txt names 100.zip, but it is not served, so the download fails with
        // FileNotFoundException.
        Serve("ziplist.txt", "100,101,130\n");
        mssjProxyActivity activity = Launch(new Intent());
        Run(() -> activity.m_TextVersion.getText().toString().endsWith("102"));
        assertEquals(Text("androidupdatestate_curversion") + "100\n" + Text("androidupdatestate_newversion") + "102", activity.m_TextVersion.getText().toString());
        assertEquals("Hello\nplayers", activity.m_TextNews.getText().toString());
        Run(() -> activity.m_UpdateManager == null);

        assertTrue(activity.m_TextState.getText().toString().startsWith(Text("androidupdateerror_fileexception") + "(100.zip)\njava.io.FileNotFoundException"));
        int nWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        // The overall progress background starts at one fifth of the screen width, e.g. 800 / 5 =
        // 160 px.
        assertEquals(nWidth / 5, ((AbsoluteLayout.LayoutParams) activity.m_ProgressAllBG.getLayoutParams()).x);
    }

    @Test
    public void LargeUpdateOffWifiAsksFirstAndUpdateDownloads() throws Exception {
        ServeVersion("1.0.0", "100");
        // 3145728 bytes is 3 × 1048576, shown as "3MB" in the question before anything is
        // extracted.
        Serve("ziplist.txt", "100,102,3145728\n");
        ServeZip("100.zip", "102", "data/a.txt");
        mssjProxyActivity activity = Launch(new Intent());
        Run(() -> activity.m_eAlertState == mssjProxyActivity.EAlertState.Waiting);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Text("androidupdate_notwifi") + "3MB", shadowOf(dialog).getMessage().toString());
        assertFalse(new File(m_Save, "localversion").exists());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run(() -> activity.m_UpdateManager == null);
        assertEquals("com.obbenex.mssj.mssjNativeActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void CacheBelowBaseVersionIsRemovedBeforeTheZipList() throws Exception {
        // baseversion 102 is above the cached 101, so the cached data and localversion must be
        // removed first.
        ServeVersion("1.0.0", "102");
        Write(new File(m_Save, "packagetype"), "full");
        Write(new File(m_Save, "localversion"), "101");
        Write(new File(m_Save, "data/old.dat"), "old");
        mssjProxyActivity activity = Launch(new Intent());
        Run(() -> activity.m_UpdateManager == null);

        assertFalse(new File(m_Save, "data").exists() || new File(m_Save, "localversion").exists());
        assertTrue(new File(m_Save, "minimarker").exists());
        // ziplist.txt is not served, so the error names it after the removal.
        assertTrue(activity.m_TextState.getText().toString().contains("(ziplist.txt)"));
    }

    @Test
    public void StatisticsPostsCarryTheDeviceAndStep() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes every print visible to the polling check at once, and the finally block
        // restores the real stream.
        System.setOut(new PrintStream(printed, true));
        try {
            Launch(new Intent());
            Run(() -> printed.toString().contains("step=0") && printed.toString().contains("step=2"));
        }
        finally {
            System.setOut(out);
        }
        // The device id the app saved must be the uuid that every post carries.
        String strUUID = new String(Files.readAllBytes(new File(m_Save, "deviceid").toPath()));
        assertTrue(printed.toString().contains("os=0 uuid=" + strUUID + " is_first=1 step=0 status=0 imei="));
        assertTrue(printed.toString().contains("client_ver=1.0.0"));
        // Nothing is served here, so a download fails and its post carries status=1 with the
        // exception text.
        assertTrue(printed.toString().contains("uuid=" + strUUID + " is_first=1 step=2 status=1 additional=java.io.FileNotFoundException"));
    }

    @Test
    public void LocalVersionSurvivingTheRemovalShowsRemoveError() throws Exception {
        mssjProxyActivity activity = Launch(new Intent());
        AndroidUpdateManager manager = Manager("101", "102");
        // The thread is run on an empty folder and synchronously, so the localversion that Manager
        // wrote survives and OnUpdate reports the removal error.
        manager.m_RemoveThread = new AndroidUpdateDeleteThread(m_Site.newFolder().getPath());
        manager.m_RemoveThread.run();
        activity.m_UpdateManager = manager;
        activity.OnUpdate();
        assertEquals(Text("androidupdateerror_removeerror") + "\n", activity.m_TextState.getText().toString());
    }

    AndroidUpdateManager Manager(String strLocalVersion, String strNewVersion) throws Exception {
        AndroidUpdateManager manager = new AndroidUpdateManager();
        // The save path needs a trailing '/', and the local version is written to disk because the
        // manager reads it from there.
        manager.m_strSavePath = m_Save.getAbsolutePath() + "/";
        Write(new File(m_Save, "localversion"), strLocalVersion);
        manager.m_strNewZipVersion = strNewVersion;
        return manager;
    }

    @Test
    public void ZipListFollowsTheChainFromTheLocalVersionAndSumsItsSizes() throws Exception {
        AndroidUpdateManager manager = Manager("100", "102");
        Write(new File(m_Save, "ziplist.txt"), "99,100,1\n100,101,10\n101,102,20\n102,103,40\n");
        manager.m_strDownloadingFileName = "ziplist.txt";
        manager.m_eLauncherState = AndroidUpdateManager.EDownloadingState.DownloadingZipList;
        manager.OnDownloadFileComplete();
        assertEquals(30, manager.m_nAllSize);
        assertEquals(AndroidUpdateManager.EDownloadingState.WaitingAcceptNetwork, manager.m_eLauncherState);

        manager = Manager("98", "102");
        manager.m_strDownloadingFileName = "ziplist.txt";
        manager.m_eLauncherState = AndroidUpdateManager.EDownloadingState.DownloadingZipList;
        // No line starts at 98, so the chain cannot reach 102.
        manager.OnDownloadFileComplete();
        assertEquals(AndroidUpdateManager.EErrorString.DownloadingNotComplete, manager.m_eError);
    }

    @Test
    public void VersionMiniIsPickedByMiniMarkerOrOnceByMiniRequest() throws Exception {
        AndroidUpdateManager manager = Manager("103", "102");
        // versionmini holds name and version pairs; minimarker "full" selects 103, which equals
        // the local version, so no download follows.
        manager.m_strNewZipVersionMini = "mini,101,full,103";
        Write(new File(m_Save, "minimarker"), "full");
        manager.DownloadZiplist();
        assertEquals("103", manager.m_strNewZipVersion);
        assertEquals(AndroidUpdateManager.EDownloadingState.Complete, manager.m_eLauncherState);

        // minirequest "mini" selects 101 and is deleted, so it applies once.
        Write(new File(m_Save, "minirequest"), "mini");
        Write(new File(m_Save, "localversion"), "101");
        manager.DownloadZiplist();
        assertEquals("101", manager.m_strNewZipVersion);
        assertFalse(new File(m_Save, "minirequest").exists());
    }

    @Test
    public void SizeDescUsesWholeUnits() {
        mssjProxyActivity activity = new mssjProxyActivity();
        assertEquals("1023B", activity.GetSizeDesc(1023));
        // Sizes are divided down to whole units: 1536 / 1024 = 1.5 gives 1KB, and 5000000 /
        // 1048576 ≈ 4.77 gives 4MB.
        assertEquals("1KB", activity.GetSizeDesc(1536));
        assertEquals("4MB", activity.GetSizeDesc(5000000));
    }

    @Test
    public void PlayerPrefsAreCopiedOnceLaterSourceWinning() {
        String[] names = {"com.obbenex.mssj.mssjActivity", "com.obbenex.mssj.mssjNativeActivity"};
        m_Context.getSharedPreferences(names[0], Context.MODE_PRIVATE).edit().putString("name", "old").putInt("level", 3).putBoolean("sound", true).commit();
        m_Context.getSharedPreferences(names[1], Context.MODE_PRIVATE).edit().putString("name", "new").putFloat("volume", 0.5f).commit();
        // The two old preference files are merged into the package-named file, the later name
        // winning on "name".
        mssjProxyActivity.copyPlayerPrefs(m_Context, names);
        m_Context.getSharedPreferences(names[1], Context.MODE_PRIVATE).edit().putString("name", "newer").commit();
        // The second copy must not pick up "newer", so the copy happens only once.
        mssjProxyActivity.copyPlayerPrefs(m_Context, names);

        SharedPreferences prefs = m_Context.getSharedPreferences(m_Context.getPackageName(), Context.MODE_PRIVATE);
        assertEquals("new", prefs.getString("name", null));
        assertEquals(3, prefs.getInt("level", 0));
        assertEquals(0.5f, prefs.getFloat("volume", 0), 0);
        // The boolean key is not present in the merged preferences.
        assertFalse(prefs.contains("sound"));
    }
}
