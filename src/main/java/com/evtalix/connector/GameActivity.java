/*
 * Hosts an H5 game in a BrowserView inside a full-screen activity and connects the LingliuSdk to
 * the page. onCreate sets up the window, a black background bitmap and a layout with a status-bar
 * spacer above the browser container, then starts the SDK launch. The game URL is loaded only when
 * that launch reports success. Init, login, pay and query results arrive through one SdkCallBack,
 * and a matching public method turns each into a javascript: URL that calls a prefixed page
 * function with escaped arguments. Each lifecycle, result, permission, intent and configuration
 * callback overridden here is passed to the same LingliuSdk instance, and leaving the game ends
 * the process.
 */
package com.evtalix.connector;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.evtalix.connector.util.H5GameLog;
import com.evtalix.connector.webview.BrowserView;
import com.rebate.agent.aidl.CallBackListener;
import com.rebate.agent.aidl.LingliuSdk;
import com.rebate.agent.aidl.SdkCallBack;
import com.rebate.agent.othersdk.ExitCallBack;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * The activity is both the SDK's host and the bridge to the page. The public callback methods are
 * the only place where SDK results become page calls, so any new SDK event needs one here and a
 * forwarding line in the onCreate callbacks.
 */
public class GameActivity extends Activity {

    /**
     * Created once in onCreate. Until then it is null, which the null checks in the lifecycle
     * methods and in two of the callback methods guard against.
     */
    private BrowserView browserView;

    /**
     * Prepended to every script string passed to browserView.loadUrl, so loadUrl receives a
     * javascript: URL rather than a page address.
     */
    private final String HEAD_JAVASCRIPT = "javascript:";
    /**
     * Read once per activity instance when the object is constructed, so every page call in this
     * instance uses the prefix GameApplication returned at that moment.
     */
    private final String SDK_PREFIX = GameApplication.getJavascriptPrefix();

    /**
     * Holds the browser view and fills the space below the status-bar spacer. It is set to alpha
     * 0.01 in onCreate, so at first the page is nearly invisible over the window background
     * bitmap.
     */
    public LinearLayout bvF;

    /**
     * These values are passed to sdkInit as initType. sdkInit only writes the value to the log, so
     * every type leads to the same SDK init call.
     */
    public interface InitType {
        String NORMAL = "normal";			// 启动游戏（SDK初始化）时的sdkInit调用
        String ACTIVE = "active";			// 游戏内点击主动登录时的sdkInit调用
        String LOGIN = "login";				// 游戏内点击登录时的sdkInit调用
        String PAY = "pay";					// 游戏内点击支付时的sdkInit调用
    }

    /**
     * The string codes overlap between callbacks, so "1" means a game ID error in initback, a
     * login failure in loginback and a pay failure in payback. The meaning depends on which
     * callback delivered the code. The two int codes are compared only in the outInitLaunch
     * callback.
     */
    interface Status {
        int OUTINITLAUNCH_SUCCESS = 0;       // 成功
        int OUTINITLAUNCH_FAIL = 1;          // 失败

        String CALLBACK_SUCCESS = "0";          // 成功的通知
        String INITBACK_GAMEID_FAIL = "1";      // 游戏ID错误，初始化出错
        String INITBACK_NETWORK_ERROR = "2";    // 网络错误
        String INITBACK_PERMISSIONS_ERROR = "3";// SDK初始化所需权限已被禁止

        String LOGINBACK_FAIL = "1";            // 用户登录失败
        String LOGINBACK_LOGOUT = "2";          // 用户退出登录

        String PAYBACK_FAIL = "1";              // 充值失败
        String PAYBACK_CONFIRMING = "2";        // 充值尚在等待确定状态
    }

