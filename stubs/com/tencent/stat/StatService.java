// Stand-in for Tencent's MTA analytics, which can't be had here: reports nothing.
package com.tencent.stat;

import android.app.Application;

public class StatService {

    public static void registerActivityLifecycleCallbacks(Application application) {
    }
}
