/*
 * Acts as the JavaScript-to-native bridge for the game page. Navigations whose scheme equals the
 * lowercased JavaScript prefix are parsed here and dispatched by authority to alpha changes,
 * main-URL replacement, or SDK init, login, pay, in-game report and logout. Most handlers wrap
 * their work in a Runnable posted to the owning H5WebView, so it runs on the UI thread after the
 * current navigation callback returns. Progress is echoed to the page by loading javascript: URLs
 * that call prefixed functions. Login and pay check the global init flag and trigger init instead
 * when it is false.
 */
package com.evtalix.connector.webview;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.evtalix.connector.GameActivity;
import com.evtalix.connector.GameApplication;
import com.evtalix.connector.R;
import com.evtalix.connector.util.H5GameLog;
import com.rebate.agent.aidl.LingliuSdk;

import org.json.JSONObject;

public class SDKFunction {
    private final String HEAD_JAVASCRIPT = "javascript:";
    /**
     * Read once per instance; lowercased it is the bridge URI scheme, and verbatim it prefixes the
     * page functions called back, so prefix Abc matches scheme abc and calls AbcH5GameLog.
     */
    private final String SDK_PREFIX = GameApplication.getJavascriptPrefix();
    private GameActivity mAct;
    private H5WebView mWebView;

    SDKFunction(final GameActivity act, H5WebView webview) {
        mAct = act;
        mWebView = webview;
    }

    /**
     * Returns true for every URL whose scheme matches the prefix and has an authority, unknown
     * commands included, so H5WebView never loads such a URL; false lets the caller load it
     * normally.
     */
    boolean shouldOverrideUrlLoading(String url) {

        if (TextUtils.isEmpty(url)) return false;

        // 判断uri头是否包含前缀
        String URI_PREFIX = SDK_PREFIX.toLowerCase();
        // startsWith is a quick case-sensitive prefilter; the exact scheme comparison below
        // rejects a longer scheme such as abcdef that merely begins with abc.
        if (!url.startsWith(URI_PREFIX)) return false;

        // url合法不是空，取自定义 scheme 和 authority
        Uri uri = Uri.parse(url);
        if (uri == null) return false;

        String scheme = uri.getScheme();
        if (!URI_PREFIX.equals(scheme)) return false;

        String authority = uri.getAuthority();
        if (authority == null || TextUtils.isEmpty(authority)) return false;

        H5GameLog.showLogD("shouldOverrideUrlLoading ->  uri.getScheme():" + scheme + " " +
                "uri.getAuthority():" + authority);
        // The authority names the command, so the prefix scheme with authority login and query
        // callBackData=x calls login with x.
        switch (authority) {
            // 透明WebView
            case "transparentWebViewAlpha":
                transparentWebViewAlpha();
                break;

            // 透明WebView回调
            case "transparentWebViewAlphaCallback":
                transparentWebViewAlphaCallback();
                break;

            // 恢复WebView透明度
            case "recoveryWebViewAlpha":
                recoveryWebViewAlpha();
                break;

            // 更新mainUrl
            case "replaceMainUrl":
                consoleLog("executed replaceMainUrl");
                String encryptMainUrl = uri.getQueryParameter("newMainUrlBase64");
                // decryptBase64 returns an empty string for missing or bad input, so trim never
                // sees null and checkLink then rejects the empty result.
                String newMainUrl = decryptBase64(encryptMainUrl).trim();
                consoleLog("newMainUrl -> " + newMainUrl);
                // Only http or https targets are loaded, and the load happens directly within this
                // callback rather than being posted.
                if (checkLink(newMainUrl)) {
                    mWebView.loadUrl(newMainUrl);
                    consoleLog("loadUrl -> " + newMainUrl);
                } else {
                    consoleLog("replaceMainUrl checkLink failed");
                }
                break;

            // 初始化SDK
            case "init":
                init();
                break;
            //登录
            case "login":
                final String callBackData = uri.getQueryParameter("callBackData");
                login(callBackData);
                break;

            //支付
            case "pay":
                // Query values are passed on as given, and any parameter absent from the URL
                // arrives as null.
                String customOrderId = uri.getQueryParameter("customOrderId");
                String urlBase = uri.getQueryParameter("urlBase");
                String sum = uri.getQueryParameter("sum");
                String desc = uri.getQueryParameter("desc");
                String payCallBackData = uri.getQueryParameter("callBackData");

                pay(customOrderId, urlBase,sum, desc, payCallBackData);
                break;

            //游戏内部
            case "outInGame":
                String sceneValue = uri.getQueryParameter("sceneValue");
                String serverId = uri.getQueryParameter("serverId");
                String serverName = uri.getQueryParameter("serverName");
                String playerId = uri.getQueryParameter("playerId");
                String playerName = uri.getQueryParameter("playerName");
                String playerLevel = uri.getQueryParameter("playerLevel");
                String careerId = uri.getQueryParameter("careerId");
                String experience = uri.getQueryParameter("experience");
                String factionName = uri.getQueryParameter("factionName");
                String campId = uri.getQueryParameter("campId");
                String roleSex = uri.getQueryParameter("roleSex");
                String roleCTime = uri.getQueryParameter("roleCTime");
                String vipLevel = uri.getQueryParameter("vipLevel");
                String payment = uri.getQueryParameter("payment");
                String ingot = uri.getQueryParameter("ingot");
                String coin = uri.getQueryParameter("coin");

                // All sixteen values are forwarded as strings, with null for each parameter the
                // URL lacked.
                outInGame(sceneValue, serverId, serverName, playerId, playerName, playerLevel,
                        careerId, experience, factionName, campId, roleSex, roleCTime, vipLevel,
                        payment, ingot, coin);
                break;

            //注销
            case "logout":
                logout();
                break;
            // Unknown commands are only logged to the page, and the method still returns true
            // below.
            default:
                consoleLog("!!! The call interface failed. Please check!");
                break;
        }

        return true;
    }


