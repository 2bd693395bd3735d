/*
 * Wraps a WebView for an H5 game page, and each constructor installs a WebViewClient, a
 * WebChromeClient and a fixed set of WebSettings. Every navigation is first offered to an
 * SDKFunction built around this same view. Anything it does not claim is loaded in place, so links
 * never leave this view. When the static interception flag is on, http(s) requests can be answered
 * from the app's assets by turning host plus path into an asset path. Popup and close-window
 * events go to an optional listener together with this view's level, which also prefixes every log
 * line.
 */
package com.evtalix.connector.webview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evtalix.connector.GameActivity;
import com.evtalix.connector.GameApplication;
import com.evtalix.connector.util.H5GameLog;

import java.io.InputStream;

public class H5WebView extends WebView {
    /**
     * Nesting level passed to the window listener and prefixed to every log line; it stays 0
     * unless the two-argument constructor sets it.
     */
    private int mLevel = 0;
    private GameActivity mAct;

    /**
     * Static, so one value governs every instance; while it is false, both shouldInterceptRequest
     * overrides fall straight through to the default loader.
     */
    private static boolean isShouldInterceptRequest;

    /**
     * The listener may stay null; both window callbacks check for that before using it.
     */
    public void setWindowchangeListence(BrowserView.WindowchangeListence listence) {
        mListence = listence;
    }

    private BrowserView.WindowchangeListence mListence;
    /**
     * Appended to the system user agent by initSetting, which runs during construction, so only
     * the value present at that point reaches the settings.
     */
    String APP_NAME_UA = "";

    public H5WebView(GameActivity act) {
        super(act);
        // Must be assigned before initSetting, which calls mAct.getDir for the cache, database and
        // geolocation paths.
        mAct = act;
        SDKFunction sdkFunction = new SDKFunction(act, this);
        initWebViewClient(sdkFunction);
        initWebChromeClient();
        setClickable(true);
        initSetting();
    }

    /**
     * Same setup as the one-argument constructor plus a level; the clients read mLevel each time a
     * callback fires, so it shows in every later log line and listener call.
     */
    public H5WebView(GameActivity act, int level) {
        super(act);
        mAct = act;
        mLevel = level;
        SDKFunction sdkFunction = new SDKFunction(act, this);
        initWebViewClient(sdkFunction);
        initWebChromeClient();
        setClickable(true);
        initSetting();
    }

