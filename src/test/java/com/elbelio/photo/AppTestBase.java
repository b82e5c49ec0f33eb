/*
 * Base class for the Robolectric tests. Before each test it starts a local HTTP server, points the
 * app at it through system properties, resets static state and grants runtime permissions; after
 * each test it stops the server. Helpers start activities through Robolectric, follow the intent
 * an activity last started, read the app's pre_calc preferences, and pump the main looper until a
 * condition holds.
 */
package com.elbelio.photo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elbelio.photo.iactivity.BaseActivity;
import com.elbelio.photo.iactivity.MainTabActivity;
import com.elbelio.photo.iactivity.PhoneNumActivity;
import com.elbelio.photo.iactivity.StartForDiskActivity;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.iutil.CountdownTimer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // Created with port 0, and the actual port is read back with getPort for the upload host.
        // Both properties are set before freshProcess runs and before any activity starts.
        server = new StandInServer(0);
        server.start();
        System.setProperty("photo.base_url", server.baseUrl());
        System.setProperty("photo.upload_host", "127.0.0.1:" + server.getPort());
        freshProcess();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so that screens using the camera, audio or storage find them already
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** What a new process would start with: Robolectric keeps the app's static fields between tests. */
    static void freshProcess() {
        // Dropping the LocalBroadcastManager singleton discards receivers registered by earlier
        // tests' activities.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // true stands for a process already past its privacy check; a test sets it to false to
        // model returning from the background.
        AppConstants.privacyChecked = true;
        BaseActivity.mIsPausePrivate = false;
        // Each of these classes holds a static instance. Clearing them stops a test from finding
        // an activity left over from an earlier test.
        for (Class<?> cls : new Class<?>[]{StartForDiskActivity.class, MainTabActivity.class, PhoneNumActivity.class}) {
            ReflectionHelpers.setStaticField(cls, "instance", null);
        }
        CountdownTimer timer = ReflectionHelpers.getStaticField(CountdownTimer.class, "instance");
        // A running countdown owns a Timer. It is cancelled before the singleton is dropped so its
        // ticks do not carry on into the next test.
        if (timer != null && !timer.canSend()) {
            ReflectionHelpers.<Timer>getField(timer, "timer").cancel();
        }
        ReflectionHelpers.setStaticField(CountdownTimer.class, "instance", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds (work from other threads posts back to it). */
    protected void waitFor(String what, BooleanSupplier condition) {
        // Fails after 15 seconds. Each round idles the main looper to run posted work, then sleeps
        // 20 ms so background threads can make progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup drives the activity through create, start and resume and makes it visible, so its
        // views can be clicked at once.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    /** The activity the given one started last, created and resumed. */
    protected Activity follow(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent, so a second follow for the same start fails
        // the assertion.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return start(cls, next);
    }
}
