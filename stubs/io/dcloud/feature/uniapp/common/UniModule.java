// Stand-in for DCloud's uni-app SDK (the host that loads this plug-in), written from this module's callers.
package io.dcloud.feature.uniapp.common;

/** Base of a plug-in module; the host sets both instance fields to the page it runs in. */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;
}
