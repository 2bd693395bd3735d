package com.evtalix.connector;

import android.app.Application;

/**
 * The app class: holds the state that GameActivity, SDKFunction and H5WebView share.
 */
public class GameApplication extends Application {

    // 后台是否配置了自定义退出框, 由outInitLaunch回调设置
    public static boolean hasExitBox;

    // SDK是否初始化成功, 由initback设置
    public static boolean hasSdkInit;

    // WebView是否第1次加载完成页面
    public static boolean isFirstOnPageFinished = true;

    /**
     * Letters only: the page's JS callback names start with it, and lower-cased it is the URL
     * scheme of the page's calls, e.g. gamesdk://init.
     */
    private static final String JAVASCRIPT_PREFIX = "GameSdk";

    public static String getJavascriptPrefix() {
        return JAVASCRIPT_PREFIX;
    }
}
