/*
 * Makes a new SurfaceView the activity's whole content view, then passes the activity and that
 * view to QingyeFrameRate.install so the frame-rate cap acts on it.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

/** The game's activity: its surface, which the engine draws into, gets the frame-rate cap. */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SurfaceView surface = new SurfaceView(this);
        setContentView(surface);
        QingyeFrameRate.install(this, surface);
    }
}
