// Stand-in for the vivo push SDK: told the state once turning push on is done (0 is success).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
