package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppModuleTest {
    private Activity activity;
    private UpdateAppModule module;

    /** Records what the module answers to the page. */
    static class Recorder implements UniJSCallback {
        final List<Object> answers = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            answers.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answers.add(data);
        }

        Object last() {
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
        return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    }

    @Test
    public void getVersionAnswersPackageNameAndVersionCode() {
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
        assertEquals("prod", module.getEnv());

        installedPackage().applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        assertEquals("test", module.getEnv());
    }
}
