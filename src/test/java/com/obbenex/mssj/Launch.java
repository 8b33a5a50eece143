/*
 * The start: the host's part only. It runs the launcher activity, mssjProxyActivity, in Robolectric
 * with its launching intent and the main looper in real time, so MainThreadTimer ticks; it prints the
 * screen's texts whenever they change, answers the mobile-data dialog with the button that
 * -Dbutton names (update or exit), and prints what the activity started, or the error it shows.
 * The host device is in landscape, as the app asks. -Dseconds bounds the run. Started by the
 * README's command, not by the test run.
 */
package com.obbenex.mssj;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppRunner.class)
@Config(qualifiers = "land")
public class Launch {
    @Test
    public void Start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        mssjProxyActivity activity = Robolectric.buildActivity(mssjProxyActivity.class, intent).setup().get();
        String[] names = {"state", "version", "news", "file", "total"};
        String[] shown = new String[names.length];
        long lEnd = System.currentTimeMillis() + Long.getLong("seconds", 120) * 1000;
        while (activity.m_UpdateManager != null && System.currentTimeMillis() < lEnd) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            TextView[] views = {activity.m_TextState, activity.m_TextVersion, activity.m_TextNews, activity.m_TextRight1, activity.m_TextRight2};
            for (int i = 0; i < names.length; i++) {
                String strText = views[i].getText().toString().replace("\n", " | ");
                if (!strText.equals(shown[i])) {
                    shown[i] = strText;
                    System.out.println(names[i] + ": " + strText);
                }
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                boolean bUpdate = !"exit".equals(System.getProperty("button"));
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() + " -> " + (bUpdate ? "update" : "exit game"));
                dialog.getButton(bUpdate ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            }
            Thread.sleep(50);
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null) {
            System.out.println(activity.m_UpdateManager == null ? "error: " + activity.m_TextState.getText() : "still updating: time is up");
        }
        else if (started.getComponent() != null) {
            System.out.println("started: " + started.getComponent().getClassName() + " extras: " + started.getExtras());
        }
        else {
            System.out.println("started: " + started.getAction() + " " + started.getData() + " " + started.getType());
        }
    }
}
