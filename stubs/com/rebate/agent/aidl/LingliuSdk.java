/*
 * Stand-in for the platform's sign-in and billing SDK, which no registry serves; it is not rebuilt.
 * Written from its callers alone: it writes every call it receives to android.util.Log (tag
 * LingliuSdk), launches with no custom exit box, signs in a guest, answers every payment unpaid
 * and asks for exit with a plain confirm dialog.
 */
package com.rebate.agent.aidl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.rebate.agent.othersdk.ExitCallBack;

import java.util.Arrays;
import java.util.UUID;

public class LingliuSdk {
    private static final String TAG = "LingliuSdk";
    private static LingliuSdk instance;

    private final String accountId = "guest-" + UUID.randomUUID();
    private String sessionId;
    private SdkCallBack sdkCallBack;

    public static synchronized LingliuSdk getInstance(Context context) {
        if (instance == null) {
            instance = new LingliuSdk();
        }
        return instance;
    }

    private void trace(String call, Object... args) {
        Log.i(TAG, call + Arrays.deepToString(args));
    }

    public void setDebug(boolean debug) {
        trace("setDebug", debug);
    }

    public void outInitLaunch(Activity activity, boolean option, CallBackListener listener) {
        trace("outInitLaunch", activity, option);
        listener.callback(0, false);
    }

    public void callBack(SdkCallBack callBack, String gkid) {
        trace("callBack", gkid);
        sdkCallBack = callBack;
    }

    public void init(String cpid, String gameid, String gkid, String appName) {
        trace("init", cpid, gameid, gkid, appName);
        boolean ok = !TextUtils.isEmpty(cpid) && !TextUtils.isEmpty(gameid) && !TextUtils.isEmpty(gkid);
        sdkCallBack.initback(ok ? "0" : "1");
    }

    public void login(Activity activity, String callBackData, String gkid) {
        trace("login", callBackData, gkid);
        sessionId = UUID.randomUUID().toString();
        sdkCallBack.loginback(sessionId, accountId, "0", callBackData);
    }

    public void pay(Activity activity, String customOrderId, String url, String sum, String desc,
                    String callBackData, String gkid) {
        trace("pay", customOrderId, url, sum, desc, callBackData, gkid);
        sdkCallBack.payback(desc, "1", sum, "", customOrderId, callBackData);
    }

    public void outInGame(String json) {
        trace("outInGame", json);
    }

    public void outLogout(Activity activity) {
        trace("outLogout");
        String endedSession = sessionId;
        sessionId = null;
        sdkCallBack.loginback(endedSession, accountId, "2", "");
    }

    public void outQuitCallBack(Activity activity, final ExitCallBack exitCallBack) {
        trace("outQuitCallBack");
        new AlertDialog.Builder(activity)
                .setMessage("Exit?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitCallBack.callback(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitCallBack.callback(false);
                    }
                })
                .show();
    }

    public void outOnCreate(Activity activity, Bundle savedInstanceState) {
        trace("outOnCreate", savedInstanceState);
    }

    public void outOnStart(Activity activity) {
        trace("outOnStart");
    }

    public void outOnResume(Activity activity) {
        trace("outOnResume");
    }

    public void outOnPause(Activity activity) {
        trace("outOnPause");
    }

    public void outOnStop(Activity activity) {
        trace("outOnStop");
    }

    public void outRestart(Activity activity) {
        trace("outRestart");
    }

    public void outDestroy(Activity activity) {
        trace("outDestroy");
    }

    public void outActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        trace("outActivityResult", requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults) {
        trace("onRequestPermissionsResult", requestCode, permissions, grantResults);
    }

    public void outConfigurationChanged(Configuration newConfig) {
        trace("outConfigurationChanged", newConfig);
    }

    public void outBackPressed(Activity activity) {
        trace("outBackPressed");
    }

    public void outNewIntent(Activity activity, Intent intent) {
        trace("outNewIntent", intent);
    }
}
