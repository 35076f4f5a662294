/*
 * Limits how fast the display refreshes for one SurfaceView, tracking only the most recently
 * installed activity and view. install builds an instance, makes it the shared current one, and
 * hooks surface callbacks so apply runs again whenever the surface is created or changes.
 * setTarget updates the shared static target and re-runs apply for the current instance on the UI
 * thread.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * Caps the display frame rate at a target of 60 Hz (the default) or 120 Hz.
 * Among the display modes with the current physical resolution, the one with the
 * highest refresh rate not above the target is chosen and requested for the surface
 * (API 30+) or the window.
 */
public final class QingyeFrameRate {

    /**
     * Only the instance held here acts in apply. The weak reference does not by itself keep the
     * instance, and so its activity, reachable.
     */
    private static volatile WeakReference<QingyeFrameRate> current = new WeakReference<>(null);
    /**
     * Always 60 or 120 after setTarget. It is volatile because setTarget may run on any thread
     * while apply reads it on the UI thread.
     */
    private static volatile int target = 60;

    private final Activity activity;
    private final SurfaceView view;

    private QingyeFrameRate(final Activity activity, final SurfaceView view) {
        this.activity = activity;
        this.view = view;
    }

    private void apply() {
        // An instance replaced by a later install becomes inert.
        if (current.get() != this || activity.isFinishing() || activity.isDestroyed()) return;
        final Display display = view.getDisplay();
        // The display is null while the view is detached.
        if (display == null) return;

        final Display.Mode mode = display.getMode();
        final Display.Mode[] modes = display.getSupportedModes();
        Display.Mode choice = null;
        for (final Display.Mode candidate : modes) {
            // The 0.5 tolerance admits slightly-off rates: with target 60, a 60.0001 Hz mode
            // passes and 90 Hz is skipped.
            if (
                candidate.getPhysicalWidth()  != mode.getPhysicalWidth() ||
                candidate.getPhysicalHeight() != mode.getPhysicalHeight() ||
                candidate.getRefreshRate()     > target + 0.5f
            ) continue;
            // Keeps the fastest mode that passed the filter; on equal rates the earlier one stays.
            if (
                choice == null ||
                candidate.getRefreshRate() > choice.getRefreshRate()
            ) choice = candidate;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R /* 30 */) {
            final Surface surface = view.getHolder().getSurface();
            if (surface == null || !surface.isValid()) return;
            // When no mode passed, the raw target is requested instead.
            final float frameRate = choice == null ? target : choice.getRefreshRate();
            try {
                surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
            } catch (final IllegalStateException ignored) {}
        } else {
            final WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            // Zero clears any preference and leaves the choice to the system.
            final int next = choice == null ? 0 : choice.getModeId();
            // Skipping unchanged values avoids needless window attribute updates.
            if (params.preferredDisplayModeId != next) {
                params.preferredDisplayModeId = next;
                activity.getWindow().setAttributes(params);
            }
        }
    }

    static void install(final Activity activity, final SurfaceView surface) {
        final QingyeFrameRate rate = new QingyeFrameRate(activity, surface);
        current = new WeakReference<>(rate);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated (final SurfaceHolder holder) { rate.apply(); }
            @Override public void surfaceChanged (final SurfaceHolder holder, final int format, final int width, final int height) { rate.apply(); }
            @Override public void surfaceDestroyed(final SurfaceHolder holder) {}
        });
        rate.apply();
    }

    /**
     * Set the target display refresh rate.
     *
     * @param fps 120 selects 120 Hz; any other value selects 60 Hz
     */
    public static void setTarget(final int fps) {
        target = fps == 120 ? 120 : 60;
        final QingyeFrameRate rate = current.get();
        // Posted because apply changes window and surface state.
        if (rate != null) rate.activity.runOnUiThread(() -> rate.apply());
    }
}