    /**
     * Drops this view to 0.01 alpha rather than 0 and does the same for the activity's bvF;
     * exceptions from bvF are swallowed so the log still reaches the page.
     */
    public void transparentWebViewAlpha() {
        Runnable transparentWebView = new Runnable() {
            @Override
            public void run() {
                mWebView.setAlpha(0.01f);
                // BVFDialog同样设为透明
                try {
                    mAct.bvF.setAlpha(0.01f);
                } catch (Exception e) {
                }

                consoleLog("executed transparentWebViewAlpha");
            }
        };
        postHandle(transparentWebView);
    }

    /**
     * Makes this view fully transparent, keeps bvF at 0.01, then calls the page's prefixed
     * TransparentWebViewAlphaComplete function so the script learns the change has run.
     */
    public void transparentWebViewAlphaCallback() {
        Runnable transparentWebView = new Runnable() {
            @Override
            public void run() {
                mWebView.setAlpha(0.0f);
                try {
                    mAct.bvF.setAlpha(0.01f);
                } catch (Exception e) {
                }
                // 通知JS动画已执行完成
                mWebView.loadUrl(HEAD_JAVASCRIPT + SDK_PREFIX + "TransparentWebViewAlphaComplete()");
                consoleLog("executed transparentWebViewAlphaCallback");
            }
        };
        postHandle(transparentWebView);
    }

    /**
     * Restores full opacity on both this view and bvF; login also calls this right after starting
     * the SDK login.
     */
    public void recoveryWebViewAlpha() {
        Runnable recoveryWebView = new Runnable() {
            @Override
            public void run() {
                mWebView.setAlpha(1f);
                // 恢复bvFDialog透明度
                try {
                    mAct.bvF.setAlpha(1f);
                } catch (Exception e) {
                }
                consoleLog("executed recoveryWebViewAlpha");
            }
        };
        postHandle(recoveryWebView);
    }


    /**
     * Delegates to the activity's sdkInit with the reason "active", posted to the UI thread.
     */
    public void init() {
        H5GameLog.showLogD("LingLiuSDK.init");
        Runnable sdkInit = new Runnable() {
            @Override
            public void run() {
                mAct.sdkInit("active");
                consoleLog("executed LingLiuSDK.init");
            }
        };
        postHandle(sdkInit);
    }

    /**
     * When GameApplication.hasSdkInit is false, this shows a toast and calls sdkInit with the
     * reason "login" instead of logging in; callBackData is not forwarded on that path.
     */
    public void login(final String callBackData) {
        H5GameLog.showLogD("LingLiuSDK.login callBackData:" + callBackData);

        // 若初始化未成功，则进行初始化。
        if (!GameApplication.hasSdkInit) {

            H5GameLog.Toast(mAct, "未初始化成功，建議重啟程序");
            mAct.sdkInit("login");

            // 若初始化成功，则进行登录
        } else {
            Runnable sdkLogin = new Runnable() {
                @Override
                public void run() {
                    // Passes the lingliusdk_gkid string resource as the last argument; opacity is
                    // restored after the login call returns.
                    LingliuSdk.getInstance(mAct).login(mAct, callBackData, mAct.getString(R.string.lingliusdk_gkid));
                    consoleLog("executed LingLiuSDK.login");
                    recoveryWebViewAlpha(); // 调用登录后恢复透明度
                }
            };
            postHandle(sdkLogin);
        }

    }

