/*
 * Robolectric tests for QingyeFrameRate, run through AppActivity: each test fakes the default
 * display's modes, launches or builds the activity, fires a surface change, then reads the
 * window's preferredDisplayModeId or the rates passed to Surface.setFrameRate. They cover four
 * cases: a change from another thread waits for the main looper, only the newest install reacts,
 * and exceptions from setFrameRate do not escape.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Looper;
import android.view.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class QingyeFrameRateTest {

    /** Sets the display's modes, each "id:rate" at its 320x470 or "id:rate:width". */
    private static void modes(String... specs) {
        Display.Mode[] modes = new Display.Mode[specs.length];
        for (int i = 0; i < specs.length; i++) {
            // Appending ":320" fills the width slot when a spec leaves it out: "1:120" gives width
            // 320, while "4:60:640" keeps 640 and ignores the extra field.
            String[] s = (specs[i] + ":320").split(":");
            modes[i] = ShadowDisplayManager.ModeBuilder.modeBuilder(Integer.parseInt(s[0]))
                .setWidth(Integer.parseInt(s[2])).setHeight(470).setRefreshRate(Float.parseFloat(s[1])).build();
        }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
    }

    /** Starts the app from its launcher intent, takes the pre-30 window path (Robolectric resets it)
     *  and fires the surface. */
    private static AppActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.cocos.game");
        // Checks that the manifest's launcher entry resolves to AppActivity, so launch goes
        // through the app's own start intent.
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        // Set after setup, so only the surface change below runs with it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        changed(surfaceOf(activity));
        return activity;
    }

    private static View surfaceOf(AppActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void changed(View surface) {
        ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 470);
    }

    private static int modeId(AppActivity activity) {
        // 0 is Android's value for no preferred mode.
        return activity.getWindow().getAttributes().preferredDisplayModeId;
    }

    @Test
    public void startCapsAt60() {
        QingyeFrameRate.setTarget(60);
        modes("1:120", "2:50", "3:60", "4:60:640");
        // Expects 3, not 4: both modes run at 60 Hz, but mode 4 is 640 wide and the surface is 320
        // wide.
        assertEquals(3, modeId(launch()));
    }

    @Test
    public void setTargetFromScriptThreadAppliesOnUiThread() throws InterruptedException {
        QingyeFrameRate.setTarget(60);
        modes("1:120", "2:90");
        AppActivity activity = launch();
        Thread script = new Thread(() -> QingyeFrameRate.setTarget(120));
        script.start();
        script.join();
        // Still 0 here, because a call from off the main thread only posts the change, which runs
        // when the looper idles.
        assertEquals(0, modeId(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, modeId(activity));
        // This call is made on the main thread, so the change lands without idling the looper.
        QingyeFrameRate.setTarget(90); // 60 Hz, which no mode qualifies for
        assertEquals(0, modeId(activity));
    }

    @Test
    public void onlyNewestInstallActs() {
        QingyeFrameRate.setTarget(60);
        modes("2:60");
        AppActivity activity = launch();
        // The second install gets a view that was never attached, after which the activity's own
        // surface should no longer react.
        QingyeFrameRate.install(activity, new SurfaceView(activity));
        activity.getWindow().getAttributes().preferredDisplayModeId = 7;
        changed(surfaceOf(activity));
        // The planted 7 survives, showing that the first install no longer acts on surface
        // changes.
        assertEquals(7, modeId(activity));
    }

    @Test
    public void surfaceGetsChosenRateOrTargetAndSwallowsRejection() {
        QingyeFrameRate.setTarget(60);
        modes("1:90", "2:144", "3:120:640");
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        List<Float> rates = new ArrayList<>();
        Surface surface = new Surface(new SurfaceTexture(0)) {
            @Override public void setFrameRate(float rate, int compatibility) {
                rates.add(rate);
                // Records each requested rate, then rejects it; the test fails if this exception
                // escapes install or setTarget.
                throw new IllegalStateException();
            }
        };
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };
        SurfaceView view = new SurfaceView(activity) {
            @Override public SurfaceHolder getHolder() { return holder; }
        };
        activity.setContentView(view);
        QingyeFrameRate.install(activity, view);
        QingyeFrameRate.setTarget(120);
        // One call per target: 60 at install, then 90 after setTarget(120).
        assertEquals(List.of(60f, 90f), rates);
    }
}
