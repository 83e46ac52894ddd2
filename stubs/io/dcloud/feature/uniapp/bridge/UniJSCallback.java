// Stand-in for the uni-app runtime's callback, which hands a value back to the calling JavaScript.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
