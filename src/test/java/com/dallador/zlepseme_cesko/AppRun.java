/*
 * Extends Robolectric's runner so that tests run with a local server on a free localhost port, its
 * address published in the zlepseme.api system property for the app. The static block runs when
 * the runner class loads, and the check on that property keeps it to one server per JVM.
 * idleUntil, texts and visibleTexts are the shared helpers the tests use to wait and to read
 * screens.
 */
package com.dallador.zlepseme_cesko;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * Runner of the tests and the start: before the app is created it runs the server stand-in on a
 * free localhost port and points the app's API setting at it; its helpers let the main looper run
 * while the app's requests come back.
 */
public class AppRun extends RobolectricTestRunner {

    static {
        // once per test JVM: the copy of this class in Robolectric's sandbox finds the setting made
        if (System.getProperty("zlepseme.api") == null) {
            try {
                // Port 0 lets StandInServer.start pick a free port; the port it reports goes into
                // the URL.
                System.setProperty("zlepseme.api", "http://127.0.0.1:" + StandInServer.start(0).port());
            } catch (IOException e) {
                // A failed start aborts class initialisation, so every test under this runner
                // fails rather than running without a server.
                throw new ExceptionInInitializerError(e);
            }
            // Retrofit delivers callbacks on the main thread only on Android's VM, as on a device.
            System.setProperty("java.vm.name", "Dalvik");
            // a spinner calls onItemSelected after layout and only on a change, as on a device
            System.setProperty("robolectric.useRealSpinnerSelection", "true");
        }
    }

    public AppRun(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds or the time
     * is up; returns the condition.
     */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        // Each round advances the main looper's clock by 20 ms and runs what is due. It then
        // sleeps 20 ms of real time so other threads, such as network replies, can progress. With
        // () -> false it is a fixed wait: idleUntil(() -> false, 700) returns false after about
        // 700 ms.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                // The condition is read once more for the result, so a condition that turns true
                // at the deadline still counts.
                return condition.getAsBoolean();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early with the current answer.
                return condition.getAsBoolean();
            }
        }
    }

    /** The texts shown on the activity's screen, in layout order. */
    public static List<String> texts(android.app.Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new java.util.ArrayList<>();
        visibleTexts(view, texts);
        return texts;
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    public static void visibleTexts(View view, List<String> out) {
        // A hidden view cuts off its whole subtree, since isShown is also false for the children
        // of a hidden parent.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts are trimmed and blank ones skipped. Buttons and edit fields are TextViews, so
            // their texts are collected too, depth-first with parents before children.
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), out);
            }
        }
    }
}
