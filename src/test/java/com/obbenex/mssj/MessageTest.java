/*
 * Tests MessageService and what starts it, under Robolectric. The boot broadcast must start the
 * service and schedule a five-minute wake-up alarm whose broadcast starts it again. A push message
 * fetched from the local server for the user named in common.config must become a notification.
 * Local messages in pushmessage.config are expected to be notified within a window after their
 * time of day and stamped with the hour so they fire once, with malformed lines removed. Each test
 * writes its input files first and then drives the service directly.
 */
package com.obbenex.mssj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Time;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(AppRunner.class)
public class MessageTest {
    /**
     * Each test gets a fresh folder, which becomes the local server's root, so a served path such
     * as push/hero.json is a file under it.
     */
    @Rule public TemporaryFolder m_Site = new TemporaryFolder();
    Application m_Context = RuntimeEnvironment.getApplication();
    /**
     * common.config and pushmessage.config are written here because the tests expect the service
     * to read them from this folder.
     */
    File m_UserData = new File(m_Context.getExternalFilesDir(null), "userdata");
    NotificationManager m_Notifications = (NotificationManager) m_Context.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Parent folders are created first because userdata and push/ do not exist in a fresh sandbox.
     */
    void Write(File file, String strText) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), strText.getBytes());
    }

    /**
     * Pops the next started service, so each call checks a new start; it throws
     * NullPointerException when nothing was started.
     */
    String Started() {
        return shadowOf(m_Context).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void BootStartsTheServiceAndARepeatingAlarmThatStartsItAgain() {
        m_Context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs on the main looper, so the looper must idle before the started service
        // can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MessageService.class.getName(), Started());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) m_Context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The repeat interval is 5 × 60 × 1000 = 300000 ms.
        assertEquals(5 * 60 * 1000L, alarm.getIntervalMs());

        // The alarm's PendingIntent carries a broadcast whose action names AlarmReceiver; sending
        // it again must start the service a second time.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.obbenex.mssj.AlarmReceiver", broadcast.getAction());
        m_Context.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MessageService.class.getName(), Started());
    }

    @Test
    public void ServerMessageForTheUserIsNotified() throws Exception {
        // Port 0 lets the system choose a free port, which is then written into the push URL; the
        // user name "hero" appended after "/push/" selects push/hero.json.
        HttpServer server = UpdateServer.Start(m_Site.getRoot().getPath(), 0);
        AndroidClass.m_strPushURL = "https://update.example:" + server.getAddress().getPort() + "/push/";
        Write(new File(m_Site.getRoot(), "push/hero.json"), "{\"status\":\"1\",\"title\":\"Event\",\"msg\":\"Double gold today\"}");
        Write(new File(m_UserData, "common.config"), "ssname:hero\npushmessage:true\n");
        Robolectric.buildService(MessageService.class).create();
        // The notification is not expected during create, so the loop waits up to 200 × 25 ms = 5
        // s for the first one.
        for (int i = 0; i < 200 && shadowOf(m_Notifications).size() == 0; i++) {
            Thread.sleep(25);
        }
        // The server is stopped before the assertions, so a failing assertion does not leave it
        // running.
        server.stop(0);

        Notification notification = shadowOf(m_Notifications).getNotification(0);
        assertEquals("Event", shadowOf(notification).getContentTitle());
        assertEquals("Double gold today", shadowOf(notification).getContentText());
        // Tapping the notification must open the proxy activity.
        assertEquals(mssjProxyActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void PushSettingOtherThanTrueDisablesTheServerMessage() throws Exception {
        // get() skips onCreate, so only the config parsing is exercised.
        MessageService service = Robolectric.buildService(MessageService.class).get();
        Write(new File(m_UserData, "common.config"), "ssname:hero\npushmessage:false\n");
        // pushmessage:false yields null, while a missing key still yields the name, so only an
        // explicit value other than true disables the message.
        assertNull(service.GetUserName());
        Write(new File(m_UserData, "common.config"), "ssname:hero\n");
        assertEquals("hero", service.GetUserName());
    }

    Time Now() {
        // Advances the main looper's clock by two hours, then reads the current time that the
        // tests' message times are computed from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        Time now = new Time();
        now.setToNow();
        return now;
    }

    List<String> Lines() throws Exception {
        return Files.readAllLines(new File(m_UserData, "pushmessage.config").toPath());
    }

    @Test
    public void DueLocalMessageIsNotifiedOnceAndMalformedLinesAreDropped() throws Exception {
        Time now = Now();
        // Seconds since midnight, e.g. 14:05:30 gives 14·3600 + 5·60 + 30 = 50730.
        int nSeconds = now.hour * 3600 + now.minute * 60 + now.second;
        // The stamp is year·10000 + month·100 + day, then ·100 + hour; Time.month counts from 0,
        // hence the +1.
        String strLast = String.valueOf((now.year * 10000 + (now.month + 1) * 100 + now.monthDay) * 100 + now.hour);
        Write(new File(m_UserData, "pushmessage.config"), "id:1,time:" + (nSeconds - 100) + ",last:0,title:Daily,message:Come back\r\nid:2,last:0,title:a,message:b\r\nid:3,time:,last:0,title:c,message:d\r\n");
        MessageService service = Robolectric.buildService(MessageService.class).get();

        service.PopLocalMessage();
        assertEquals("Daily", shadowOf(shadowOf(m_Notifications).getNotification(0)).getContentTitle());
        assertEquals("id:1,time:" + (nSeconds - 100) + ",last:" + strLast + ",title:Daily,message:Come back", Lines().get(0));
        service.PopLocalMessage();
        // Each later call drops one malformed line, so three lines become two and then one.
        assertEquals(2, Lines().size());
        service.PopLocalMessage();
        assertEquals(1, Lines().size());
        m_Notifications.cancelAll();
        service.PopLocalMessage();
        assertEquals(0, shadowOf(m_Notifications).size());
    }

    @Test
    public void LocalMessageIsDueOnlyWithin3200SecondsAfterItsTime() throws Exception {
        Time now = Now();
        int nSeconds = now.hour * 3600 + now.minute * 60 + now.second;
        // A message exactly 3200 s old and one 10 s in the future are both outside the window.
        String strLines = "id:1,time:" + (nSeconds - 3200) + ",last:0,title:Late,message:m\r\nid:2,time:" + (nSeconds + 10) + ",last:0,title:Early,message:m\r\n";
        Write(new File(m_UserData, "pushmessage.config"), strLines);
        MessageService service = Robolectric.buildService(MessageService.class).get();
        service.PopLocalMessage();
        assertEquals(0, shadowOf(m_Notifications).size());

        // 3199 s old is inside the window, so only the appended line is notified.
        Write(new File(m_UserData, "pushmessage.config"), strLines + "id:3,time:" + (nSeconds - 3199) + ",last:0,title:Due,message:m\r\n");
        service.PopLocalMessage();
        assertEquals("Due", shadowOf(shadowOf(m_Notifications).getNotification(0)).getContentTitle());
    }

    @Test
    public void ParameterValueEndsAtTheNextCommaOrTheLineEnd() {
        // Parsing needs no service lifecycle, so a plain instance is enough.
        MessageService service = new MessageService();
        assertEquals("3600", service.ParseStringParameter("id:7,time:3600,last:1", "time"));
        assertEquals("1", service.ParseStringParameter("id:7,time:3600,last:1", "last"));
        // A missing key, or one with no colon, gives an empty string rather than null.
        assertEquals("", service.ParseStringParameter("id:7,time:3600", "last"));
        assertEquals("", service.ParseStringParameter("id:7,last", "last"));
    }
}
