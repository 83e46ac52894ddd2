// Stand-in for the Xiaomi push SDK: where the SDK's log lines go once Logger.setLogger is called.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}
