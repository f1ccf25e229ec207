/*
 * Opens the launcher activity found through the package manager and prints each row of its screen
 * list. When a screen is chosen, it matches the choice against the row labels and against
 * R.array.home_screen_classes, clicks the matching row, and sets up whatever activity that click
 * asked for. The start helper turns an intent into a set-up activity and then calls host.pump().
 * The texts helper gathers visible TextView text from a view tree, and each playlist row is
 * printed that way.
 */
package com.mellazo.qsas.s3rawy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric through the manifest's launcher intent and prints what the
 * launcher shows; with -Dscreen=<title or class name> it then opens that screen from the launcher
 * and prints its title and rows. Run it as the README says; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity home = start(host, launch);
        ListView list = (ListView) home.findViewById(R.id.screen_list);
        System.out.println("== " + home.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println((i + 1) + ". " + list.getItemAtPosition(i));
        }

        // A missing or blank property ends the run after the launcher list has been printed.
        String screen = System.getProperty("screen", "").trim();
        if (screen.length() == 0) {
            return;
        }
        // The class array is read by list position, so it needs at least as many entries as the
        // list has rows, or classes[i] throws.
        String[] classes = host.app.getResources().getStringArray(R.array.home_screen_classes);
        for (int i = 0; i < list.getCount(); i++) {
            String className = classes[i];
            // There are three ways to match: the row label ignoring case, the full class name, or
            // its simple name. For example, "a.b.PlayerActivity" matches "PlayerActivity"; with no
            // dot, lastIndexOf gives -1 and substring(0) keeps the whole name.
            if (screen.equalsIgnoreCase(String.valueOf(list.getItemAtPosition(i))) || screen.equals(className)
                    || screen.equals(className.substring(className.lastIndexOf('.') + 1))) {
                list.performItemClick(list.getChildAt(i), i, i);
                // Robolectric records the intent started by the click instead of launching it, so
                // it is fetched here and started by hand.
                Activity opened = start(host, shadowOf(home).getNextStartedActivity());
                final RecyclerView recycler = (RecyclerView) opened.findViewById(R.id.recycler);
                try {
                    // A timeout is caught so that a screen that stays empty still prints its
                    // title.
                    host.waitUntil("the playlist", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
                } catch (AssertionError e) {
                    System.out.println("(no rows yet: " + e.getMessage() + ")");
                }
                System.out.println("== " + opened.getTitle());
                RecyclerView.Adapter adapter = recycler.getAdapter();
                for (int row = 0; adapter != null && row < adapter.getItemCount(); row++) {
                    // Rows are created and bound straight from the adapter, not read from laid-out
                    // children, so rows that would be off screen are printed too.
                    RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(row));
                    adapter.bindViewHolder(holder, row);
                    System.out.println((row + 1) + ". " + String.join(" | ", texts(holder.itemView, new ArrayList<String>())));
                }
                return;
            }
        }
        System.out.println("No screen \"" + screen + "\" on the launcher.");
    }

    private static Activity start(AppHost host, Intent intent) {
        try {
            // The activity class comes from the intent's component, so the intent has to name one
            // explicitly.
            Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            host.pump();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> texts(View view, List<String> out) {
        // A visible TextView adds its text; other ViewGroups are walked child by child in order. A
        // hidden TextView adds nothing, but a hidden ViewGroup is still walked.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
