// Stand-in for Tencent's MTA analytics, which can't be had here: reports nothing.
package com.tencent.stat;

public class StatConfig {

    public static void setDebugEnable(boolean enable) {
    }
}
