/*
 * Runs one activity of the test package in Robolectric, chosen and driven by system properties: it
 * points both server fields at a given address, builds the activity, optionally types text and
 * clicks views by resource name, then lets the main looper run for about three seconds. Afterwards
 * it saves a PNG of the window and prints the video URI and state, the latest toast and the latest
 * dialog message.
 */
package com.lecloud.skin.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lecloud.common.cde.CDEHelper;
import com.lecloud.common.gpc.GpcHelper;
import com.lecloud.skin.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** The start (README): runs a screen in Robolectric. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void run() throws Exception {
        // The chained assignment gives both fields the "server" property, or the current GpcHelper
        // value when it is unset, before the activity is built so its setup already sees it.
        GpcHelper.sGpcServer = CDEHelper.sCdeServer = System.getProperty("server", GpcHelper.sGpcServer);
        String name = System.getProperty("activity", "MainActivity");
        // The name is resolved only inside com.lecloud.skin.test, and asSubclass rejects classes
        // that are not activities; setup drives the lifecycle through resume.
        Activity activity = Robolectric.buildActivity(Class.forName("com.lecloud.skin.test." + name).asSubclass(Activity.class)).setup().get();
        if (System.getProperty("text") != null) {
            ((EditText) activity.findViewById(R.id.testET)).setText(System.getProperty("text"));
        }
        // "click" lists resource names separated by commas, so "a,,b" clicks a then b, and the
        // empty default yields one empty name that is skipped.
        for (String id : System.getProperty("click", "").split(",")) {
            if (!id.isEmpty()) {
                activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
            }
        }
        // Thirty rounds of idling with a 100 ms sleep give about three seconds for posted and
        // background work to settle.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file goes under target relative to the working directory, which must already exist.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/" + name + ".png"));
        ShadowVideoView video = AppTest.video(activity);
        // This is null when no dialog was shown, hence the check before reading its message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("video: " + video.getVideoURIString() + " state " + video.getCurrentVideoState()
                + "\ntoast: " + ShadowToast.getTextOfLatestToast()
                + "\ndialog: " + (dialog == null ? null : shadowOf(dialog).getMessage()));
    }
}
