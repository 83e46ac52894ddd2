/*
 * Receives Xiaomi push callbacks and records the latest message content, topic, alias, user
 * account, regId and accept-time window in instance fields. Notification callbacks copy the
 * content and then just the first non-empty one of topic, alias or user account. Command callbacks
 * change fields only when the result code is 0. The register result path alone has side effects:
 * it saves the regId to the "lzpf" preferences and sends it, with the stored user primary key, to
 * the stored report URL through HttpUtil.doGet on the callback's own thread.
 */
package com.example.system_push_mall.miReceiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.example.system_push_mall.utils.HttpUtil;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.net.URLEncoder;
import java.util.List;

public class MiMessageReceiver extends PushMessageReceiver {
    // 日志标签，用于输出日志信息
    public static final String TAG = "com.example.system_push_mall";
    // 存储推送消息的内容
    private String mMessage;

    // 存储推送消息的主题
    private String mTopic;

    // 存储推送消息的别名
    private String mAlias;

    // 存储用户账号
    private String mUserAccount;
    // 存储命令结果代码
    private long mResultCode = -1;
    // 存储命令结果原因
    private String mReason;

    // 存储命令
    private String mCommand;
    // 存储命令参数中的起始时间
    private String mStartTime;
    // 存储命令参数中的结束时间
    private String mEndTime;
    // 存储 regId
    private String mRegId;

    // 当用户点击通知栏的信息时会收到该信息
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        // The else-if chain records one target only: topic wins over alias and alias over user
        // account, so a message with both a topic and an alias sets mTopic and leaves mAlias at
        // its earlier value.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    // 当用户非点击通知栏消息到达时会收到该信息
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        // Uses the same selection as the click callback, so arrival and click of one message set
        // the same fields.
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    // 命令执行结果回调
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.i(TAG, "onCommandResult: " + message);
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Arguments may be null or short; missing positions become null, so cmdArg2 is null for a
        // command with one argument.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Each branch updates state only on result code 0; a failed command leaves the previous
        // values untouched.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1; // 获取 regId
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    // 注册结果回调，注册成功后保存 regId 并上报
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.i(TAG, "onReceiveRegisterResult: 结果码=" + message.getResultCode() + ", 原因=" + message.getReason());
        // The success log reads the first argument without a size check, so it assumes a
        // successful result carries at least one argument.
        if (message.getResultCode() == 0) {
            List<String> cmdArgs = message.getCommandArguments();
            if (cmdArgs != null) {
                Log.i(TAG, "注册成功，regId=" + cmdArgs.get(0));
            }
        }
        Log.i(TAG, "onReceiveRegisterResult: 进入onReceiveRegisterResult");
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Only a successful register command reaches the storing and reporting steps; any other
        // command is just logged here.
        if ("register".equals(command)) {
            Log.i(TAG, "onReceiveRegisterResult: 第一步");
            if (message.getResultCode() == 0) {
                Log.i(TAG, "onReceiveRegisterResult: 第二步");
                mRegId = cmdArg1; // 获取 regId
                // The regId is kept in the "lzpf" preferences file, as every vendor's id is.
                SharedPreferences sharedPreferences = context.getSharedPreferences("lzpf", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("devicePushRegId", mRegId);
                // commit writes synchronously, so the regId is stored before either report request
                // below is made.
                editor.commit();
                // Both lookups default to the empty string when the app has not stored them yet.
                String updateDevicePushRegIdUrl = sharedPreferences.getString("updateDevicePushRegIdUrl", "");

                String userPrimaryKey = sharedPreferences.getString("userPrimaryKey", "");
                Log.i(TAG, "onReceiveRegisterResult: " + updateDevicePushRegIdUrl + "userPrimaryKey:" + userPrimaryKey);
                try {
                    // This first request is sent whether or not the URL and primary key are set,
                    // with the regId unencoded; its response is only logged and any exception is
                    // printed.
                    Log.i(TAG, "onReceiveRegisterResult: " + HttpUtil.doGet(updateDevicePushRegIdUrl + "?primaryKey=" + userPrimaryKey + "&devicePushRegId=" + mRegId + "&deviceRomName=MIUI"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // When both values are present a second request follows with the regId
                // URL-encoded, so a configured device attempts two GET reports per successful
                // registration.
                if (!updateDevicePushRegIdUrl.equals("") && !userPrimaryKey.equals("")) {
                    Log.i(TAG, "onReceiveRegisterResult: 第三步");
                    try {
                        Log.i(TAG, "onReceiveRegisterResult: " + updateDevicePushRegIdUrl + "?primaryKey=" + userPrimaryKey + "&devicePushRegId=" + URLEncoder.encode(mRegId, "UTF-8") + "&deviceRomName=MIUI");
                        HttpUtil.doGet(updateDevicePushRegIdUrl + "?primaryKey=" + userPrimaryKey + "&devicePushRegId=" + URLEncoder.encode(mRegId, "UTF-8") + "&deviceRomName=MIUI");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }
}
