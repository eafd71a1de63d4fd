/*
 * Drives UpdateAppModule through each call a page can make, inside a Robolectric activity, and
 * prints every answer instead of asserting on it. One activity is built and bound to both of the
 * module's instance fields. The run then asks for version and env, shows and agrees to the privacy
 * dialog, and asks for the two permission sets. Only when the url system property is set does it
 * download that file: it starts DownloadService by hand, polls DownloadManager until the task is
 * gone, and on a 200 answer installs the saved path.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the uni-app host (Robolectric is the Android host) and calls each job as a page does.
 * Run: mvn -B test -Dtest=UpdateAppExample -Durl=http://127.0.0.1:8000/app.apk
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppExample {

    /** A page's callback: prints the JSON that reaches it. */
    static class Printer implements UniJSCallback {
        /**
         * Prefixed to each printed line so the output shows which call answered.
         */
        final String name;

        Printer(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            System.out.println(name + ": " + data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Prints exactly as invoke does and keeps no released state, so final answers and
            // kept-alive answers look the same in the output.
            System.out.println(name + ": " + data);
        }
    }

    @Test
    public void run() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so it can host dialog
        // fragments and record permission requests and started services.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateAppModule module = new UpdateAppModule();
        // Both instance fields point at the same activity, as the host does for a page.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.mWXSDKInstance = new UniSDKInstance(activity);

        module.getVersion(new Printer("getVersion"));
        System.out.println("getEnv: " + module.getEnv());

        module.showPrivacyDialog(new JSONObject(), new Printer("showPrivacyDialog"));
        // Idling the main looper commits the queued fragment transaction; before that,
        // findFragmentByTag returns null and the cast below would give a null dialog.
        shadowOf(Looper.getMainLooper()).idle();
        PrivacyDialog dialog = (PrivacyDialog) activity.getFragmentManager().findFragmentByTag("jsDialog");
        System.out.println("privacy dialog: " + dialog.textView.getText());
        dialog.agreeButton.performClick();

        module.askStoragePermission(new JSONObject(), new Printer("askStoragePermission"));
        // Robolectric records the request without answering it, so the printed array is just what
        // the module asked for.
        System.out.println("askStoragePermission requested: "
                + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        module.askPhoneStatePermission(new JSONObject(), new Printer("askPhoneStatePermission"));
        System.out.println("askPhoneStatePermission requested: "
                + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Without -Durl the run ends here, because the download needs a reachable server.
        String url = System.getProperty("url");
        if (url == null) {
            System.out.println("download: no url given (-Durl=...)");
            return;
        }
        module.download(url, new Printer("download progress"), new Printer("download result") {
            @Override
            public void invoke(Object data) {
                super.invoke(data);
                JSONObject result = (JSONObject) data;
                // Only a 200 result carries a path; installApp then starts an activity, and
                // getNextStartedActivity pops that intent for printing.
                if (result.getIntValue("code") == 200) {
                    module.installApp(result.getString("path"));
                    System.out.println("installApp: " + shadowOf(activity).getNextStartedActivity());
                }
            }
        });
        // the Android system's part: start the service that the module asked for
        Robolectric.buildService(DownloadService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // Waits up to 3000 × 20 ms = 60 s while DownloadManager still holds the task; it falls
        // through quietly if the task is never removed.
        for (int i = 0; i < 3000 && DownloadManager.getInstance().getTask(url) != null; i++) {
            Thread.sleep(20);
        }
        // Runs the callbacks posted to the main looper, so the download result and the install
        // output print before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
