/*
 * Robolectric tests drive MainActivity from launch to destroy through its consent dialog, the
 * real-name check gate, the game WebView and its fallbacks. Each launch builds a fresh activity
 * and finds its views by position. Each verdict is fed by calling the listener the activity passed
 * to UnionFcmSDK.init, which the test reads back from the static field. The tests share static SDK
 * fields and the "norronia_priv" preferences, so consent and those fields must be set up before a
 * launch. Posted and delayed work only runs when the paused main looper is idled, so most steps
 * are followed by idle() or idleFor().
 */
package cn.norronia.yidaozhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.m3839.sdk.single.UnionFcmSDK;
import com.m3839.sdk.single.UnionFcmUser;
import com.m3839.sdk.single.UnionV2FcmListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The game page the activity is expected to load once a verdict lets the player in; job5
     * checks a query suffix added to it.
     */
    private static final String GAME = "file:///android_asset/www/index.html";
    private static final String POLICY = "file:///android_asset/www/privacy.html";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * These view fields are overwritten by every launch, so a test that launches in a loop always
     * checks the newest activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private TextView logv;
    private View gate;
    private TextView gateText;

    @Before
    public void noSdkYet() { UnionFcmSDK.listener = null; UnionFcmSDK.param = null; }

    private Intent launcher() { return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()); }

    /**
     * commit() writes at once, so the next launch reads version 1 and skips the consent dialog; 1
     * is also the value that accepting the dialog stores (asserted in job2).
     */
    private void consented() {
        app.getSharedPreferences("norronia_priv", Context.MODE_PRIVATE).edit().putInt("consent_version", 1).commit();
    }

    private void launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // shown before views() looks it up.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        views();
    }

    private void launch() { launch(launcher()); }

    private void views() {
        activity = controller.get();
        // Relies on a fixed layout: the content root's first child holds the WebView, the log
        // TextView and the gate at indexes 0, 1 and 2. The gate's first child group holds its text
        // at index 0, so reordering these views breaks the casts below.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        logv = (TextView) root.getChildAt(1);
        gate = root.getChildAt(2);
        gateText = (TextView) ((ViewGroup) ((ViewGroup) gate).getChildAt(0)).getChildAt(0);
        // Runs work the activity posted during start-up, such as showing the consent dialog,
        // before any test step.
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Advances the paused looper's clock, running delayed tasks that come due, such as the 15 s
     * check timeout and the 8 s page fallback.
     */
    private static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private ShadowWebView shadowWeb() { return shadowOf(web); }

    /**
     * Each init or retry passes the SDK a new listener object, so tests compare two sdk() results
     * with assertNotSame to prove that a retry re-ran init.
     */
    private static UnionV2FcmListener sdk() { assertNotNull("SDK not started", UnionFcmSDK.listener); return UnionFcmSDK.listener; }

    private static int logged(String prefix) {
        int n = 0;
        // Counts NORRONIA log entries whose message starts with the prefix; tests use a count of 1
        // to prove something happened exactly once.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("NORRONIA")) if (l.msg.startsWith(prefix)) n++;
        return n;
    }

    private static void click(AlertDialog d, int which) { d.getButton(which).performClick(); idle(); }

    /** Checks the policy reader on top and closes it with 关闭 ×. */
    private static void readAndClosePolicy() {
        // The reader must be a plain Dialog, not an AlertDialog, which tells it apart from the
        // consent dialog beneath it. Its content holds the policy WebView at index 0 and the close
        // label at index 1. JavaScript stays off in this view, unlike the game WebView.
        Dialog reader = ShadowDialog.getLatestDialog();
        assertFalse(reader instanceof AlertDialog);
        assertTrue(reader.isShowing());
        ViewGroup fl = (ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        WebView pv = (WebView) fl.getChildAt(0);
        assertEquals(POLICY, shadowOf(pv).getLastLoadedUrl());
        assertFalse(pv.getSettings().getJavaScriptEnabled());
        TextView close = (TextView) fl.getChildAt(1);
        assertEquals("关闭 ×", close.getText().toString());
        close.performClick();
        idle();
        assertFalse(reader.isShowing());
    }

    @Test
    public void job1_startsFullScreenWithTheWebViewAsSetUp() {
        assertEquals(MainActivity.class.getName(), launcher().getComponent().getClassName());
        consented();
        launch();
        // The parent's background must be this opaque ARGB colour; the cast fails if the
        // background is not a ColorDrawable.
        assertEquals(0xFF07080C, ((ColorDrawable) ((View) web.getParent()).getBackground()).getColor());
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertTrue(s.getAllowFileAccess());
        assertFalse(s.supportZoom());
        assertEquals(WebSettings.LOAD_NO_CACHE, s.getCacheMode());
        // A long-press listener that returns true consumes the press, so the WebView shows no
        // text-selection or context menu.
        assertTrue("long press consumed", shadowWeb().getOnLongClickListener().onLongClick(web));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        View decor = activity.getWindow().getDecorView();
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        // Clearing the flags by hand mimics the system bars coming back. Losing focus must leave
        // them cleared, and regaining focus must hide the bars again.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        activity.onWindowFocusChanged(true);
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
    }

    @Test
    public void job2_consentStoresVersionStartsTheCheckAndIsNotAskedAgain() {
        // With no stored consent, the launch shows a dialog that can't be cancelled, and it
        // neither starts the SDK nor shows the gate until the player chooses.
        launch();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("拒绝并退出", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("查看完整政策", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertNull("no SDK before consent", UnionFcmSDK.listener);
        assertEquals(View.GONE, gate.getVisibility());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, app.getSharedPreferences("norronia_priv", Context.MODE_PRIVATE).getInt("consent_version", 0));
        sdk();
        assertEquals(View.VISIBLE, gate.getVisibility());

        // Clearing the listener lets the second launch's sdk() prove that init ran again. An
        // unchanged count of shown dialogs proves no consent dialog was shown.
        UnionFcmSDK.listener = null;
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        sdk();
    }

    @Test
    public void job2_refusingClosesTheApp() {
        launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(UnionFcmSDK.listener);
    }

    @Test
    public void job3_theGamePageOpensThePolicyThroughTheBridge() throws Exception {
        consented();
        launch();
        sdk().onSucceed(new UnionFcmUser());
        idle();
        Object bridge = shadowWeb().getJavascriptInterface("YRBridge");
        Method open = bridge.getClass().getMethod("openPrivacy");
        assertTrue(open.isAnnotationPresent(JavascriptInterface.class));
        open.setAccessible(true);
        open.invoke(bridge);
        idle();
        readAndClosePolicy();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void issue4_consentStandsAfterReadingThePolicy() {
        launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        readAndClosePolicy();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        click(d, AlertDialog.BUTTON_POSITIVE);
        sdk();
        assertEquals(View.VISIBLE, gate.getVisibility());
    }

    @Test
    public void job4_theCheckStartsBehindTheGateWithTheGamesParameters() {
        // Marking the app debuggable is what should make the activity switch the SDK's debug mode
        // on, which is asserted below.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        consented();
        launch();
        sdk();
        assertEquals(View.VISIBLE, gate.getVisibility());
        assertEquals("正在校验实名与防沉迷…", gateText.getText().toString());
        assertEquals("46143", UnionFcmSDK.param.gameId);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, UnionFcmSDK.param.orientation);
        assertTrue(UnionFcmSDK.debug);
        assertNull("no game before the verdict", shadowWeb().getLastLoadedUrl());
    }

    @Test
    public void job4_successAndCodes1001To1004LoadTheGame() {
        consented();
        for (int code : new int[] {0, 1001, 1002, 1003, 1004}) {
            launch();
            if (code == 0) sdk().onSucceed(null); else sdk().onFailed(code, "ok");
            idle();
            assertEquals("code " + code, GAME, shadowWeb().getLastLoadedUrl());
            assertEquals(View.GONE, gate.getVisibility());
        }
    }

    @Test
    public void job4_otherCodesCloseRetryOrAskForATap() {
        consented();
        for (int code : new int[] {2005, 1102}) {
            launch();
            sdk().onFailed(code, "x");
            assertTrue("code " + code, activity.isFinishing());
        }
        launch();
        UnionV2FcmListener first = sdk();
        first.onFailed(2006, "again");
        assertNotSame(first, sdk());
        assertFalse(activity.isFinishing());

        UnionV2FcmListener before = sdk();
        before.onFailed(3001, "busy");
        idle();
        assertEquals("实名/防沉迷校验未通过\ncode=3001\nbusy\n\n点屏幕重试", gateText.getText().toString());
        assertNull(shadowWeb().getLastLoadedUrl());
        gate.performClick();
        assertNotSame(before, sdk());
        assertEquals("正在重试校验…", gateText.getText().toString());
    }

    @Test
    public void job4_noVerdictIn15sShowsTheRetryScreen() {
        consented();
        launch();
        UnionV2FcmListener first = sdk();
        idleFor(14900);
        assertEquals("正在校验实名与防沉迷…", gateText.getText().toString());
        idleFor(100);
        assertTrue(gateText.getText().toString().contains("校验超时"));
        gate.performClick();
        assertNotSame(first, sdk());
        sdk().onSucceed(null);
        idleFor(15000);
        assertEquals("timer of a let-in check stays quiet", "正在重试校验…", gateText.getText().toString());
    }

    @Test
    public void job4_anSdkThatThrowsStillLetsTheGameLoad() {
        consented();
        // mockStatic replaces UnionFcmSDK's static methods only inside this block. Because init
        // throws during launch, the asserts after the block check that the activity loaded the
        // game and hid the gate anyway.
        try (MockedStatic<UnionFcmSDK> sdk = mockStatic(UnionFcmSDK.class)) {
            sdk.when(() -> UnionFcmSDK.init(any(), any(), any())).thenThrow(new IllegalStateException("down"));
            launch();
        }
        assertEquals(GAME, shadowWeb().getLastLoadedUrl());
        assertEquals(View.GONE, gate.getVisibility());
    }

    @Test
    public void job5_theGameLoadsOnceWithTheTouchFlag() {
        consented();
        launch(launcher().putExtra("touch", true));
        UnionV2FcmListener sdk = sdk();
        sdk.onSucceed(null);
        sdk.onFailed(1001, "again");
        idle();
        assertEquals(GAME + "?touch=1", shadowWeb().getLastLoadedUrl());
        assertEquals(1, logged("LOAD "));
    }

    @Test
    public void job6_aPageLoadErrorLoadsTheAssetInlineOnce() throws Exception {
        consented();
        launch();
        sdk().onSucceed(null);
        idle();
        WebResourceError e = mock(WebResourceError.class);
        shadowWeb().getWebViewClient().onReceivedError(web, mock(WebResourceRequest.class), e);
        idle();
        assertNull("a failing subresource keeps the page", shadowWeb().getLastLoadDataWithBaseURL());
        WebResourceRequest r = mock(WebResourceRequest.class);
        when(r.isForMainFrame()).thenReturn(true);
        shadowWeb().getWebViewClient().onReceivedError(web, r, e);
        shadowWeb().getWebViewClient().onReceivedError(web, r, e);
        idleFor(8000);
        ShadowWebView.LoadDataWithBaseURL inline = shadowWeb().getLastLoadDataWithBaseURL();
        assertEquals("https://appassets.local/", inline.baseUrl);
        // job 10: the inline copy is the bundled game page, with the host's contract in it.
        String page = new String(Files.readAllBytes(Paths.get("src/main/assets/www/index.html")), StandardCharsets.UTF_8);
        assertEquals(page, inline.data);
        for (String part : new String[] {"window.__sbBack", "window.__sbPause", "YRBridge.openPrivacy()"}) {
            assertTrue(part, page.contains(part));
        }
        assertEquals(1, logged("fallback inline"));
    }

    @Test
    public void job6_noFinishedPageAfter8sLoadsInline() {
        consented();
        launch();
        sdk().onSucceed(null);
        idleFor(7999);
        assertNull(shadowWeb().getLastLoadDataWithBaseURL());
        idleFor(1);
        assertNotNull(shadowWeb().getLastLoadDataWithBaseURL());

        launch();
        sdk().onSucceed(null);
        shadowWeb().getWebViewClient().onPageFinished(web, GAME);
        idleFor(8000);
        assertNull("a finished page keeps its load", shadowWeb().getLastLoadDataWithBaseURL());
    }

    @Test
    public void job7_backAsksThePage() {
        consented();
        launch();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowWeb().getLastEvaluatedJavascript().contains("__sbBack"));
        shadowWeb().getLastEvaluatedJavascriptCallback().onReceiveValue("\"pause\"");
        shadowWeb().getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertFalse(activity.isFinishing());
        shadowWeb().getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void job8_pauseResumeAndClose() {
        consented();
        controller = Robolectric.buildActivity(MainActivity.class, launcher()).create().start();
        views();
        assertFalse(shadowWeb().wasOnResumeCalled());
        controller.resume();
        assertTrue(shadowWeb().wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowWeb().wasOnPauseCalled());
        assertTrue(shadowWeb().getLastEvaluatedJavascript().contains("__sbPause()"));
        controller.stop().destroy();
        assertTrue(shadowWeb().wasDestroyCalled());
        assertNull("SDK released", UnionFcmSDK.listener);
        idleFor(15000);
        assertEquals("timer stopped", "正在校验实名与防沉迷…", gateText.getText().toString());
    }

    @Test
    public void job9_logsGoToLogcatAndTheOverlayKeepsTheLast1200Chars() {
        consented();
        launch();
        assertEquals(1, logged("HYKB_INIT 46143"));
        StringBuilder longLine = new StringBuilder();
        for (int i = 0; i < 1500; i++) longLine.append((char) ('a' + i % 26));
        assertTrue(shadowWeb().getWebChromeClient().onConsoleMessage(
                new ConsoleMessage(longLine.toString(), "index.html", 3, ConsoleMessage.MessageLevel.LOG)));
        idle();
        assertEquals(1, logged("JS L3 " + longLine));
        String overlay = logv.getText().toString();
        assertEquals(1200, overlay.length());
        // The line plus its newline is 1501 characters, so the last 1200 are the newline and the
        // line's last 1199 characters, which start at index 1500 - 1199 = 301.
        assertTrue(overlay.endsWith(longLine.substring(1500 - 1199) + "\n"));
        assertEquals(View.GONE, logv.getVisibility());
    }
}
