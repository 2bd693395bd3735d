/*
 * Keeps a stack of H5WebViews in a FrameLayout, with list index equal to level and later views
 * drawn above earlier ones. The constructor adds the level-0 view, and every view gets the same
 * listener, through which pop-ups come and go: onShowWebView builds a view one level up and hands
 * it to WebView through the transport message, and onCloseWebView removes a level. Lifecycle calls
 * reach every view in the stack, while loadUrl always targets level 0.
 */
package com.evtalix.connector.webview;

import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evtalix.connector.GameActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the H5WebViews stacked by level: level 0 is the game page, each pop-up window lies one
 * level above the view that opened it.
 */
public class BrowserView extends FrameLayout {

    public interface WindowchangeListence {
        boolean onShowWebView(int level, Message resultMsg);

        void onCloseWebView(int level);
    }

    private GameActivity mAct;
    // 下标即level
    private final List<H5WebView> mWebViews = new ArrayList<>();

    // 每个WebView打开或关闭新窗口时的处理
    private final WindowchangeListence mListence = new WindowchangeListence() {
        @Override
        public boolean onShowWebView(int level, Message resultMsg) {
            // Added last, the new view covers its opener and can open further pop-ups through the
            // same listener.
            H5WebView webView = addWebView(new H5WebView(mAct, level + 1));
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(webView);
            // Sending the message with the view set in its transport lets WebView finish opening
            // the window.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWebView(int level) {
            // Level 0 is never removed here, and an out-of-range level does nothing.
            if (level > 0 && level < mWebViews.size()) {
                H5WebView webView = mWebViews.remove(level);
                removeView(webView);
                webView.destroy();
            }
        }
    };

    public BrowserView(GameActivity act) {
        super(act);
        mAct = act;
        addWebView(new H5WebView(act));
    }

    private H5WebView addWebView(H5WebView webView) {
        webView.setWindowchangeListence(mListence);
        mWebViews.add(webView);
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return webView;
    }

    public void loadUrl(String url) {
        mWebViews.get(0).loadUrl(url);
    }

    public void onResume() {
        for (H5WebView webView : mWebViews) {
            webView.onResume();
        }
    }

    public void onPause() {
        for (H5WebView webView : mWebViews) {
            webView.onPause();
        }
    }

    public void onDestroy() {
        for (H5WebView webView : mWebViews) {
            webView.destroy();
        }
    }

    /**
     * @return true when the top view went back in its history or a pop-up was closed
     */
    public boolean goBack() {
        // The list always keeps level 0, so top is at least 0; false means no history and no
        // pop-up, leaving back to the caller.
        int top = mWebViews.size() - 1;
        if (mWebViews.get(top).canGoBack()) {
            mWebViews.get(top).goBack();
            return true;
        }
        if (top > 0) {
            mListence.onCloseWebView(top);
            return true;
        }
        return false;
    }
}
