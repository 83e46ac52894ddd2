/*
 * Exposes push registration to uni-app JavaScript, with one init method per vendor push SDK and a
 * reader for stored values. Each init method checks its options in a fixed order: the update URL,
 * then the user primary key, then the SDK credentials. The URL and key are saved into the private
 * preferences file "lzpf" before the SDK is started. For the oppo, vivo, huaWei and honor paths,
 * the id or token the SDK hands back later is saved as devicePushRegId and sent by HTTP GET to the
 * saved URL together with the primary key. Because that report reads the URL and key back from
 * "lzpf", they must be saved before the asynchronous result arrives.
 */
package com.example.system_push_mall.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.example.system_push_mall.utils.HttpUtil;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.util.VivoPushException;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.URLEncoder;

/**
 * All methods share the "lzpf" preferences file through three string keys:
 * updateDevicePushRegIdUrl, userPrimaryKey and devicePushRegId. Because every write here is a
 * string, getSpData can read any of them with getString. Replies through uniJSCallback from the
 * init methods always carry code 500 and an error text in data.
 */
public class PushUtils extends UniModule {
    /**
     * Assigned from the module instance's context on each huaWeiPushInit call and used there for
     * the preferences lookup.
     */
    public static Context hmsContext;
    //  Log 调试
    String TAG = "PushUtils";

    // 注册
    @UniJSMethod(uiThread = false)
    public void xmPushInit(JSONObject options, UniJSCallback uniJSCallback) {
        Log.i(TAG, "onReceiveRegisterResult: " + options);
        JSONObject res = new JSONObject();
        // MODE_PRIVATE keeps "lzpf" readable only by this app; the same file name is used by every
        // method and callback below, which is how they share state.
        SharedPreferences sharedPreferences = mUniSDKInstance.getContext().getSharedPreferences("lzpf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            // fastjson get returns null for an absent key, and any present value is saved through
            // toString, so a numeric 42 is stored as "42".
            if (options.get("updateDevicePushRegIdUrl") != null) {
                Log.i(TAG, "xmPushInitUrloptions: " + options);
                editor.putString("updateDevicePushRegIdUrl", options.get("updateDevicePushRegIdUrl").toString());
                editor.commit();
            } else {
                // With no callback the failure is silent: the method simply returns.
                if (null != uniJSCallback) {
                    res.put("code", 500);
                    res.put("data", "更新设备推送注册id的链接为空");
                    uniJSCallback.invoke(res);
                }
                return;
            }
            // If this check fails, the URL committed just above stays saved, so a later call that
            // supplies only the key still finds it.
            if (options.get("userPrimaryKey") != null) {
                editor.putString("userPrimaryKey", options.get("userPrimaryKey").toString());
                editor.commit();
            } else {
                if (null != uniJSCallback) {
                    res.put("code", 500);
                    res.put("data", "用户主键信息缺失");
                    uniJSCallback.invoke(res);
                }
                return;
            }
            // Both appId and appKey must be present; if either is missing, MiPushClient is never
            // called.
            if (options.get("appId") != null && options.get("appKey") != null) {
                MiPushClient.registerPush(mUniSDKInstance.getContext(), options.get("appId").toString(), options.get("appKey").toString());
                // Routes the SDK's log output to Logcat at debug level under TAG; the tag the SDK
                // passes to setTag is ignored.
                LoggerInterface newLogger = new LoggerInterface() {
                    @Override
                    public void setTag(String tag) {
                    }

                    @Override
                    public void log(String content, Throwable t) {
                        Log.d(TAG, content, t);
                    }

                    @Override
                    public void log(String content) {
                        Log.d(TAG, content);
                    }
                };
                Logger.setLogger(mUniSDKInstance.getContext(), newLogger);
            } else {
                if (null != uniJSCallback) {
                    res.put("code", 500);
                    res.put("data", "注册推送的参数缺失");
                    uniJSCallback.invoke(res);
                }
                return;
            }
        } catch (Exception e) {
            // Any exception thrown after the checks, including one from the SDK calls, is reported
            // with its message as data.
            if (null != uniJSCallback) {
                res.put("code", 500);
                res.put("data", e.getMessage());
                uniJSCallback.invoke(res);
            }
        }
    }

