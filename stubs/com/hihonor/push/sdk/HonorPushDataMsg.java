// Stand-in for the Honor push SDK: a data message.
package com.hihonor.push.sdk;

public class HonorPushDataMsg {
    private final String data;

    HonorPushDataMsg(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return data;
    }
}
