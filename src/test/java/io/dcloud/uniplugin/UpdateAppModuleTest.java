/*
 * Checks UpdateAppModule's page-facing calls under Robolectric, using a fresh activity bound by
 * bindModule before each test. The tests read version and env from the live package info the
 * shadow package manager serves. Download runs against a local HttpServer: the module's recorded
 * service intent is started by hand, and the test polls DownloadManager until the task is gone.
 * Other tests check the install intent, the privacy dialog's answers and the permission requests.
 * Every answer goes to a Recorder, which keeps answers in order and, like the host, drops anything
 * sent after a final invoke.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import uni.dcloud.io.uniplugin_module.R;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppModuleTest {
    /**
     * Rebuilt by bindModule before each test, so recorded services, activities and permission
     * requests never carry over between tests.
     */
    private Activity activity;
    private UpdateAppModule module;

    /** Records what the module answers to the page; like the host, takes nothing after invoke. */
    static class Recorder implements UniJSCallback {
        /**
         * Answers in arrival order; last() reads the newest one.
         */
        final List<Object> answers = new ArrayList<>();
        boolean released;

        @Override
        public void invoke(Object data) {
            // Records first and then releases, so later calls are dropped:
            // invokeAndKeepAlive("a"), invoke("b"), invokeAndKeepAlive("c") leaves [a, b].
            invokeAndKeepAlive(data);
            released = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            if (!released) {
                answers.add(data);
            }
        }

        Object last() {
            // Throws IndexOutOfBoundsException when nothing has answered, which fails the calling
            // test.
            return answers.get(answers.size() - 1);
        }
    }

    @Before
    public void bindModule() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new UpdateAppModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.mWXSDKInstance = new UniSDKInstance(activity);
    }

    private PackageInfo installedPackage() {
        // Returns the shadow's live PackageInfo, so fields set on it change what the package
        // manager later reports to the module.
        return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    }

    @Test
    public void getVersionAnswersPackageNameAndVersionCode() {
        // With 42 planted here, the version the module answers must come from versionCode.
        installedPackage().versionCode = 42;
        Recorder callback = new Recorder();

        module.getVersion(callback);

        JSONObject result = (JSONObject) callback.last();
        assertEquals(200, result.get("code"));
        JSONObject data = result.getJSONObject("data");
        assertEquals("uni.dcloud.io.uniplugin_module", data.get("appName"));
        assertEquals(42, data.get("version"));
    }

    @Test
    public void getEnvFollowsTheDebuggableFlag() {
        // The default package info is not debuggable; setting FLAG_DEBUGGABLE on the same live
        // object must switch the answer to "test".
        assertEquals("prod", module.getEnv());

        installedPackage().applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        assertEquals("test", module.getEnv());
    }

    /** Calls download as the page does, starts the recorded service as Android would and waits for the result. */
    private JSONObject download(String url, Recorder progress) throws InterruptedException {
        Recorder result = new Recorder();
        module.download(url, progress, result);
        // The module only records a service start; nothing downloads until the test builds and
        // starts that service below.
        Intent intent = shadowOf(activity).getNextStartedService();
        // Android starts only a service that the manifest declares
        assertNotNull(activity.getPackageManager().resolveService(intent, 0));
        // not sticky: Android restarts no service with a null intent after the process dies
        assertEquals(Service.START_NOT_STICKY,
                Robolectric.buildService(DownloadService.class, intent).create().get().onStartCommand(intent, 0, 1));
        // Polls for up to 500 × 20 ms = 10 s; if the task is still registered after that, the
        // assertNull below fails.
        for (int i = 0; i < 500 && DownloadManager.getInstance().getTask(url) != null; i++) {
            Thread.sleep(20);
        }
        assertNull(DownloadManager.getInstance().getTask(url));
        // Idling delivers the result answer posted to the main looper, so last() has something to
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return (JSONObject) result.last();
    }

    @Test
    public void downloadSavesTheServedFileOrAnswersTheHttpError() throws Exception {
        // The fixed seed 7 gives the same 10000 random bytes on every run, so the saved file
        // matches only if every byte was copied.
        byte[] apk = new byte[10000];
        new Random(7).nextBytes(apk);
        // Port 0 lets the OS pick a free port, which is read back through getAddress for the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/app.apk")) {
                exchange.sendResponseHeaders(200, apk.length);
                exchange.getResponseBody().write(apk);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Recorder progress = new Recorder();

            JSONObject saved = download(base + "/app.apk", progress);
            assertEquals(200, saved.get("code"));
            assertArrayEquals(apk, Files.readAllBytes(new File(saved.getString("path")).toPath()));
            JSONObject last = (JSONObject) progress.last();
            // The final progress answer reports now and total both as 10000, so progress counts
            // bytes against the Content-Length.
            assertEquals(apk.length, last.get("now"));
            assertEquals(apk.length, last.get("total"));

            JSONObject missing = download(base + "/missing.apk", new Recorder());
            // An HTTP 404 is expected to come back as code 500, with the status in msg.
            assertEquals(500, missing.get("code"));
            assertEquals("code: 404", missing.get("msg"));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void installAppOpensTheInstallerOnAFileProviderUri() throws Exception {
        // The file lives under the cache dir, which the FileProvider must map, since the expected
        // content URI path ends with its name.
        File apk = new File(activity.getCacheDir(), "downloaded");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});

        module.installApp(apk.getAbsolutePath());

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.dcloud.UniPlugin.FileProvider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("/downloaded"));
        // Exact equality allows only these two flags: NEW_TASK for starting from a non-activity
        // context, and READ_URI_PERMISSION so the installer can read the content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }

    private PrivacyDialog showPrivacyDialog(Recorder callback) {
        module.showPrivacyDialog(new JSONObject(), callback);
        // Idling commits the dialog's fragment transaction before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (PrivacyDialog) activity.getFragmentManager().findFragmentByTag("jsDialog");
    }

    @Test
    public void privacyDialogShowsLinksAndAnswersEachChoice() throws Exception {
        Recorder callback = new Recorder();
        PrivacyDialog dialog = showPrivacyDialog(callback);
        assertTrue(dialog.getDialog().isShowing());
        // The text must equal the whole string resource; the spans only mark parts of it.
        assertEquals(activity.getString(R.string.privacy), dialog.textView.getText().toString());
        assertTrue(dialog.textView.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) dialog.textView.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The test expects the first two clickable spans to cover these two phrases, in this
        // order.
        assertEquals("协议书", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("隐私权", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());

        // the links answer and keep the callback for the choice; a choice closes the dialog
        links[0].onClick(dialog.textView);
        // If a link answered with invoke, the Recorder would drop the later "agree", and the list
        // below would come out shorter.
        links[1].onClick(dialog.textView);
        dialog.agreeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("jsDialog"));
        List<String> codes = new ArrayList<>();
        for (Object answer : callback.answers) {
            // Dialog answers are org.json objects, unlike the fastjson objects that getVersion and
            // download send.
            codes.add(((org.json.JSONObject) answer).getString("code"));
        }
        // One code per click, in click order.
        assertEquals(List.of("file1", "file2", "agree"), codes);

        Recorder declined = new Recorder();
        // A fresh dialog and Recorder; disagree must close the dialog just as agree does.
        showPrivacyDialog(declined).disagreeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("jsDialog"));
        assertEquals("disagree", ((org.json.JSONObject) declined.last()).getString("code"));
    }

    /** The last permission request, after checking that the manifest declares what it asks for. */
    private PermissionsRequest lastDeclaredRequest() throws Exception {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] declared = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Each permission asked for must appear in the manifest's uses-permission list.
        assertTrue(List.of(declared).containsAll(List.of(request.requestedPermissions)));
        // Both asks are expected to use request code 1.
        assertEquals(1, request.requestCode);
        return request;
    }

    @Test
    public void permissionsAreRequestedOnlyWhileNotGranted() throws Exception {
        module.askStoragePermission(new JSONObject(), new Recorder());
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                lastDeclaredRequest().requestedPermissions);

        module.askPhoneStatePermission(new JSONObject(), new Recorder());
        PermissionsRequest phoneState = lastDeclaredRequest();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, phoneState.requestedPermissions);

        // After these grants, the test expects neither call to make a new request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        module.askStoragePermission(new JSONObject(), new Recorder());
        module.askPhoneStatePermission(new JSONObject(), new Recorder());
        // assertSame checks that the last recorded request is still the earlier phone-state
        // object, so no new request was made.
        assertSame(phoneState, shadowOf(activity).getLastRequestedPermission());
    }
}