    /**
     * Uses the same validation order as xmPushInit; the registration outcome does not come back
     * here but arrives later in mPushCallback.onRegister.
     */
    @UniJSMethod(uiThread = false)
    public void oppoPushInit(JSONObject options, UniJSCallback uniJSCallback) {
        JSONObject res = new JSONObject();
        SharedPreferences sharedPreferences = mUniSDKInstance.getContext().getSharedPreferences("lzpf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            if (options.get("updateDevicePushRegIdUrl") != null) {
                editor.putString("updateDevicePushRegIdUrl", options.get("updateDevicePushRegIdUrl").toString());
                editor.commit();
            } else {
                if (null != uniJSCallback) {
                    res.put("code", 500);
                    res.put("data", "更新设备推送注册id的链接为空");
                    uniJSCallback.invoke(res);
                }
                return;
            }
            if (options.get("userPrimaryKey") != null) {
                editor.putString("userPrimaryKey", options.get("userPrimaryKey").toString());
                editor.commit();
            } else {
                if (null != uniJSCallback) {
                    res.put("code", 500);
                    res.put("data", "用户主键信息缺失");
                    uniJSCallback.invoke(res);
                }
                return;
            }
            if (options.get("appKey") != null && options.get("appSecret") != null) {
                // init must run before register; the second argument turns on the SDK's debug
                // mode.
                HeytapPushManager.init(mUniSDKInstance.getContext(), true);
                HeytapPushManager.register(mUniSDKInstance.getContext(), options.get("appKey").toString(), options.get("appSecret").toString(), mPushCallback);
            } else {
                if (null != uniJSCallback) {
                    res.put("code", 500);
                    res.put("data", "注册推送的参数缺失");
                    uniJSCallback.invoke(res);
                }
                return;
            }
        } catch (Exception e) {
            if (null != uniJSCallback) {
                res.put("code", 500);
                res.put("data", e.getMessage());
                uniJSCallback.invoke(res);
            }
        }

    }

    /**
     * Notification channels exist only on API 26 (O) and later, so older devices skip this.
     * Creating a channel whose id "orderChangeNotify" already exists does not add a second one, so
     * calling this on every successful registration is harmless.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("orderChangeNotify", "订单变化通知", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = mUniSDKInstance.getContext().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Created together with the module instance and handed to HeytapPushManager.register. Only
     * onRegister acts on its result; the other methods just print what the SDK reports.
     */
    private ICallBackResultService mPushCallback = new ICallBackResultService() {
        @Override
        public void onRegister(int code, final String registerId) {

            // Code 0 means success. On failure the second argument is printed as the message
            // instead of being treated as an id.
            if (code == 0) {
                // 通知渠道实例化
                createNotificationChannel();
                System.out.println("注册成功::registerId:" + registerId);
                // Android forbids network calls on the main thread, so the preferences write and
                // HttpUtil.doGet run on a named background thread.
                Thread thread = new Thread("updateOppoRegisterId") {
                    @Override
                    public void run() {
                        SharedPreferences sharedPreferences = mUniSDKInstance.getContext().getSharedPreferences("lzpf", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The id is saved before the URL/key check, so it is kept even when the
                        // report is skipped.
                        editor.putString("devicePushRegId", registerId);
                        editor.commit();
                        String updateDevicePushRegIdUrl = sharedPreferences.getString("updateDevicePushRegIdUrl", "");
                        String userPrimaryKey = sharedPreferences.getString("userPrimaryKey", "");
                        // Both values default to "" when their init step never saved them. In that
                        // case nothing is sent.
                        if (!updateDevicePushRegIdUrl.equals("") && !userPrimaryKey.equals("")) {
                            try {
                                // Only the id is URL-encoded. For example, saved URL U, key 42 and
                                // id "a+b/c" give
                                // U?primaryKey=42&devicePushRegId=a%2Bb%2Fc&deviceRomName=ColorOS.
                                String url = updateDevicePushRegIdUrl + "?primaryKey=" + userPrimaryKey + "&devicePushRegId=" + URLEncoder.encode(registerId, "UTF-8") + "&deviceRomName=ColorOS";
                                HttpUtil.doGet(url);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                thread.start();
            } else {
                System.out.println("注册失败::" + "code=" + code + ",msg=" + registerId);
            }
        }

        @Override
        public void onUnRegister(int code) {
            if (code == 0) {
                System.out.println("注销成功::" + "code=" + code);
            } else {
                System.out.println("注销失败::" + "code=" + code);
            }
        }

        @Override
        public void onSetPushTime(int code, String s) {
            System.out.println("SetPushTime::" + "code=" + code + ",result:" + s);
        }

        @Override
        public void onGetPushStatus(final int code, int status) {
            // Push is reported as normal only when both code and status are 0. Any other pair
            // prints the error line.
            if (code == 0 && status == 0) {
                System.out.println("Push状态正常::" + "code=" + code + "," + "status=" + status);
            } else {
                System.out.println("Push状态错误::" + "code=" + code + "," + "status=" + status);
            }
        }

        @Override
        public void onGetNotificationStatus(final int code, final int status) {
            if (code == 0 && status == 0) {
                System.out.println("通知状态正常::" + "code=" + code + "," + "status=" + status);
            } else {
                System.out.println("通知状态错误::" + "code=" + code + "," + "status=" + status);
            }
        }

        @Override
        public void onError(int errorCode, String s) {
            System.out.println("onError::onError code : " + errorCode + "   message : " + s);
        }

    };

    /**
     * Validates the same way as the other init methods, then initializes PushClient and turns push
     * on. The regId is read, saved and reported inside the listener once the state change arrives.
     */
    @UniJSMethod(uiThread = false)
    public void vivoPushInit(JSONObject options, UniJSCallback uniJSCallback) throws VivoPushException {
        System.out.println("vivo推送");
        JSONObject res = new JSONObject();
        SharedPreferences sharedPreferences = mUniSDKInstance.getContext().getSharedPreferences("lzpf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            if (options.get("updateDevicePushRegIdUrl") != null) {
                editor.putString("updateDevicePushRegIdUrl", options.get("updateDevicePushRegIdUrl").toString());
                editor.commit();
            } else {
                if (null != uniJSCallback) {
                    res.put("code", 500);
                    res.put("data", "更新设备推送注册id的链接为空");
                    uniJSCallback.invoke(res);
                }
                return;
            }
            if (options.get("userPrimaryKey") != null) {
                editor.putString("userPrimaryKey", options.get("userPrimaryKey").toString());
                editor.commit();
            } else {
                if (null != uniJSCallback) {
                    res.put("code", 500);
                    res.put("data", "用户主键信息缺失");
                    uniJSCallback.invoke(res);
                }
                return;
            }
            if (options.get("appKey") != null && options.get("appId") != null) {
                //初始化
                PushClient.getInstance(mUniSDKInstance.getContext()).initialize();
                //开启推送主开关
                PushClient.getInstance(mUniSDKInstance.getContext()).turnOnPush(new IPushActionListener() {
                    @Override
                    public void onStateChanged(int state) {
                        // A non-zero state means turning on push failed: there is no regId to keep
                        // or report, and the one saved before stays.
                        System.out.println("state:" + state);
                        if (state != 0) {
                            return;
                        }
                        // The regId is read here, only after a 0 state, rather than being passed
                        // to the listener.
                        String regId = PushClient.getInstance(mUniSDKInstance.getContext()).getRegId();
                        System.out.println("regId:" + regId);

                        SharedPreferences sharedPreferences = mUniSDKInstance.getContext().getSharedPreferences("lzpf", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("devicePushRegId", regId);
                        editor.commit();
                        String updateDevicePushRegIdUrl = sharedPreferences.getString("updateDevicePushRegIdUrl", "");
                        String userPrimaryKey = sharedPreferences.getString("userPrimaryKey", "");
                        if (!updateDevicePushRegIdUrl.equals("") && !userPrimaryKey.equals("")) {
                            try {
                                // Each init path sends its own fixed deviceRomName value; it is
                                // the only field that differs between reports from the different
                                // SDKs.
                                String url = updateDevicePushRegIdUrl + "?primaryKey=" + userPrimaryKey + "&devicePushRegId=" + URLEncoder.encode(regId, "UTF-8") + "&deviceRomName=Funtouch OS";
                                HttpUtil.doGet(url);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                if (null != uniJSCallback) {
                    res.put("code", 500);
                    res.put("data", "注册推送的参数缺失");
                    uniJSCallback.invoke(res);
                }
                return;
            }
        } catch (Exception e) {
            if (null != uniJSCallback) {
                res.put("code", 500);
                res.put("data", e.getMessage());
                uniJSCallback.invoke(res);
            }
        }
    }


    /**
     * Stores the context in hmsContext before anything else, so it is set even when validation
     * fails below. On success, token retrieval and reporting are left to getToken's background
     * thread.
     */
    @UniJSMethod(uiThread = false)
    public void huaWeiPushInit(JSONObject options, UniJSCallback uniJSCallback) {
        hmsContext = mUniSDKInstance.getContext();
        JSONObject res = new JSONObject();
        SharedPreferences sharedPreferences = hmsContext.getSharedPreferences("lzpf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            if (options.get("updateDevicePushRegIdUrl") != null) {
                editor.putString("updateDevicePushRegIdUrl", options.get("updateDevicePushRegIdUrl").toString());
                editor.commit();
            } else {
                if (null != uniJSCallback) {
                    res.put("code", 500);
                    res.put("data", "更新设备推送注册id的链接为空");
                    uniJSCallback.invoke(res);
                }
                return;
            }
            if (options.get("userPrimaryKey") != null) {
                editor.putString("userPrimaryKey", options.get("userPrimaryKey").toString());
                editor.commit();
            } else {
                if (null != uniJSCallback) {
                    res.put("code", 500);
                    res.put("data", "用户主键信息缺失");
                    uniJSCallback.invoke(res);
                }
                return;
            }

            if (options.get("appId") != null) {
                // String.valueOf turns any stored type into text, so a numeric appId is passed as
                // its decimal string.
                getToken(String.valueOf(options.get("appId")));
            } else {
                if (null != uniJSCallback) {
                    res.put("code", 500);
                    res.put("data", "注册推送的参数缺失");
                    uniJSCallback.invoke(res);
                }
                return;
            }
        } catch (Exception e) {
            if (null != uniJSCallback) {
                res.put("code", 500);
                res.put("data", e.getMessage());
                uniJSCallback.invoke(res);
            }
        }
    }

    /**
     * init and the support check run before any option is read. When checkSupportHonorPush returns
     * false, the method returns without touching preferences or the callback.
     */
    @UniJSMethod(uiThread = false)
    public void honorPushInit(JSONObject options, UniJSCallback uniJSCallback) {
        Context context = mUniSDKInstance.getContext();
        HonorPushClient.getInstance().init(context, true);
        if (HonorPushClient.getInstance().checkSupportHonorPush(context)) {
            JSONObject res = new JSONObject();
            SharedPreferences sharedPreferences = context.getSharedPreferences("lzpf", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            try {
                if (options.get("updateDevicePushRegIdUrl") != null) {
                    editor.putString("updateDevicePushRegIdUrl", options.get("updateDevicePushRegIdUrl").toString());
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // the getString calls in onSuccess already see these values.
                    editor.apply();
                } else {
                    if (null != uniJSCallback) {
                        res.put("code", 500);
                        res.put("data", "更新设备推送注册id的链接为空");
                        uniJSCallback.invoke(res);
                    }
                    return;
                }
                if (options.get("userPrimaryKey") != null) {
                    editor.putString("userPrimaryKey", options.get("userPrimaryKey").toString());
                    editor.apply();
                } else {
                    if (null != uniJSCallback) {
                        res.put("code", 500);
                        res.put("data", "用户主键信息缺失");
                        uniJSCallback.invoke(res);
                    }
                    return;
                }

                // The token is delivered asynchronously to onSuccess. That callback saves it and
                // then reports it on a separate thread, for the same network-thread reason as the
                // other paths.
                HonorPushClient.getInstance().getPushToken(new HonorPushCallback<String>() {
                    @Override
                    public void onSuccess(String regId) {
                        Log.i(TAG, "regId:" + regId);
                        SharedPreferences sharedPreferences = mUniSDKInstance.getContext().getSharedPreferences("lzpf", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("devicePushRegId", regId);
                        editor.commit();
                        String updateDevicePushRegIdUrl = sharedPreferences.getString("updateDevicePushRegIdUrl", "");
                        String userPrimaryKey = sharedPreferences.getString("userPrimaryKey", "");
                        // isEmpty is the same test as the equals("") checks elsewhere: a missing
                        // URL or key skips the report but keeps the saved id.
                        if (!updateDevicePushRegIdUrl.isEmpty() && !userPrimaryKey.isEmpty()) {
                            // 在子线程中调用接口上报注册id
                            Thread thread = new Thread(() -> {
                                try {
                                    String url = updateDevicePushRegIdUrl + "?primaryKey=" + userPrimaryKey + "&devicePushRegId=" + URLEncoder.encode(regId, "UTF-8") + "&deviceRomName=MagicUI";
                                    HttpUtil.doGet(url);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            thread.start();
                        }
                    }

                    @Override
                    public void onFailure(int errCode, String errString) {
                    }
                });
            } catch (Exception e) {
                // Errors while checking options are reported through the callback. A JSONException
                // raised while building that reply is only printed.
                if (null != uniJSCallback) {
                    try {
                        res.put("code", 500);
                        res.put("data", e.getMessage());
                        uniJSCallback.invoke(res);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Runs on a new thread because HmsInstanceId.getToken returns its result synchronously. Both
     * that wait and the HTTP call in sendRegTokenToServer stay off the calling thread.
     */
    private void getToken(String appId) {
        // 创建一个新线程
        new Thread() {
            @Override
            public void run() {
                try {
                    // 输入token标识"HCM"
                    String tokenScope = "HCM";
                    // The "HCM" scope is passed with the appId from the options to request the
                    // push token.
                    String token = HmsInstanceId.getInstance(mUniSDKInstance.getContext()).getToken(appId, tokenScope);
                    // TextUtils.isEmpty is true for both null and "", so a missing token neither
                    // saves nor sends anything. A failed request is only logged.
                    if (!TextUtils.isEmpty(token)) {
                        sendRegTokenToServer(token);
                    }
                } catch (ApiException e) {
                    Log.e("HuaWei", "get token failed, " + e);
                }
            }
        }.start();


    }

    /**
     * Called on getToken's background thread. Unlike the other paths, devicePushRegId is saved
     * only when both the URL and the key are set, so with either missing the previous value stays.
     */
    private void sendRegTokenToServer(String token) {
        Log.i("HuaWei", "HuaWei sending token to server. token:" + token);
        SharedPreferences sharedPreferences = mUniSDKInstance.getContext().getSharedPreferences("lzpf", Context.MODE_PRIVATE);
        String updateDevicePushRegIdUrl = sharedPreferences.getString("updateDevicePushRegIdUrl", "");
        String userPrimaryKey = sharedPreferences.getString("userPrimaryKey", "");
        if (!updateDevicePushRegIdUrl.equals("") && !userPrimaryKey.equals("")) {
            try {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("devicePushRegId", token);
                editor.commit();

                // With saved URL U, key 42 and token "abc", this requests
                // U?primaryKey=42&devicePushRegId=abc&deviceRomName=HarmonyOS.
                String url = updateDevicePushRegIdUrl + "?primaryKey=" + userPrimaryKey + "&devicePushRegId=" + token + "&deviceRomName=HarmonyOS";
                HttpUtil.doGet(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads one string from "lzpf" by the name given in getDataKey and returns it as dataValue.
     * For example, getDataKey "devicePushRegId" returns the last saved id, or "" before any
     * registration has stored one.
     */
    @UniJSMethod(uiThread = false)
    public void getSpData(JSONObject options, UniJSCallback uniJSCallback) {
        Log.e(TAG, "获取缓存数据");
        JSONObject res = new JSONObject();
        String dataKey = null;
        if (options.get("getDataKey") != null) {
            dataKey = options.get("getDataKey").toString();
        }
        // A missing getDataKey or a null callback produces no reply at all.
        if (dataKey != null) {
            if (null != uniJSCallback) {
                SharedPreferences sharedPreferences = mUniSDKInstance.getContext().getSharedPreferences("lzpf", Context.MODE_PRIVATE);
                try {
                    // getString returns the default "" for an absent key, so an unknown name and
                    // an empty stored value look the same to the caller.
                    res.put("dataValue", sharedPreferences.getString(dataKey, ""));
                    uniJSCallback.invoke(res);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
