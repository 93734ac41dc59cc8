/*
 * Runs a full-screen WebView game from bundled assets, gated first by a privacy-consent dialog and
 * then by the UnionFcmSDK real-name and anti-addiction check. onCreate builds the WebView, a
 * hidden log overlay and a gate cover. If the stored consent version is current it calls
 * startFlow; otherwise it shows the consent dialog, whose accept button calls startFlow. startFlow
 * initialises the SDK, and its callbacks, a 15-second timeout and a tap-to-retry gate decide
 * whether loadGame runs, the activity exits, or the gate waits. loadGame loads index.html once,
 * and a watchdog or a main-frame error can trigger a single inline-HTML fallback; say feeds both
 * logcat and the overlay.
 */
package cn.norronia.yidaozhan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m3839.sdk.single.UnionFcmParam;
import com.m3839.sdk.single.UnionFcmSDK;
import com.m3839.sdk.single.UnionFcmUser;
import com.m3839.sdk.single.UnionV2FcmListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    private static final String TAG = "NORRONIA";
    /**
     * Passed to UnionFcmParam when the SDK is initialised and written to the log.
     */
    private static final String GAME_ID = "46143";
    private static final String SP_NAME = "norronia_priv";
    /**
     * Preference key holding the privacy version the user accepted; an absent key reads as 0, so a
     * fresh install always sees the consent dialog.
     */
    private static final String SP_CONSENT = "consent_version";
    // Bump this when the in-app privacy statement changes to force re-consent.
    private static final int PRIVACY_VERSION = 1;
    /**
     * Only touched inside runnables posted to the main-thread handler, so calls to say from any
     * thread are appended in order on the UI thread.
     */
    private final StringBuilder logBuffer = new StringBuilder();
    /**
     * Bound to the main looper so JavaScript-bridge calls, SDK callbacks and delayed timers all do
     * their UI work on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView web;
    private TextView logv;
    private boolean retried = false;
    /**
     * Set by onPageFinished for any page and never reset; the 8-second watchdog in loadGame reads
     * it.
     */
    private boolean loaded = false;
    // one-shot guard so loadGame() runs its side effects exactly once,
    // no matter which path calls it
    private boolean gameLoaded = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            // Remote debugging of the WebView is on only for debuggable builds; the catch keeps
            // onCreate going if the call throws.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Throwable ignored) {}
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideBars();
        FrameLayout root = new FrameLayout(this);
        // splash bg until page paints
        root.setBackgroundColor(0xFF07080C);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        // Lets the game start audio or video without a prior user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // No WebView pinch/double-tap zoom.
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Every load bypasses the HTTP cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Fixes text at 100% so the system font-size setting does not rescale the game page.
        s.setTextZoom(100);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // Make sure the WebView itself takes focus so touch/key events land in it.
        web.setFocusable(true);
        // Use a software layer on emulators.
        try {
            // Substring match on the build fingerprint: any fingerprint containing "generic",
            // "emulator" or "sdk" counts as an emulator.
            boolean emu = Build.FINGERPRINT != null && (Build.FINGERPRINT.contains("generic") || Build.FINGERPRINT.contains("emulator") || Build.FINGERPRINT.contains("sdk"));
            if (emu) { web.setLayerType(View.LAYER_TYPE_SOFTWARE, null); say("software layer on"); }
        } catch (Throwable ignored) {}
        // Overscroll glow, scrollbars, long-click and haptics are all turned off so the page
        // behaves like a fixed game surface.
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setHorizontalScrollBarEnabled(false);
        web.setVerticalScrollBarEnabled(false);
        web.setLongClickable(false);
        web.setHapticFeedbackEnabled(false);
        // Consume long presses so no text-selection magnifier appears.
        web.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true marks the long press as handled, so the WebView never sees it.
            @Override public boolean onLongClick(View v) { return true; }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                loaded = true;
                say("FINISHED " + url);
                // Hides the log overlay 3 seconds after each page finishes.
                handler.postDelayed(new Runnable() { @Override public void run() { if (logv != null) logv.setVisibility(View.GONE); } }, 3000);
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Logs every failed request, including subresources.
                say("ERR " + r.getUrl() + " :: " + e.getErrorCode() + " " + e.getDescription());
                // Only a failing page falls back; a failing subresource leaves the loaded page as it is.
                if (r.isForMainFrame()) tryFallback();
            }
        });
        // 隐私政策 bridge: the page calls window.YRBridge.openPrivacy() to open the full policy.
        web.addJavascriptInterface(new Object() {
            // JavascriptInterface methods run on a WebView background thread, so the dialog is
            // posted to the main-thread handler.
            @JavascriptInterface public void openPrivacy() {
                handler.post(new Runnable() { @Override public void run() { showPolicyReader(); } });
            }
        }, "YRBridge");

        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                // Returning true marks the message handled; it reaches logcat through say instead.
                say("JS L" + m.lineNumber() + " " + m.message());
                return true;
            }
        });
        logv = new TextView(this);
        logv.setTextColor(0xFFFF6060);
        logv.setTextSize(9);
        logv.setBackgroundColor(0xE6000000);
        logv.setPadding(12, 12, 12, 12);
        logv.setTextIsSelectable(true);
        // log overlay hidden by default
        logv.setVisibility(View.GONE);
        // full-screen gate cover shown while the real-name check runs
        gate = buildGate();
        // Insertion order sets the stacking: game at the bottom, log overlay above it, and the
        // gate on top so it covers both.
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        root.addView(logv, lp);
        root.addView(gate, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        // Gate the game behind first-launch privacy consent. Consent unlocks the SDK + game.
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        // Uses >= so raising PRIVACY_VERSION to 2 re-shows the dialog for a user who stored 1,
        // while a stored 1 passes at version 1.
        if (sp.getInt(SP_CONSENT, 0) >= PRIVACY_VERSION) startFlow();
        else showPrivacyGate();
    }

    /** 首次启动隐私同意：未同意前不初始化 SDK、不展示/不读取游戏。 */
    private void showPrivacyGate() {
        final SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        // Not cancelable, so the back key and outside taps cannot close it; only the three buttons
        // can.
        new AlertDialog.Builder(this)
            .setTitle("隐私政策与个人信息保护提示")
            .setMessage(
                "使用《影刃一刀斩》前，请阅读并同意《隐私政策》。\n\n" +
                "本游戏本体不收集个人信息，进度仅存本机。\n" +
                "为实现实名与未成年人防沉迷，本游戏接入好游快爆开发者 SDK（厦门纯游互动科技有限公司）；你同意后才会初始化，由其采集设备标识、设备与系统信息、网络与运营商信息、IP 地址，以及你在快爆实名时提供的姓名、身份证号、手机号，仅用于防沉迷校验。\n\n" +
                "点「查看完整政策」看全文；点「拒绝并退出」将退出游戏。")
            .setCancelable(false)
            .setNeutralButton("查看完整政策", new DialogInterface.OnClickListener() {
                // The dialog closes itself on any button, so it is shown again under the policy
                // reader and still stands when the reader is closed.
                @Override public void onClick(DialogInterface d, int w) { showPrivacyGate(); showPolicyReader(); }
            })
            .setNegativeButton("拒绝并退出", new DialogInterface.OnClickListener() {
                // Nothing is stored on refusal, so the next launch shows the dialog again.
                @Override public void onClick(DialogInterface d, int w) { finish(); }
            })
            .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // apply() writes in the background; startFlow runs at once without waiting for
                    // the write.
                    sp.edit().putInt(SP_CONSENT, PRIVACY_VERSION).apply();
                    startFlow();
                }
            })
            .create().show();
    }

    /** 应用内完整隐私政策。 */
    private void showPolicyReader() {
        // The full-screen theme makes the reader cover both the game and the re-shown consent
        // dialog.
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout fl = new FrameLayout(this);
        fl.setBackgroundColor(0xFFFAF9F6);
        final WebView pv = new WebView(this);
        WebSettings ps = pv.getSettings();
        // The policy page is loaded with JavaScript off.
        ps.setJavaScriptEnabled(false);
        ps.setAllowFileAccess(true);
        ps.setTextZoom(80);
        pv.setBackgroundColor(0xFFFAF9F6);
        pv.loadUrl("file:///android_asset/www/privacy.html");
        TextView back = new TextView(this);
        back.setText("关闭 ×");
        back.setTextColor(0xFF1B1B1F);
        back.setTextSize(15);
        back.setPadding(28, 18, 28, 18);
        back.setBackgroundColor(0xE6FFFFFF);
        // Dismissing runs the dismiss listener below, which destroys this reader's WebView.
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dlg.dismiss(); } });
        fl.addView(pv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        bl.gravity = Gravity.TOP | Gravity.RIGHT;
        bl.setMargins(0, 24, 24, 0);
        fl.addView(back, bl);
        dlg.setContentView(fl);
        // The reader's WebView is freed when the dialog closes; each opening builds a new one.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface d) { pv.destroy(); } });
        dlg.show();
    }

    // --- real-name gate cover shown until the game loads ---
    private FrameLayout gate;
    private TextView gateText;

    /**
     * Builds the cover hidden; startFlow makes it visible and loadGame hides it again. gateText is
     * kept in a field so showGateError can rewrite it.
     */
    private FrameLayout buildGate() {
        FrameLayout f = new FrameLayout(this);
        f.setBackgroundColor(0xFF07080C);
        f.setVisibility(View.GONE);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        gateText = new TextView(this);
        gateText.setTextColor(Color.parseColor("#D8C9A8"));
        gateText.setTextSize(15);
        gateText.setGravity(Gravity.CENTER);
        gateText.setText("正在校验实名与防沉迷…");
        col.addView(gateText);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        cp.gravity = Gravity.CENTER;
        f.addView(col, cp);
        return f;
    }

    // 超时（无回调/请求卡死）兜底任务。
    private Runnable timeoutTask = null;
    // Set once the SDK returns a verdict that lets the game start.
    private boolean sdkReady = false;

    /** Start anti-addiction (real-name) init; load the game once the SDK lets the player in. */
    private void startFlow() {
        // show gate while we wait (and keep gate on any failure for retry)
        gate.setVisibility(View.VISIBLE);
        try {
            // SDK debug mode follows the same debuggable flag used for WebView debugging.
            boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            UnionFcmSDK.setDebug(debuggable);
            UnionFcmParam param = new UnionFcmParam.Builder()
                    .setGameId(GAME_ID)
                    .setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                    .build();
            say("HYKB_INIT " + GAME_ID);
            // Each callback branch below cancels the pending timeout before acting, so a verdict
            // that arrives in time never also produces a timeout error.
            UnionFcmSDK.init(MainActivity.this, param, new UnionV2FcmListener() {
                @Override public void onSucceed(UnionFcmUser user) {
                    say("HYKB_OK " + (user == null ? "null" : user.toString()));
                    // Read by the timeout task; once true, the timeout never shows an error.
                    sdkReady = true;
                    cancelTimeout();
                    // Safe to reach more than once because loadGame returns early after its first
                    // run.
                    loadGame();
                }
                @Override public void onFailed(int code, String msg) {
                    say("HYKB_FAIL code=" + code + " msg=" + msg);
                    // 1001 / 1002 / 1003 / 1004 → 放行，直接进游戏
                    if (code == 1001 || code == 1002 || code == 1003 || code == 1004) {
                        sdkReady = true;
                        cancelTimeout();
                        loadGame(); return;
                    }
                    // 2005 / 1102 → 关闭退出（重开会重新校验）
                    if (code == 2005 || code == 1102) {
                        // Closing leaves consent stored, so the next launch goes straight back to
                        // startFlow and checks again.
                        sdkReady = false;
                        cancelTimeout();
                        finish(); return;

                    }
                    // 2006 → 重新发起校验
                    if (code == 2006) {
                        cancelTimeout();
                        // Restarts the whole init; the new startFlow call arms a fresh 15-second
                        // timeout of its own.
                        startFlow(); return;
                    }
                    // 其余 → 显示错误，点屏幕重试
                    cancelTimeout();
                    // Any other code, for example 2001, leaves the gate up with the code, message
                    // and a tap-to-retry prompt.
                    showGateError(code, msg);
                }
            });
            // Safety net only: if SDK stays silent past the real-name UI window,
            // show retry so APK never hangs on the gate if callback never arrives.
            cancelTimeout();
            // Checks both flags so the task stays silent if the game already loaded by another
            // path, such as the catch below.
            timeoutTask = new Runnable() { @Override public void run() {
                if (!sdkReady && !gameLoaded) {
                    showGateError(-99, "校验超时，请检查网络后重试");
                }
            }};
            // 15 seconds from init, not from the last callback.
            handler.postDelayed(timeoutTask, 15000);
        } catch (Throwable t) {
            // Any exception from SDK setup or init skips the check and loads the game.
            say("HYKB_EXCEPTION " + t);
            // never trap user if SDK itself crashes
            loadGame();
        }
    }

    private void cancelTimeout() {
        // Clearing the field makes later calls no-ops until a new timeout is armed.
        if (timeoutTask != null) { handler.removeCallbacks(timeoutTask); timeoutTask = null; }
    }

    private void showGateError(final int code, final String msg) {
        // Posted because callers include SDK callbacks and the timeout task.
        handler.post(new Runnable() { @Override public void run() {
            gate.setVisibility(View.VISIBLE);
            // For the timeout this reads code=-99 followed by the timeout message; a null msg
            // shows as an empty line.
            gateText.setText("实名/防沉迷校验未通过\ncode=" + code + "\n" + (msg == null ? "" : msg) + "\n\n点屏幕重试");
            gate.setOnClickListener(new View.OnClickListener() {
                // Each tap re-runs startFlow, which re-initialises the SDK and arms a new timeout.
                @Override public void onClick(View v) { gateText.setText("正在重试校验…"); startFlow(); }
            });
        }});
    }

    private void loadGame() {
        // Guard keeps the one-shot promise from the field comment; later calls return before
        // loading or arming another watchdog.
        if (gameLoaded) return;
        gameLoaded = true;
        cancelTimeout();
        // Posted so the gate is hidden on the UI thread whichever callback thread called in.
        handler.post(new Runnable() { @Override public void run() { gate.setVisibility(View.GONE); }});
        say("load asset");
        String url = "file:///android_asset/www/index.html";
        // Test hook: launch with extra "touch"=true appends ?touch=1 to the page URL.
        if (getIntent() != null && getIntent().getBooleanExtra("touch", false)) url += "?touch=1";
        say("LOAD " + url);
        web.loadUrl(url);
        // Fires the fallback after 8 seconds only if no page has reported finished; tryFallback's
        // own flag stops a second attempt.
        handler.postDelayed(new Runnable() { @Override public void run() { if (!loaded) { say("TIMEOUT 8s 无 FINISHED"); tryFallback(); } } }, 8000);
    }

    private void tryFallback() {
        // onReceivedError can fire for each failing page load, and the watchdog can fire as well.
        // This flag limits the fallback to one attempt across all of them.
        if (retried) return; retried = true;
        try {
            // Reads the whole asset into memory in 8 KB chunks before decoding it as UTF-8.
            InputStream is = getAssets().open("www/index.html");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = is.read(b)) > 0) bo.write(b, 0, n);
            is.close();
            String html = new String(bo.toByteArray(), "UTF-8");
            say("fallback inline len=" + html.length());
            // Loads the HTML as data; relative URLs inside the page resolve against the given
            // https base instead of the asset folder.
            web.loadDataWithBaseURL("https://appassets.local/", html, "text/html", "UTF-8", null);
        } catch (Exception e) { say("fallback FAIL " + e); }
    }

    private void say(final String s) {
        // Logcat gets the line at once on the calling thread; the overlay buffer is updated later
        // on the UI thread.
        Log.i(TAG, s);
        handler.post(new Runnable() {
            @Override public void run() {
                logBuffer.append(s).append('\n');
                // Keeps only the newest 1200 characters: at 1250 characters the first 50 are
                // deleted.
                if (logBuffer.length() > 1200) logBuffer.delete(0, logBuffer.length() - 1200);
                if (logv != null) logv.setText(logBuffer.toString());
            }
        });
    }

    private void hideBars() {
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window regains focus, such as after a dialog closes.
        if (hasFocus) hideBars();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (web != null) {
                // Asks the page what Back should do. A missing or throwing __sbBack yields 'exit'.
                // The result arrives JSON-encoded (for example "\"pause\""), hence contains()
                // rather than equals().
                web.evaluateJavascript("(function(){try{return (window.__sbBack?window.__sbBack():'exit');}catch(err){return 'exit';}})()", new ValueCallback<String>() {
                    @Override public void onReceiveValue(String value) {
                        if (value == null) return;
                        // Only a result containing "pause" keeps the activity open; any other
                        // value, including "null" for an undefined return, finishes it.
                        if (value.contains("pause")) return;
                        finish();
                    }
                });
            } else {
                finish();
            }
            // Back is always consumed here, so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() { super.onPause(); if (web != null) { web.onPause(); web.evaluateJavascript("(function(){try{if(window.__sbPause)window.__sbPause();}catch(e){}})()", null); } }
    @Override
    protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    @Override
    protected void onDestroy() { cancelTimeout(); try { UnionFcmSDK.releaseSDK(); } catch (Throwable ignored) {} if (web != null) web.destroy(); super.onDestroy(); }
}