    // 转义JS单引号字符串中的特殊字符
    private static String escapeJs(String value) {
        // null is returned as the bare word null, but callers wrap every result in single quotes,
        // so the page receives the four-character string 'null' rather than a JS null.
        if (value == null) {
            return "null";
        }
        // Backslashes must be doubled first. Otherwise the backslash added in front of a quote
        // would be doubled too: a'b would become a\\'b and close the JS string early. In the
        // current order a'b becomes a\'b and a line break becomes \n, so the argument stays one
        // quoted literal.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * OutInit回调数据
     * @param code  参考Status.OUTINITLAUNCH_*
     * @param hasExitBox  游戏后台（灵流H5后台）是否配置了自定义退出框
     */
    public void OutInitLaunchCallback(final int code, final boolean hasExitBox) {
        // Returns silently if called before onCreate has created the view, so the page never hears
        // about a launch result that arrives that early.
        if (browserView == null) return;
        // The code and flag are inserted unquoted. For example, code 0 with hasExitBox true gives
        // javascript:<prefix>OutInitLaunchCallback(0,true), which the page receives as a number
        // and a boolean. The call is queued with post so that loadUrl runs from the view's message
        // queue.
        browserView.post(new Runnable() {
            @Override
            public void run() {
                browserView.loadUrl(HEAD_JAVASCRIPT + SDK_PREFIX + "OutInitLaunchCallback("+code+","+hasExitBox+")");
            }
        });
    }

    /**
     * Init回调数据
     * @param status  参考Status.INITBACK_*, Status.CALLBACK_SUCCESS
     */
    public void InitInitCallback(final String status) {
        // Same guard as the launch callback. The status is quoted, so the page receives "0" as the
        // string '0', not a number.
        if (browserView == null) return;
        browserView.post(new Runnable() {
            @Override
            public void run() {
                browserView.loadUrl(HEAD_JAVASCRIPT + SDK_PREFIX + "InitInitCallback('"+escapeJs(status)+"')");
            }
        });
    }

    /**
     * Login回调数据, 透传callBackData
     *
     * @param sessionId  用户登录后返回的session
     * @param accountId  用户登录后返回的id，对应H5游戏里的用户accountId字段
     * @param status  参考Status.LOGINBACK_*, Status.CALLBACK_SUCCESS
     * @param callBackData  透传的用户自定义数据，回调透传
     */
    public void LoginLoginCallback(final String sessionId, final String accountId,
                                   final String status, final String callBackData) {
        // Unlike the two init callbacks, there is no null check here. The four strings are escaped
        // and quoted in the order sessionId, accountId, status, callBackData, which must match the
        // parameter order of the page function.
        browserView.post(new Runnable() {
            @Override
            public void run() {
                browserView.loadUrl(HEAD_JAVASCRIPT + SDK_PREFIX + "LoginLoginCallback('"
                        +escapeJs(sessionId)+"', '"+ escapeJs(accountId) + "', '" + escapeJs(status) + "', '"
                        + escapeJs(callBackData) + "')");
            }
        });
    }

    /**
     *  Pay回调数据， 透传customOrderId、callBackData
     *
     * @param desc  描述
     * @param status  参考Status.PAYBACK_*, Status.CALLBACK_SUCCESS
     * @param sum  支付金额
     * @param chargeType  支付方式
     * @param customOrderId  调用支付时传入的游戏内部id
     * @param callBackData  透传的用户自定义数据，回调透传
     */
    public void PayPayCallback(final String desc, final String status, final String sum,
                            final String chargeType, final String customOrderId, final String callBackData) {
        // The six escaped arguments keep the SDK's order: desc, status, sum, chargeType,
        // customOrderId, callBackData. Only the Java parameter names differ from the SDK
        // callback's names.
        browserView.post(new Runnable() {
            @Override
            public void run() {
                browserView.loadUrl(HEAD_JAVASCRIPT + SDK_PREFIX + "PayPayCallback('"
                        + escapeJs(desc) + "', '" + escapeJs(status) + "', '" + escapeJs(sum) + "', '"
                        + escapeJs(chargeType) + "', '" + escapeJs(customOrderId) + "', '"
                        + escapeJs(callBackData) + "')");
            }
        });
    }

    /**
     * Query回调数据
     *
     * @param status  参考Status.CALLBACK_SUCCESS
     * @param sum  支付金额
     * @param chargeType  支付方式
     * @param callBackData  透传的用户自定义数据，回调透传
     */
    public void OutQuitCallBackQueryback(final String status, final String sum,
                                         final String chargeType, final String callBackData) {
        // Forwards a query result under the page function name OutQuitCallBackQueryback, with
        // status, sum, chargeType and callBackData, all escaped and quoted.
        browserView.post(new Runnable() {
            @Override
            public void run() {
                browserView.loadUrl(HEAD_JAVASCRIPT + SDK_PREFIX + "OutQuitCallBackQueryback('"
                        + escapeJs(status) + "', '" + escapeJs(sum) + "', '" + escapeJs(chargeType) + "', '"
                        + escapeJs(callBackData) + "')");
            }
        });
    }

    /**
     * 灵流SDK初始化, initType参考InitType
     *
     */
    public void sdkInit(String initType) {
        // The cpid, gameid and gkid values are string resources, and the app name is the fourth
        // argument. The result of init arrives later through the initback registered in onCreate,
        // not as a return value.
        H5GameLog.showLogD("sdkInit called -> initType:" + initType);
        LingliuSdk.getInstance(this).init(getString(R.string.lingliusdk_cpid),
                getString(R.string.lingliusdk_gameid),
                getString(R.string.lingliusdk_gkid),
                getString(R.string.app_name));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SDK calls start right after super.onCreate, before any window or layout setup, so the
        // SDK sees onCreate before this activity builds its views.
        LingliuSdk.getInstance(this).setDebug(false);            // 关闭调试输出
        LingliuSdk.getInstance(this).outOnCreate(this, savedInstanceState);

        // 动画效果, 淡入淡出
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // A translucent format lets the window background bitmap set below show through where the
        // browser container is nearly transparent.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // 虚拟导航键背景
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, the navigation bar is painted black to match the background
            // fill.
            getWindow().setNavigationBarColor(this.getResources().getColor(R.color.black));
        }

        // 设置系统UI可见性, API 19及以上隐藏虚拟导航键
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Below API 19 the decor view gets a plain numeric visibility value. On API 19 and
            // above the named hide-navigation flags are used. hideSystemUi later replaces either
            // value with a fuller set.
            decorView.setSystemUiVisibility(8);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        // 状态栏背景
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // A translucent status bar lets content draw under it. The black statusBarView added
            // below fills that strip, so the browser starts just under the bar.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // ADJUST_RESIZE shrinks the layout when the keyboard opens instead of panning, and
        // STATE_HIDDEN keeps the keyboard closed when the activity starts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 设置背景
        final Bitmap backgroundBitmap = makeGameMainBackgroundBitmap();
        // The bitmap is built at the current screen size, so the window background matches the
        // display size read in makeGameMainBackgroundBitmap at creation time.
        final BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
        getWindow().setBackgroundDrawable(backgroundDrawable);

        // 刘海屏适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // On API 28 and above, short-edge cutout mode lets the window extend into a notch area
            // along the short edges.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        //声明一个根布局
        final LinearLayout liLayout = new LinearLayout(this);
        liLayout.setOrientation(LinearLayout.VERTICAL);
        liLayout.setLayoutParams(new ViewGroup
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 状态栏View
        View statusBarView = new View(this);
        statusBarView.setBackgroundColor(Color.BLACK);
        ViewGroup.LayoutParams statusBarViewParams = new ViewGroup
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
        // The spacer's height comes from getStatusBarHeight. If the system dimension is missing,
        // that is 0 and the spacer takes no space.
        liLayout.addView(statusBarView, statusBarViewParams);

        //声明游戏主界面布局
        bvF = new LinearLayout(this);
        bvF.setOrientation(LinearLayout.VERTICAL);
        browserView = new BrowserView(this);
        // Alpha 0.01 keeps the browser container almost invisible over the background bitmap.
        bvF.setAlpha(0.01f);
        bvF.addView(browserView, new ViewGroup
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams browserContainerParams = new LinearLayout
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // The spacer was added first, so it sits on top and the browser fills the rest of the
        // screen.
        liLayout.addView(bvF, browserContainerParams);

        //添加根布局
        setContentView(liLayout);

        // OUTSDK初始化
        LingliuSdk.getInstance(this).outInitLaunch(this, false,
                new CallBackListener() {
                    @Override
                    public void callback(int status, boolean hasExitBox) {
                        H5GameLog.showLogD("outInitLaunch callback -> code:" + status + " hasExitBox:" + hasExitBox);
                        // Stored in GameApplication because onBackPressed reads it later to choose
                        // between the SDK exit box and the local dialog.
                        GameApplication.hasExitBox = hasExitBox;   // 保存后台是否自定义退出框

                        // The page is told the launch result first. On success, loading the game
                        // URL is queued after that call on the same view queue.
                        GameActivity.this.OutInitLaunchCallback(status, hasExitBox);
                        if (status == Status.OUTINITLAUNCH_SUCCESS) {  // 成功后加载游戏地址

                            if (browserView != null) {
                                browserView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 加载远程H5游戏地址到主窗体中
                                        String gameUrl = getResources().getString(R.string.game_url);
                                        // The URL comes from the game_url string resource, so the
                                        // game address changes with resources, not code.
                                        browserView.loadUrl(gameUrl);
                                        H5GameLog.showLogI("GameActivity -> loadUrl GameUrl : " + gameUrl);
                                        // The toast uses the base context here, while the failure
                                        // toast below uses the activity.
                                        H5GameLog.Toast(getBaseContext(), "H5 Game Url : " + gameUrl);
                                    }
                                });
                            }
                        } else {
                            H5GameLog.Toast(GameActivity.this, "outInitLaunch Fail~");
                        }
                    }
                }
        );

