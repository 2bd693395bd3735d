/*
 * Drives the activity from the command line without asserting anything: startup runs first, then
 * each -Dpage item in turn, and after every step show() prints only what is new. Three counters
 * record how far SENT, the toast count and the shown-dialog list have been printed, so nothing is
 * printed twice.
 */
package com.evtalix.connector;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric, as the Android host, launches GameActivity; each item of -Dpage (split on
 * spaces) is a navigation of the game page, or "back" for the back key. It prints what the page is
 * sent, the toasts and the dialogs; the log shows what the platform stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class GameStart {
    /**
     * How many sent URLs, toasts and dialogs have been printed so far; they only grow.
     */
    private int urls, toasts, dialogs;

    @Test
    public void start() {
        // Log output, the LingliuSdk call trace among it, goes to standard output interleaved with
        // the lines printed here.
        ShadowLog.stream = System.out;
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        WebView gameView = (WebView) ((ViewGroup) activity.bvF.getChildAt(0)).getChildAt(0);
        show();
        // With -Dpage unset the split gives one empty item, skipped below; a run of spaces counts
        // as one separator.
        for (String item : System.getProperty("page", "").trim().split(" +")) {
            if (item.isEmpty()) continue;
            System.out.println("== " + item);
            if (item.equals("back")) {
                activity.onBackPressed();
            } else {
                shadowOf(gameView).getWebViewClient().shouldOverrideUrlLoading(gameView, item);
            }
            show();
        }
    }

    private void show() {
        // Posted work runs first, so callbacks caused by a step are printed with that step.
        shadowOf(getMainLooper()).idle();
        for (; urls < RecordingWebView.SENT.size(); urls++) {
            System.out.println("PAGE SENT: " + RecordingWebView.SENT.get(urls));
        }
        // Only the latest toast's text is printed, so of several toasts from one step only the
        // last appears.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
        }
        for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(dialogs);
            System.out.println("DIALOG:" + texts(dialog.getWindow().getDecorView()));
        }
    }

    /**
     * Collects the text of each shown TextView under the view, depth first, each as " [text]";
     * buttons are TextViews, so their labels appear too.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.isShown() ? " [" + ((TextView) view).getText() + "]" : "";
        }
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }
}
