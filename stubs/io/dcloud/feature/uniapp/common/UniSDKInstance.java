// Stand-in for DCloud's uni-app SDK (the host that loads this plug-in), written from this module's callers.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

/** The page that a module runs in. */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