    private void initWebViewClient(final SDKFunction sdkFun) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every SSL error cancels the load instead of proceeding.
                if (handler != null) {
                    handler.cancel();
                }
            }

            // 重写此方法表明点击网页里面的链接还是在当前的WebView里跳转，不跳到浏览器那边。
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                H5GameLog.showLogD(mLevel + " shouldOverrideUrlLoading -> url:" + url);
                // SDK bridge URLs are consumed by sdkFun and never loaded; any other URL is loaded
                // into this same view, and returning true tells WebView the app handled it.
                if (sdkFun.shouldOverrideUrlLoading(url)) {
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                H5GameLog.showLogD(mLevel + " onLoadResource -> url:" + url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                H5GameLog.showLogD(mLevel + " onPageStarted -> url:" + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                H5GameLog.showLogD(mLevel + " onPageFinished -> url:" + url);
                // 当webView第1次加载mainUrl时才执行
                if (GameApplication.isFirstOnPageFinished) {
                    H5GameLog.showLogI(mLevel + " onPageFinished -> setAlpha(1.0F)");
                    GameApplication.isFirstOnPageFinished = false;
                }
                super.onPageFinished(view, url);
            }

            // 在新版Android中执行 (API 21+)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest
                    request) {
                H5GameLog.showLogD(mLevel + " shouldInterceptRequest called");
                // Each overload intercepts only on its own side of API 21, so a request is never
                // mapped twice; a null from getWebResourceResponse falls back to the normal
                // network load.
                if (isShouldInterceptRequest && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String requestUrl = request.getUrl().toString();
                    H5GameLog.showLogD(mLevel + " shouldInterceptRequest -> requestUrl:" + requestUrl);
                    WebResourceResponse webResourceResponse = getWebResourceResponse(requestUrl);
                    if (webResourceResponse != null) return webResourceResponse;
                }
                return super.shouldInterceptRequest(view, request);
            }

            // 在旧版Android中执行
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                H5GameLog.showLogD(mLevel + " shouldInterceptRequest [old] -> url:" + url);
                if (isShouldInterceptRequest && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    WebResourceResponse webResourceResponse = getWebResourceResponse(url);
                    if (webResourceResponse != null) return webResourceResponse;
                }
                return super.shouldInterceptRequest(view, url);
            }


            // Maps an http(s) URL to an asset path by dropping the scheme and any query string:
            // host h, path /js/a.js and query v=3 become the asset path h/js/a.js, which must
            // exist under assets. Other schemes, and any asset that fails to open, yield null.
            private WebResourceResponse getWebResourceResponse(String url) {
                String domainPath;
                if (url.startsWith("https://")) {
                    // replace removes every occurrence of the scheme text in the URL, not only the
                    // leading one.
                    domainPath = url.replace("https://", "");
                } else if (url.startsWith("http://")) {
                    domainPath = url.replace("http://", "");
                } else {
                    return null;
                }
                H5GameLog.showLogD(mLevel + " WebResourceRequest replace urlPath -> " + domainPath);

                // 去掉文件名后面的查询参数
                int indexOfFilePath = domainPath.indexOf("?", domainPath.lastIndexOf("/"));
                if (indexOfFilePath >= 0) {
                    domainPath = domainPath.substring(0, indexOfFilePath);
                }

                try {
                    // The open stream is handed to the WebResourceResponse and is not closed here.
                    InputStream in = H5WebView.this.getContext().getAssets().open(domainPath); //文件相对assets目录的路径
                    H5GameLog.showLogI(mLevel + " WebResourceRequest in.available() -> " + in.available());
                    H5GameLog.showLogI(mLevel + " WebResourceRequest assetsPath -> " + domainPath);
                    // Every asset hit is served as JavaScript in UTF-8, whatever the file's
                    // extension.
                    return new WebResourceResponse("application/x-javascript", "utf-8", in);
                } catch (Exception e) {
                    H5GameLog.showLogE(mLevel + " WebResourceRequest IOException -> " + e.toString());
                    e.printStackTrace();
                }
                return null;
            }
        });


    }

    private void initWebChromeClient() {
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                H5GameLog.showLogD(mLevel + " onProgressChanged -> progress = " + newProgress);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                          Message resultMsg) {
                H5GameLog.showLogD(mLevel + " onCreateWindow isDialog = " + isDialog +
                        " isUserGesture = " + isUserGesture + " Message = " + resultMsg.toString());
                // Non-dialog popups go to the listener with this level and resultMsg; if it
                // returns true the popup counts as handled, otherwise WebChromeClient's default
                // handling applies.
                if (!isDialog && mListence != null && mListence.onShowWebView(mLevel, resultMsg)) {
                    return true;
                }
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onCloseWindow(WebView w) {
                super.onCloseWindow(w);
                H5GameLog.showLogD(mLevel + " onCloseWindow");
                // Reports the closing view's level to the listener, if one is set.
                if (mListence != null) {
                    mListence.onCloseWebView(mLevel);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult
                    result) {
                // Shows the page's alert as a native dialog; returning true tells WebView the app
                // will resolve the JsResult, which the OK button does by calling confirm.
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                // Without this, back or an outside tap could dismiss the dialog without ever
                // calling confirm, leaving the page's alert unresolved.
                b.setCancelable(false);
                b.create().show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult
                    result) {
                // OK confirms, while Cancel or any dismissal cancels, so every way of closing the
                // dialog resolves the JsResult.
                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                // Covers back-button or outside-tap dismissal, which does not trigger the negative
                // button.
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                b.create().show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String
                    defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult
                    result) {
                return super.onJsBeforeUnload(view, url, message, result);
            }
        });
    }

    /**
     * Applies the fixed settings once per view; storage paths come from private app directories
     * obtained through mAct.
     */
    private void initSetting() {
        getSettings().setDisplayZoomControls(false);
        getSettings().setDefaultTextEncodingName("UTF-8");
        getSettings().setUserAgentString(getSettings().getUserAgentString()
                + APP_NAME_UA);
        getSettings().setUseWideViewPort(true);
        getSettings().setJavaScriptEnabled(true);
        // Multiple-window support together with automatic window opening is what lets window.open
        // reach onCreateWindow above.
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setAppCacheEnabled(true);
        // Long.MAX_VALUE leaves the app cache size effectively unbounded.
        getSettings().setAppCacheMaxSize(Long.MAX_VALUE);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setDatabaseEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setGeolocationEnabled(true);
        getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        getSettings().setAppCachePath(mAct.getDir("appcache", Context.MODE_PRIVATE).getPath());
        getSettings().setDatabasePath(mAct.getDir("databases", Context.MODE_PRIVATE).getPath());
        getSettings().setGeolocationDatabasePath(mAct.getDir("geolocation", Context.MODE_PRIVATE).getPath());
        getSettings().setAllowFileAccess(true);
        // Pages loaded from file URLs may not read other files or other origins, even though file
        // access itself stays enabled.
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setAllowFileAccessFromFileURLs(false);
        // Below API 21, cookies need CookieSyncManager to be created before use and synced; from
        // API 21 on, WebView handles this itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(mAct);
            CookieSyncManager.getInstance().sync();
            CookieSyncManager.getInstance().startSync();
        }
    }
}