    /**
     * Uses the same init guard as login, with the reason "pay"; otherwise urlBase is
     * Base64-decoded inside the posted Runnable and passed with the other fields to the SDK pay
     * call.
     */
    public void pay(final String customOrderId, final String urlBase, final String sum, final String desc, final String callBackData) {
        H5GameLog.showLogD("LingLiuSDK.pay customOrderId:" + customOrderId + " url:" + decryptBase64(urlBase) + " sum:" + sum
                + " desc:" + desc + " urlBase:" + urlBase);

        // 若初始化未成功，则进行初始化。
        if (!GameApplication.hasSdkInit) {
            H5GameLog.Toast(mAct, "未初始化成功，建議重啟程序");
            mAct.sdkInit("pay");

            // 若初始化成功，则进行支付
        } else {
            Runnable sdkPay = new Runnable() {
                @Override
                public void run() {
                    //转码
                    String url = decryptBase64(urlBase);
                    LingliuSdk.getInstance(mAct).pay(mAct, customOrderId, url, sum, desc, callBackData, mAct.getString(R.string.lingliusdk_gkid));
                    consoleLog("executed LingLiuSDK.pay");
                }
            };
            postHandle(sdkPay);
        }
    }

    /**
     * Decodes Base64 with default flags into UTF-8 text, so aGk= gives hi; null or empty input, an
     * empty decode, or a decoding error all yield an empty string, never null.
     */
    private String decryptBase64(String urlBase) {
        if (TextUtils.isEmpty(urlBase)) {
            return "";
        } else {
            try {
                byte[] buff = Base64.decode(urlBase, Base64.DEFAULT);
                if (buff != null && buff.length > 0) {
                    return new String(buff, "utf-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public void outInGame(final String sceneValue,
                          final String serverId, final String serverName,
                          final String playerId, final String playerName,
                          final String playerLevel, final String careerId,
                          final String experience, final String factionName,
                          final String campId, final String roleSex,
                          final String roleCTime, final String vipLevel,
                          final String payment, final String ingot, final String coin) {

        H5GameLog.showLogD("LingLiuSDK.outInGame sceneValue:" + sceneValue + " serverId:" + serverId
                + " serverName:" + serverName + " playerId:" + playerId + " playerName:" + playerName
                + " playerLevel:" + playerLevel + " careerId:" + careerId + " experience:" + experience
                + " factionName:" + factionName + " campId:" + campId + " roleSex:" + roleSex
                + " roleCTime:" + roleCTime + " vipLevel:" + vipLevel + " payment:" + payment + " ingot:" + ingot
                + " coin:" + coin);
        // The JSON is built inside the Runnable; org.json's put drops a key whose value is null,
        // so absent parameters are left out, and any exception is printed before the log line
        // still runs.
        Runnable sdkOutInGame = new Runnable() {
            @Override
            public void run() {

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("sceneValue", sceneValue);
                    jsonObject.put("serverId", serverId);
                    jsonObject.put("serverName", serverName);
                    jsonObject.put("playerId", playerId);
                    jsonObject.put("playerName", playerName);
                    jsonObject.put("playerLevel", playerLevel);
                    jsonObject.put("careerId", careerId);
                    jsonObject.put("experience", experience);
                    jsonObject.put("factionName", factionName);
                    jsonObject.put("campId", campId);
                    jsonObject.put("roleSex", roleSex);
                    jsonObject.put("roleCTime", roleCTime);
                    jsonObject.put("vipLevel", vipLevel);
                    jsonObject.put("payment", payment);
                    jsonObject.put("ingot", ingot);
                    jsonObject.put("coin", coin);
                    LingliuSdk.getInstance(mAct).outInGame(jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                consoleLog("executed LingLiuSDK.outInGame");
            }
        };
        postHandle(sdkOutInGame);

    }


    /**
     * Unlike the other SDK calls, logout runs at once on the calling thread instead of being
     * posted.
     */
    private void logout() {
        H5GameLog.showLogD("LingLiuSDK.logout");
        LingliuSdk.getInstance(mAct).outLogout(mAct);
    }


    /**
     * Logs natively, then runs the page's prefixed H5GameLog function. Backslashes are escaped
     * before quotes so the added escapes aren't doubled; a message it's becomes it\'s inside the
     * single-quoted JS string.
     */
    private void consoleLog(String msg) {
        H5GameLog.showLogD(msg);
        // 把日志转发给页面中的JS日志函数，引号和反斜杠需转义
        String escapedMsg = msg.replace("\\", "\\\\").replace("'", "\\'");
        mWebView.loadUrl(HEAD_JAVASCRIPT + SDK_PREFIX + "H5GameLog('" + escapedMsg + "')");
    }


    private boolean checkLink(String url) {
        if (TextUtils.isEmpty(url)) return false;
        return url.indexOf("https://") == 0 || url.indexOf("http://") == 0;
    }

    /**
     * post queues the Runnable to run on the view's UI thread; a null Runnable is ignored.
     */
    private void postHandle(Runnable runnable){
        if (runnable != null) mWebView.post(runnable);
    }

}
