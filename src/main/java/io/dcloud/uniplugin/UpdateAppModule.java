/*
 * Offers JS-callable methods to a uni-app page: reading the package name and version code,
 * downloading an APK through DownloadService with progress and result callbacks, opening the
 * system installer for a file, showing PrivacyDialog, requesting storage or phone-state
 * permissions, and telling debuggable builds from release ones. download registers a
 * DownloadCallback in DownloadManager under the URL before starting the service. That callback
 * runs on the service's pool thread and posts each event to the main looper, so the JS callbacks
 * are always called on the UI thread. The path passed to resultCallback on success is a file in
 * the app cache, the kind of path installApp takes.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;

/**
 * 更新插件
 */
public class UpdateAppModule extends UniModule {
    private static String TAG = "UpdateAppModule";

    /**
     * Bound to the main looper so that download events from pool threads reach JS on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @UniJSMethod(uiThread = true)
    public void getVersion(UniJSCallback callback) {
        Context context = mWXSDKInstance.getContext().getApplicationContext();
        PackageManager pm = context.getPackageManager();

        JSONObject result = new JSONObject();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // 应用包名
            String appName = packageInfo.packageName;
            // The integer versionCode, not the versionName, is what JS receives as version.
            int versionCode = packageInfo.versionCode;
            JSONObject data = new JSONObject();
            data.put("appName", appName);
            data.put("version", versionCode);
            result.put("code", 200);
            result.put("data", data);
        } catch (Exception e) {
            result.put("code", 500);
            result.put("error", e.getMessage());
        }

        callback.invoke(result);
    }

    /**
     * 升级APP
     * @param url 最新APP的apk下载地址
     * @param progressCallback 升级进度等事件
     * @param resultCallback 升级成功或失败之后触发
     */
    @UniJSMethod(uiThread = true)
    public void download(final String url, final UniJSCallback progressCallback, final UniJSCallback resultCallback) {
        Log.d(TAG, "checkApp");

        // 1. 设置APK下载监听
        DownloadCallback downloadCallback = new DownloadCallback() {
            @Override
            public void onProgress(int now, int total) {
                // The JSON is built on the worker thread; only the JS call is posted to the main
                // thread.
                final JSONObject data = new JSONObject();
                data.put("now", now);
                data.put("total", total);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 事件持续触发给JS进度显示
                        progressCallback.invokeAndKeepAlive(data);
                    }
                });
            }

            @Override
            public void onSuccess(String path) {
                Log.d(TAG, "onSuccess:" + url);
                final JSONObject data = new JSONObject();
                data.put("code", 200);
                data.put("path", path);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // invoke makes this the single final result for resultCallback.
                        resultCallback.invoke(data);
                    }
                });
            }

            @Override
            public void onFail(String msg) {
                Log.d(TAG, "onFail:" + url);
                final JSONObject data = new JSONObject();
                data.put("code", 500);
                // msg comes from the throwable and may be null.
                data.put("msg", msg);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resultCallback.invoke(data);
                    }
                });
            }
        };

        // 2. 开启服务下载
        DownloadManager.getInstance().addTask(url, downloadCallback);

        // 创建下载service
        Intent intent = new Intent(mUniSDKInstance.getContext(), DownloadService.class);
        // DownloadService reads this extra to look up the callback added just above, so the add
        // must come first.
        intent.putExtra("url", url);

        // 启动
        mWXSDKInstance.getContext().startService(intent);
    }

    @UniJSMethod(uiThread = true)
    public void installApp(String path) {
        // The page context must be an Activity, or this cast throws.
        Activity activity = (Activity) mWXSDKInstance.getContext();

        // 1. 根据路径打开
        File file = new File(path);

        // On API 24 and later a content URI from FileProvider is used; getUriForFile throws unless
        // a provider with this authority is declared with paths covering the file, such as the
        // cache directory downloads go to.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // 2. 设置数据和类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 7.0以上 调用原生安装方法报错,采用provider管理
            Uri apkUri = FileProvider.getUriForFile(activity.getApplicationContext(), "com.dcloud.UniPlugin.FileProvider", file);
            // NEW_TASK is set first with setFlags, which replaces all flags, then the read grant
            // is added on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Before API 24 a plain file URI is passed to the installer.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");//安装的类型
        }
        activity.startActivity(intent);
    }

    /**
     * 显示隐私协议弹窗
     * @param data
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void showPrivacyDialog(JSONObject data, UniJSCallback callback) {
        PrivacyDialog df = new PrivacyDialog();
        df.setListener(callback);
        Context context = mUniSDKInstance.getContext();
        // When the context is not an Activity nothing is shown and the callback is never called.
        if (context instanceof Activity) {
            df.show(((Activity) context).getFragmentManager(), "jsDialog");
        }
    }

    /**
     * 动态申请存储权限
     * @param data
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void askStoragePermission(JSONObject data, UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        Activity activity = (Activity) mWXSDKInstance.getContext();
        Log.i(TAG, "requestPermission");
        // Nothing happens if read permission is already held; the callback is not called on any
        // path.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "checkSelfPermission");
            // 第一次请求权限时，用户如果拒绝，下一次请求shouldShowRequestPermissionRationale()返回true
            // 向用户解释为什么需要这个权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Log.i(TAG, "shouldShowRequestPermissionRationale");
                // 申请授权
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                // 不需要解释为什么需要这个权限，直接申请权限
                Log.i(TAG, "requestPermissions");
                // Both branches make the same request with code 1, so the answer goes to the
                // Activity's onRequestPermissionsResult, not to JS.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    /**
     * 动态申请读取手机状态的权限
     * @param data
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void askPhoneStatePermission(JSONObject data, UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        Activity activity = (Activity) mWXSDKInstance.getContext();
        Log.i(TAG, "requestPermission");
        // Same flow as the storage request, for the phone-state permission alone.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "checkSelfPermission");
            // 第一次请求权限时，用户如果拒绝，下一次请求shouldShowRequestPermissionRationale()返回true
            // 向用户解释为什么需要这个权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                Log.i(TAG, "shouldShowRequestPermissionRationale");
                // 申请授权
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE,}, 1);
            } else {
                // 不需要解释为什么需要这个权限，直接申请权限
                Log.i(TAG, "requestPermissions");
                // Request code 1 is shared with the storage request, so the Activity cannot tell
                // the two answers apart by code.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            }
        }
    }

    /**
     * 获取APP环境
     * @return 环境 prod/test
     */
    @UniJSMethod(uiThread = true)
    public String getEnv() {
        Context context = mWXSDKInstance.getContext().getApplicationContext();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // FLAG_DEBUGGABLE is set for debuggable builds: a flags value with that bit gives
            // test, one without it gives prod.
            boolean isDebug = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            return isDebug ? "test" : "prod";
         } catch (Exception e) {
            // A lookup failure gives null, so JS sees neither test nor prod.
            return null;
        }
    }
}
