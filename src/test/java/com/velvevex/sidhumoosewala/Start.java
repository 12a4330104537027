/*
 * Runs every launcher activity of the manifest under Robolectric and prints what each one shows.
 * Each screen is launched through one shared ServiceHost, which binds its services and delivers
 * the playlist work. The screen's list and controls are then rendered to text, and the screen is
 * paused and stopped before the next one starts. main runs this outside a test runner.
 */
package com.velvevex.sidhumoosewala;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric stands in for the phone. Each launcher screen of the manifest is
 * launched as a tap on its icon would, in turn, with its services bound and its playlist loaded,
 * and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Prints each failure's trace and exits with 1 if any test failed, 0 otherwise.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        // One ServiceHost for all screens, so services started by one screen are still running for
        // the next.
        for (String screen : screens(new ServiceHost())) {
            System.out.println(screen);
        }
    }

    /** What each launcher screen shows, in the manifest's order. */
    static List<String> screens(ServiceHost host) {
        Application app = RuntimeEnvironment.getApplication();
        // Limited to this package, so only the app's own launcher screens resolve.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> shown = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // The intent keeps the launcher action and category and gains an explicit class, as a
            // tap on the icon would send.
            ActivityController<? extends Activity> controller = launch(host, new Intent(main).setClassName(app, info.activityInfo.name));
            shown.add(show(controller.get()));
            controller.pause().stop();
            // Delivers whatever pausing and stopping the screen started before the next screen
            // launches.
            host.run();
        }
        return shown;
    }

    /** Starts a screen, then lets its services and its playlist manager answer. */
    static ActivityController<? extends Activity> launch(ServiceHost host, Intent intent) {
        try {
            // setup() carries the activity through create, start, resume and visible; host.run
            // then answers its bindings and started services.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            host.run();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The title, one line a track row, then the controls. */
    static String show(Activity activity) {
        StringBuilder text = new StringBuilder("== " + activity.getTitle() + " ==\n");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A RecyclerView adds row views only after measure and layout. The fixed 480 by 1600 size
        // decides how many rows exist as children, so rows past that height are not listed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            text.append(i + 1).append(". ").append(textOf(row, R.id.title_text)).append(" - ").append(textOf(row, R.id.description_text)).append('\n');
        }
        // The pause button is visible only while playing, so "(pause)" marks a playing screen and
        // "(play)" an idle one.
        text.append("[").append(textOf(activity.getWindow().getDecorView(), R.id.track_title)).append("] ")
            .append(textOf(activity.getWindow().getDecorView(), R.id.time_current)).append(" / ")
            .append(textOf(activity.getWindow().getDecorView(), R.id.time_total))
            .append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "  (pause)" : "  (play)")
            .append("  shuffle, repeat, prev, next\n");
        return text.toString();
    }

    static String textOf(View view, int id) {
        // String.valueOf turns a null text into the string "null" instead of throwing.
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }
}
