/*
 * Launches the app the way the launcher would. It reads the launch intent from the package
 * manager, resolves an alias to its target class and builds that activity. It lets the splash run
 * for three seconds, dumps it, confirms the choice and dumps the timeline that follows. show
 * prints each screen's texts and draws its decor view into a PNG; native graphics mode makes the
 * drawing produce real pixels.
 */
package com.dallador.zlepseme_cesko;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): runs the app in Robolectric from the manifest's launcher with the
 * server stand-in running, prints the visible texts of each screen it reaches and writes PNGs of
 * them under target/. Not part of the test run: `mvn test -Dtest=AppStart`.
 */
@RunWith(AppRun.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(launch.getComponent(), 0);
        // An activity-alias has targetActivity set, and the class to build is then the target
        // rather than the alias name.
        Class<?> launcher = Class.forName(info.targetActivity != null ? info.targetActivity : info.name);
        // The intent is pointed at the real class, so the built activity receives it as its own.
        launch.setClassName(BuildConfig.APPLICATION_ID, launcher.getName());

        // asSubclass throws ClassCastException if the launcher is not an ActivityTimelineDetail.
        // setup runs create, start and resume.
        ActivityTimelineDetail first = (ActivityTimelineDetail) Robolectric.buildActivity(launcher.asSubclass(ActivityTimelineDetail.class), launch).setup().get();
        // A fixed wait: the always-false condition lets the looper run for 3 seconds.
        AppRun.idleUntil(() -> false, 3000);
        show(first, "splash");

        // the new user confirms the country and language the splash offers
        first.findViewById(R.id.btn_select).performClick();
        // Robolectric records the started intent without launching it, so the timeline is built
        // from that intent by hand.
        Intent next = shadowOf(first).getNextStartedActivity();
        ActivityTimelineDetail timeline = Robolectric.buildActivity(ActivityTimelineDetail.class, next).setup().get();
        AppRun.idleUntil(() -> false, 6000);
        show(timeline, "timeline");
    }

    private static void show(android.app.Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        AppRun.visibleTexts(root, texts);
        System.out.println("=== " + name + " (" + activity.getClass().getSimpleName() + ") ===");
        for (String text : texts) {
            System.out.println(text);
        }
        // createBitmap throws for a width or height of zero, so the decor view must already be
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file.getPath());
    }
}
