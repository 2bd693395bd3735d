/*
 * Drives GameActivity under Robolectric with the RecordingWebView shadow, so every URL loaded into
 * any WebView lands in the shared SENT list in order. Each test resets that list and the static
 * GameApplication flags, builds the activity, then acts as the page by calling the game view's
 * WebViewClient or WebChromeClient directly and draining the main looper. Results are checked in
 * three places: the javascript: URLs sent back to the page, matched by regex with lastSent; the
 * LingliuSdk log lines, one per call received, with sdkGot; and toasts, dialogs and view state
 * through Robolectric shadows. SDK results that no page call triggers are fired by pulling the
 * registered SdkCallBack out of the LingliuSdk instance by reflection.
 */
package com.evtalix.connector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.rebate.agent.aidl.LingliuSdk;
import com.rebate.agent.aidl.SdkCallBack;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class GameActivityTest {
    /**
     * Static and shared by every WebView and every test; it holds each URL loaded, javascript:
     * callbacks included, in load order.
     */
    private static final List<String> SENT = RecordingWebView.SENT;

    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private ViewGroup browserView;
    private WebView gameView;

    @Before
    public void start() {
        // SENT and both flags are static and outlive a test, so they are reset before the activity
        // is built; otherwise a flag set by one test would change the path taken in the next.
        SENT.clear();
        GameApplication.hasSdkInit = false;
        GameApplication.hasExitBox = false;
        // setup() runs create, start, post-create and resume and makes the activity visible, so
        // the startup traffic to the SDK and the page happens here.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        // Child 0 of bvF holds the stacked web views, and its own child 0 is the level-0 game
        // page; pop-ups are added after it.
        browserView = (ViewGroup) activity.bvF.getChildAt(0);
        gameView = (WebView) browserView.getChildAt(0);
        // Runs what setup posted to the main looper, so each test starts after startup has
        // finished.
        idle();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** The game page navigates to url. */
    private void page(String url) {
        // Calls the client as WebView would for a navigation; the boolean it returns is not
        // checked, and idle() then runs whatever the handling posted.
        shadowOf(gameView).getWebViewClient().shouldOverrideUrlLoading(gameView, url);
        idle();
    }

    private static String base64(String text) {
        // NO_WRAP keeps the Base64 text on one line, and Uri.encode percent-escapes its '+', '/'
        // and '=' so they survive as a query value.
        return Uri.encode(Base64.encodeToString(text.getBytes(), Base64.NO_WRAP));
    }

    /** The last URL that the page was sent and that matches regex, as a matcher. */
    private static Matcher lastSent(String regex) {
        // Walks backwards so the newest match wins; matches() needs the whole URL to match, so
        // parentheses and quotes' backslashes in a regex must be escaped.
        for (int i = SENT.size() - 1; i >= 0; i--) {
            Matcher m = Pattern.compile(regex).matcher(SENT.get(i));
            if (m.matches()) return m;
        }
        throw new AssertionError("the page was sent no " + regex + " in " + SENT);
    }

    /** What the platform stand-in received, from its trace. */
    private static boolean sdkGot(String call) {
        // ShadowLog keeps every android.util.Log call by tag; a message must equal the call name
        // followed by its arguments in brackets, e.g. init[1000, 1001, gk1001, H5 Game].
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LingliuSdk")) {
            if (item.msg.equals(call)) return true;
        }
        return false;
    }

    private static SdkCallBack registeredSdkCallBack() throws Exception {
        // The registered callback is a private field, so it is read by reflection; calling its
        // methods acts as an SDK result arriving without any page call.
        Field field = LingliuSdk.class.getDeclaredField("sdkCallBack");
        field.setAccessible(true);
        return (SdkCallBack) field.get(LingliuSdk.getInstance(null));
    }

    private static String dialogText(Dialog dialog, int id) {
        // Fails with an exception if the dialog has no TextView with that id.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void startSendsInitLaunchCallbackThenLoadsGameUrl() {
        // Startup sends exactly two URLs, in this order: the init-launch callback with status 0
        // and no exit box, then the game URL from resources.
        assertEquals(List.of("javascript:GameSdkOutInitLaunchCallback(0,false)",
                activity.getString(R.string.game_url)), SENT);
        assertTrue(sdkGot("outOnCreate[null]") && sdkGot("outInitLaunch[" + activity + ", false]"));
        // The container starts almost transparent, at 0.01 rather than 0; the delta of 0 demands
        // that exact value.
        assertEquals(0.01f, activity.bvF.getAlpha(), 0f);
        // The window background is a bitmap as wide as the screen in pixels.
        BitmapDrawable background = (BitmapDrawable) activity.getWindow().getDecorView().getBackground();
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, background.getBitmap().getWidth());
        assertTrue(ShadowToast.showedToast("H5 Game Url : " + activity.getString(R.string.game_url)));
    }

    @Test
    public void initAnswersPageAndMarksSdkInitialised() {
        // The scheme is GameSdk lower-cased, and the host names the command.
        page("gamesdk://init");
        assertTrue(sdkGot("init[1000, 1001, gk1001, H5 Game]"));
        // Status '0' both answers the page and sets hasSdkInit.
        lastSent("javascript:GameSdkInitInitCallback\\('0'\\)");
        assertTrue(GameApplication.hasSdkInit);
    }

    @Test
    public void initErrorsLeaveSdkUninitialisedAndOnlyGameIdErrorToasts() throws Exception {
        // Set to true first, so the assert below proves that a failing status clears the flag
        // rather than merely leaving it false.
        GameApplication.hasSdkInit = true;
        registeredSdkCallBack().initback("1");
        idle();
        lastSent("javascript:GameSdkInitInitCallback\\('1'\\)");
        assertFalse(GameApplication.hasSdkInit);
        assertTrue(ShadowToast.showedToast("LingliuSdk init Fail : 游戏ID错误~"));

        GameApplication.hasSdkInit = true;
        // Counted before status '3', which must answer the page and clear the flag but, unlike
        // status '1', add no toast.
        int toasts = ShadowToast.shownToastCount();
        registeredSdkCallBack().initback("3");
        idle();
        lastSent("javascript:GameSdkInitInitCallback\\('3'\\)");
        assertFalse(GameApplication.hasSdkInit);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void loginAnswersPageWithEscapedCallBackDataAndRestoresAlpha() {
        page("gamesdk://init");
        // callBackData holds a quote, a backslash and a newline, percent-encoded in the URL; the
        // SDK must get them decoded and raw.
        page("gamesdk://login?callBackData=" + Uri.encode("a'b\\c\nd"));
        assertTrue(sdkGot("login[a'b\\c\nd, gk1001]"));
        // In the JavaScript they are escaped as \', \\ and \n, so the argument reads 'a\'b\\c\nd';
        // the session is a 36-character UUID and the account is guest- plus one.
        lastSent("javascript:GameSdkLoginLoginCallback\\('[-0-9a-f]{36}', 'guest-[-0-9a-f]{36}', '0', 'a\\\\'b\\\\\\\\c\\\\nd'\\)");
        assertEquals(1f, gameView.getAlpha(), 0f);
        assertEquals(1f, activity.bvF.getAlpha(), 0f);
    }

    @Test
    public void loginAndPayBeforeGoodInitToastAndInitInstead() {
        // Without a good init, login shows the toast and runs init instead, and the SDK never
        // receives the login.
        page("gamesdk://login?callBackData=x");
        assertTrue(ShadowToast.showedToast("未初始化成功，建議重啟程序"));
        assertTrue(sdkGot("init[1000, 1001, gk1001, H5 Game]") && !sdkGot("login[x, gk1001]"));
        lastSent("javascript:GameSdkInitInitCallback\\('0'\\)");

        // That init succeeded and set the flag, so it is cleared again, and SENT and the toasts
        // are reset so the pay case is checked alone.
        GameApplication.hasSdkInit = false;
        SENT.clear();
        ShadowToast.reset();
        page("gamesdk://pay?customOrderId=o1&urlBase=" + base64("http://localhost/notify") + "&sum=6");
        assertTrue(ShadowToast.showedToast("未初始化成功，建議重啟程序"));
        // Exactly one URL, the init callback, so no pay callback reached the page.
        assertEquals(List.of("javascript:GameSdkInitInitCallback('0')"), SENT);
    }

    @Test
    public void payPassesDecodedUrlAndPageGetsTheUnpaidAnswer() {
        page("gamesdk://init");
        page("gamesdk://pay?customOrderId=o1&urlBase=" + base64("http://localhost/notify?a=1")
                + "&sum=6&desc=gem&callBackData=c");
        assertTrue(sdkGot("pay[o1, http://localhost/notify?a=1, 6, gem, c, gk1001]"));
        // The page gets payback's six values in order: desc, status '1', sum, an empty charge
        // type, the order id and callBackData.
        lastSent("javascript:GameSdkPayPayCallback\\('gem', '1', '6', '', 'o1', 'c'\\)");
        page("gamesdk://pay?customOrderId=o2&sum=6");
        // With no urlBase the SDK gets an empty string, while an absent desc or callBackData
        // arrives as null.
        assertTrue(sdkGot("pay[o2, , 6, null, null, gk1001]"));
    }

    @Test
    public void outInGameSendsAllSixteenFieldsAsJson() throws Exception {
        String[] fields = {"sceneValue", "serverId", "serverName", "playerId", "playerName", "playerLevel",
                "careerId", "experience", "factionName", "campId", "roleSex", "roleCTime", "vipLevel",
                "payment", "ingot", "coin"};
        StringBuilder url = new StringBuilder("gamesdk://outInGame?");
        for (String field : fields) url.append(field).append('=').append(field).append("V&");
        page(url.toString());
        // Keeps the last outInGame line; if none was logged, trace stays null and the substring
        // below throws.
        String trace = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LingliuSdk")) {
            if (item.msg.startsWith("outInGame[")) trace = item.msg;
        }
        // Cuts off "outInGame[" and the final "]" that wrap the single argument, leaving the JSON
        // text.
        JSONObject json = new JSONObject(trace.substring("outInGame[".length(), trace.length() - 1));
        // Exactly sixteen keys, so no field was dropped or added.
        assertEquals(fields.length, json.length());
        for (String field : fields) assertEquals(field + "V", json.getString(field));
    }

    @Test
    public void logoutReachesPageAsLoginStatusTwoForTheSession() {
        page("gamesdk://init");
        page("gamesdk://login?callBackData=x");
        String session = lastSent("javascript:GameSdkLoginLoginCallback\\('(.+)', '(.+)', '0', 'x'\\)").group(1);
        page("gamesdk://logout");
        // Logout reuses the login callback with status '2' and an empty callBackData, and must
        // carry the session that just ended.
        assertEquals(session, lastSent("javascript:GameSdkLoginLoginCallback\\('(.+)', '(.+)', '2', ''\\)").group(1));
    }

    @Test
    public void alphaCommandsSetTheViewAlphas() {
        page("gamesdk://transparentWebViewAlpha");
        assertEquals(0.01f, gameView.getAlpha(), 0f);
        assertEquals(0.01f, activity.bvF.getAlpha(), 0f);
        // This variant makes the game view fully transparent and then tells the page it is done.
        page("gamesdk://transparentWebViewAlphaCallback");
        assertEquals(0f, gameView.getAlpha(), 0f);
        lastSent("javascript:GameSdkTransparentWebViewAlphaComplete\\(\\)");
        page("gamesdk://recoveryWebViewAlpha");
        assertEquals(1f, gameView.getAlpha(), 0f);
        assertEquals(1f, activity.bvF.getAlpha(), 0f);
    }

    @Test
    public void replaceMainUrlLoadsHttpLinksAndRefusesOthers() {
        page("gamesdk://replaceMainUrl?newMainUrlBase64=" + base64("https://localhost/new.html"));
        assertTrue(SENT.contains("https://localhost/new.html"));

        // A javascript: link fails the link check and is not loaded.
        page("gamesdk://replaceMainUrl?newMainUrlBase64=" + base64("javascript:alert('x')"));
        assertFalse(SENT.contains("javascript:alert('x')"));
        // The page is first sent the rejected URL, its quotes escaped as \', and then the failure
        // message, which stays the last URL loaded.
        lastSent("javascript:GameSdkH5GameLog\\('newMainUrl -> javascript:alert\\(\\\\'x\\\\'\\)'\\)");
        assertEquals("javascript:GameSdkH5GameLog('replaceMainUrl checkLink failed')", shadowOf(gameView).getLastLoadedUrl());
        // With no newMainUrlBase64 parameter at all, the failure message is again the last URL
        // loaded.
        page("gamesdk://replaceMainUrl");
        assertEquals("javascript:GameSdkH5GameLog('replaceMainUrl checkLink failed')", shadowOf(gameView).getLastLoadedUrl());
    }

    @Test
    public void otherLinksLoadInTheSameViewAndUnknownCommandsAreReported() {
        page("http://localhost/other.html");
        assertEquals("http://localhost/other.html", shadowOf(gameView).getLastLoadedUrl());
        // An unknown command is reported through the page's log callback instead.
        page("gamesdk://nosuch");
        assertEquals("javascript:GameSdkH5GameLog('!!! The call interface failed. Please check!')",
                shadowOf(gameView).getLastLoadedUrl());
    }

    @Test
    public void querybackReachesPage() throws Exception {
        registeredSdkCallBack().queryback("0", "6", "card", "c");
        idle();
        lastSent("javascript:GameSdkOutQuitCallBackQueryback\\('0', '6', 'card', 'c'\\)");
    }

    private WebView openPopUp() {
        // A message bound to the main looper carries the transport, as WebView would pass it.
        Message resultMsg = Message.obtain(new Handler(getMainLooper()));
        WebView.WebViewTransport transport = gameView.new WebViewTransport();
        resultMsg.obj = transport;
        // isDialog false and a user gesture: the chrome client must accept the window by returning
        // true.
        assertTrue(shadowOf(gameView).getWebChromeClient().onCreateWindow(gameView, false, true, resultMsg));
        // Running the looper delivers the message that carries the new view back to the transport.
        idle();
        return transport.getWebView();
    }

    @Test
    public void popUpWindowStacksAboveTheGameUntilItCloses() {
        Message dialogMsg = Message.obtain(new Handler(getMainLooper()));
        // A dialog window is refused and adds no view, which the child count of 2 below confirms.
        assertFalse(shadowOf(gameView).getWebChromeClient().onCreateWindow(gameView, true, true, dialogMsg));
        WebView popUp = openPopUp();
        assertEquals(2, browserView.getChildCount());
        assertSame(popUp, browserView.getChildAt(1));
        // Closing it from its own chrome client removes it from the stack and destroys it.
        shadowOf(popUp).getWebChromeClient().onCloseWindow(popUp);
        assertEquals(1, browserView.getChildCount());
        assertTrue(shadowOf(popUp).wasDestroyCalled());
    }

    @Test
    public void backKeyGoesThroughHistoryThenPopUpThenExitPrompt() {
        WebView popUp = openPopUp();
        shadowOf(popUp).pushEntryToHistory("http://localhost/a.html");
        shadowOf(popUp).pushEntryToHistory("http://localhost/b.html");
        // The first press goes back in the pop-up's history and keeps the pop-up open.
        activity.onBackPressed();
        assertEquals(1, shadowOf(popUp).getGoBackInvocations());
        assertEquals(2, browserView.getChildCount());
        // With that history used up, the second press closes the pop-up and shows no dialog; by
        // now the SDK has been told of a back press.
        activity.onBackPressed();
        assertEquals(1, browserView.getChildCount());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(sdkGot("outBackPressed[]"));

        // At the game page with no exit box configured, the third press shows the activity's own
        // dialog with the game name and exit tip.
        activity.onBackPressed();
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.game_name), dialogText(prompt, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(activity.getString(R.string.exitgame_tip_text), dialogText(prompt, android.R.id.message));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prompt.isShowing() || activity.isFinishing());

        // With an exit box configured, back asks the SDK through outQuitCallBack, whose own dialog
        // is shown; declining it keeps the activity alive.
        GameApplication.hasExitBox = true;
        activity.onBackPressed();
        AlertDialog exitBox = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(sdkGot("outQuitCallBack[]") && exitBox.isShowing());
        exitBox.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void jsAlertAndConfirmShowDialogsThatAnswerThePage() {
        JsResult.ResultReceiver receiver = result -> { };
        JsResult alert = new JsResult(receiver);
        // Returning true means the app shows the alert itself; the dialog carries the page's
        // message.
        assertTrue(shadowOf(gameView).getWebChromeClient().onJsAlert(gameView, "http://localhost/", "hi", alert));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("hi", dialogText(dialog, android.R.id.message));
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(alert.getResult());

        JsResult confirm = new JsResult(receiver);
        assertTrue(shadowOf(gameView).getWebChromeClient().onJsConfirm(gameView, "http://localhost/", "sure?", confirm));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("sure?", dialogText(dialog, android.R.id.message));
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(confirm).wasCancelled());
        JsResult dismissed = new JsResult(receiver);
        shadowOf(gameView).getWebChromeClient().onJsConfirm(gameView, "http://localhost/", "sure?", dismissed);
        // Cancelling the dialog without a button, as the back key would, must also cancel the
        // result so the page is not left waiting.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(shadowOf(dismissed).wasCancelled());
    }

    @Test
    public void lifecycleAndSystemEventsReachSdkAndBrowser() {
        controller.pause();
        assertTrue(sdkGot("outOnPause[]") && shadowOf(gameView).wasOnPauseCalled());
        controller.resume();
        assertTrue(sdkGot("outOnResume[]") && shadowOf(gameView).wasOnResumeCalled());
        // This chain reaches stop, restart and start, which a plain pause and resume do not.
        controller.pause().stop().restart().start().resume();
        assertTrue(sdkGot("outOnStop[]") && sdkGot("outRestart[]") && sdkGot("outOnStart[]"));

        activity.onActivityResult(1, 2, null);
        activity.onRequestPermissionsResult(3, new String[]{"p"}, new int[]{0});
        Configuration config = new Configuration();
        activity.onConfigurationChanged(config);
        Intent intent = new Intent("x");
        controller.newIntent(intent);
        // Arrays reach the SDK trace as their contents, [p] and [0].
        assertTrue(sdkGot("outActivityResult[1, 2, null]") && sdkGot("onRequestPermissionsResult[3, [p], [0]]")
                && sdkGot("outConfigurationChanged[" + config + "]") && sdkGot("outNewIntent[" + intent + "]"));

        View decor = activity.getWindow().getDecorView();
        // Clearing the flags first shows that focus gain sets immersive sticky again; the same is
        // done before the touch below.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        decor.setSystemUiVisibility(0);
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Destroy tells the SDK, destroys the web views and kills the process.
        controller.pause().stop().destroy();
        assertTrue(sdkGot("outDestroy[]") && shadowOf(gameView).wasDestroyCalled());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void helpersReadTheNotchPropertyAndStatusBarHeight() {
        // hasMiNotch reads the ro.miui.notch system property: unset gives false, "1" gives true.
        assertFalse(GameActivity.hasMiNotch(activity));
        ShadowSystemProperties.override("ro.miui.notch", "1");
        assertTrue(GameActivity.hasMiNotch(activity));

        // The status bar height is positive, and the first child of bvF's parent is a spacer of
        // that height.
        int height = activity.getStatusBarHeight(activity);
        assertTrue(height > 0);
        View statusBarSpacer = ((ViewGroup) activity.bvF.getParent()).getChildAt(0);
        assertEquals(height, statusBarSpacer.getLayoutParams().height);
    }
}
