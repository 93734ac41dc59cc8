/*
 * The launcher activity's class is resolved by name from the launch intent, and the looper is
 * idled so that posted start-up work such as dialogs is in place. A showing dialog has its own
 * window outside the activity's decor view. That dialog becomes the text source and is drawn on
 * top of the screen bitmap. NATIVE graphics mode makes draw() render real pixels at the fixed
 * 640x360 dp landscape size.
 */
package cn.norronia.yidaozhan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowView;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here (not a test; README runs it): opens the
 * manifest's launcher activity, prints the text of the window on top and the NORRONIA log, and
 * saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class Start {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = a.getWindow().getDecorView();
        Dialog top = ShadowDialog.getLatestDialog();
        View window = top != null && top.isShowing() ? top.getWindow().getDecorView() : screen;
        System.out.println("== screen ==\n" + ShadowView.innerText(window));
        System.out.println("== log ==");
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("NORRONIA")) System.out.println(l.msg);
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(png);
        screen.draw(c);
        if (window != screen) {
            // Shifts the dialog by half the size difference on each axis to centre it; a 1000
            // px-wide dialog on a 1280 px screen moves right by 140 px.
            c.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(c);
        }
        // The path is relative to the working directory; FileOutputStream throws
        // FileNotFoundException if no target directory exists there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: target/screen.png");
    }
}
