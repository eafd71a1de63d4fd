// Stand-in for DCloud's uni-app SDK (the host that loads this plug-in), written from this module's callers.
package io.dcloud.feature.uniapp.bridge;

/** A JavaScript callback that the page hands to a module method. */
public interface UniJSCallback {
    /** Answers once; the callback is released afterwards. */
    void invoke(Object data);

    /** Answers and keeps the callback for further answers. */
    void invokeAndKeepAlive(Object data);
}