        // 注册回调处理
        LingliuSdk.getInstance(this).callBack(
                new SdkCallBack() {
                    @Override
                    public void initback(String status) {
                        H5GameLog.showLogD("initback -> status:" + status);
                        // Every branch forwards the raw status to the page. Only "0" sets
                        // hasSdkInit to true, and only the game ID error shows a toast. Any
                        // unlisted status, such as "3" for a permissions error, takes the default
                        // branch. A null status throws here, because a String switch calls hashCode.
                        switch (status) {
                            // sdk init success
                            case Status.CALLBACK_SUCCESS:
                                // The flag is set before the page is told, so any code that reads
                                // hasSdkInit after the page call sees the new state.
                                GameApplication.hasSdkInit = true;
                                GameActivity.this.InitInitCallback(status);
                                break;
                            // 游戏ID错误
                            case Status.INITBACK_GAMEID_FAIL:
                                GameApplication.hasSdkInit = false;
                                GameActivity.this.InitInitCallback(status);
                                H5GameLog.Toast(GameActivity.this, "LingliuSdk init Fail : 游戏ID错误~");
                                break;
                            // 网络错误及其他
                            case Status.INITBACK_NETWORK_ERROR:
                            default:
                                GameApplication.hasSdkInit = false;
                                GameActivity.this.InitInitCallback(status);
                                break;
                        }
                    }

                    @Override
                    public void loginback(String sessionId, String accountId,
                                          String status, String callBackData) {
                        H5GameLog.showLogD("loginback -> sessionId:" + sessionId + " accountId:" + accountId
                                + " status:" + status + " callBackData:" + callBackData);
                        // Login results are passed through unchanged. Escaping happens inside
                        // LoginLoginCallback.
                        GameActivity.this.LoginLoginCallback(sessionId, accountId, status, callBackData);
                    }

                    @Override
                    public void payback(String desc, String status, String sum,
                                         String charge_type, String cpOrderId, String callBackData) {
                        H5GameLog.showLogD("payback -> desc:" + desc + " status:" + status
                                + " sum:" + sum + " chargeType:" + charge_type
                                + " customOrderId:" + cpOrderId + " callBackData:" + callBackData);
                        // The SDK's charge_type and cpOrderId become the chargeType and
                        // customOrderId arguments, in the same position.
                        GameActivity.this.PayPayCallback(desc, status, sum, charge_type, cpOrderId, callBackData);
                    }

                    @Override
                    public void queryback(String status, String sum,
                                          String charge_type, String callBackData) {
                        H5GameLog.showLogD("queryback -> status:" + status + " sum:" + sum
                                + " chargeType:" + charge_type + " callBackData:" + callBackData);
                        // Query results are passed through unchanged to the page function
                        // OutQuitCallBackQueryback.
                        GameActivity.this.OutQuitCallBackQueryback(status, sum, charge_type, callBackData);
                    }
                },
                getString(R.string.lingliusdk_gkid));
    }

    /**
     * Builds a full-screen RGB_565 bitmap: black fill, then the raw main_bg image scaled to screen
     * width and pushed down by the status bar height. The caller uses it as the window background.
     */
    private Bitmap makeGameMainBackgroundBitmap() {
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        H5GameLog.showLogD("makeGameMainBackgroundDrawable -> widthPixels:" + widthPixels + " heightPixels:" + heightPixels);

        // RGB_565 has no alpha channel, so the black fill drawn next is opaque everywhere the
        // image does not cover.
        Bitmap bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.RGB_565);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(bitmap);

        // 先填充背景色
        canvas.drawColor(Color.BLACK);

        // 加载背景图片
        InputStream bgStream = getResources().openRawResource(R.raw.main_bg);
        // The stream is decoded fully before closing. A failed close is only printed, and the
        // decoded bitmap is still used.
        final Bitmap logo = BitmapFactory.decodeStream(bgStream);
        try {
            bgStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int bmpW = logo.getWidth();
        int bmpH = logo.getHeight();
        H5GameLog.showLogD("makeGameMainBackgroundDrawable -> " + R.raw.main_bg + " -> width:" + bmpW + " height:" + bmpH);
        Rect src = new Rect(0, 0, bmpW, bmpH);

        // 长宽等比例缩放
        float iW = widthPixels;  //image width
        // iW is a float, so the product is not truncated. For example, a 750x1334 image on a 1080
        // px wide screen gives iH = 1080*1334/750 = 1920.96. Height that runs past the screen is
        // clipped, and height that falls short leaves black below.
        float iH = iW*bmpH/bmpW; //image height
        H5GameLog.showLogD("makeGameMainBackgroundDrawable -> iW:" + widthPixels + " iH:" + iH);

        // 缩放图片， 空出Statusbar的高度
        float statusBarHeight = getStatusBarHeight(this);
        RectF dst;
        // The image is shifted down by the status bar at its full scaled height. With a 72 px
        // bar the image fills 72..1992, i.e. 1920 px.
        dst = new RectF(0, statusBarHeight, iW, iH+statusBarHeight);
        // src covers the whole image, so drawBitmap scales all of it into dst. Anti-aliasing
        // smooths the scaled edges.
        canvas.drawBitmap(logo, src, dst, paint);
        // The decoded image is released after drawing because only the composed bitmap is
        // returned.
        logo.recycle();

        return bitmap;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart, onRestart and onNewIntent only forward to the SDK after calling super.
        LingliuSdk.getInstance(this).outOnStart(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (browserView != null) {
            // The browser resumes before the SDK, and onPause reverses this order: SDK first, then
            // the browser.
            browserView.onResume();
        }

        LingliuSdk.getInstance(this).outOnResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LingliuSdk.getInstance(this).outOnPause(this);
        if (browserView != null) {
            browserView.onPause();
        }
    }

    @Override
    protected void onStop() {
        // Here the SDK is told before super.onStop, unlike the other forwarded callbacks, which
        // call super first.
        LingliuSdk.getInstance(this).outOnStop(this);

        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        LingliuSdk.getInstance(this).outRestart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (browserView != null) {
            // The browser is torn down before the SDK so that the SDK's destroy runs after the
            // page view is released.
            browserView.onDestroy();
        }

        LingliuSdk.getInstance(this).outDestroy(this);

        // 结束进程
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from activities started for the SDK reach it through this call after the
        // framework's own handling.
        LingliuSdk.getInstance(this).outActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The permission result is passed on after super. The SDK's init can report a permissions
        // error through initback with code "3".
        LingliuSdk.getInstance(this).onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Hiding again on every focus gain restores immersive mode after dialogs, the keyboard
            // or the shade take focus.
            hideSystemUi(getWindow());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Configuration changes such as rotation are only forwarded to the SDK. This activity does
        // not rebuild its background bitmap for them.
        LingliuSdk.getInstance(this).outConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed () {

        // The SDK is told about every back press first, even when the browser then consumes it by
        // going back a page.
        LingliuSdk.getInstance(this).outBackPressed(this);

        // If the browser's goBack reports true, back is consumed and no exit prompt appears. Only
        // at the first page does back lead to exiting.
        if (browserView != null && browserView.goBack()) {
            return;
        }

        // 显示退出对话框
        if (GameApplication.hasExitBox) {
            // The SDK shows its own exit box. The process exits only when its callback passes
            // true, and false leaves the game running.
            LingliuSdk.getInstance(this).outQuitCallBack(this, new ExitCallBack() {
                @Override
                public void callback(boolean data) {
                    if (data) {
                        GameActivity.this.finish();
                        // finish is followed by System.exit, so the process ends right away
                        // instead of waiting for the normal destroy path.
                        System.exit(0);
                    }
                }
            });
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.game_name);
            builder.setMessage(R.string.exitgame_tip_text);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    GameActivity.this.finish();
                    System.exit(0);
                }
            });

            // The cancel button only closes the dialog, and the game continues.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });

            builder.create().show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        LingliuSdk.getInstance(this).outNewIntent(this, intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // 点击屏幕时隐藏虚拟导航键
        hideSystemUi(getWindow());

        return super.dispatchTouchEvent(ev);
    }

    /**
     * 隐藏窗体布局下的导航栏
     * @param window
     */
    public void hideSystemUi(Window window) {
        // A null window is ignored, so callers can pass getWindow() without checking it first.
        if (window == null) {
            return;
        }

        View decorView = window.getDecorView();
        int option = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and above, IMMERSIVE_STICKY keeps the bars hidden: a swipe shows them only
            // briefly, and they hide again without any touch handling. Older versions use
            // LOW_PROFILE instead.
            option = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    //沉浸式
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            option = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        decorView.setSystemUiVisibility(option);
    }

    /**
     * Reads the framework dimension status_bar_height by name. If the lookup returns id 0, the
     * method returns 0, so both the spacer and the background offset become zero.
     */
    public int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().
                getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Reads the system property ro.miui.notch through reflection on
     * android.os.SystemProperties.getInt, with 0 as the default. It returns true only when the
     * value is exactly 1.
     */
    public static boolean hasMiNotch(Context context) {
        boolean hasNotch = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class systemProperties = cl.loadClass("android.os.SystemProperties");
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = int.class;
            Method getInt = systemProperties.getMethod("getInt",paramTypes);
            Object[] params = new Object[2];
            params[0] = "ro.miui.notch";
            params[1] = 0;
            // getInt is static, so the receiver passed to invoke is ignored and only the two
            // parameters matter.
            Integer result = (Integer) getInt.invoke(systemProperties,params);
            hasNotch = result == 1;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }
        return hasNotch;
    }

}
