/*
 * Used as a JUnit rule: tests build screens through it instead of directly, and after runs once
 * the test ends, whether it passed or failed.
 */
package com.belnedor.penta.pentanote;

import android.app.Activity;
import android.content.Intent;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds screens as Robolectric.buildActivity does and closes those still open when the test ends.
 * A screen left open outlives its test in the sandbox: AppCompat keeps it among the screens a later
 * night-mode switch recreates, and it is then recreated against a reset main looper.
 */
public class OpenScreens extends ExternalResource {
    private final List<ActivityController<?>> built = new ArrayList<>();

    public <T extends Activity> ActivityController<T> build(Class<T> screen) {
        return build(screen, null);
    }

    public <T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // Recorded before any lifecycle call, so even a screen whose setup throws is closed later.
        built.add(controller);
        return controller;
    }

    @Override
    protected void after() {
        // Closes in reverse build order, newest screen first, then forgets them so a reused rule
        // starts empty.
        for (int i = built.size() - 1; i >= 0; i--) built.get(i).close();
        built.clear();
    }
}
