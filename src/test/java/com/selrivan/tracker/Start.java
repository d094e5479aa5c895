/*
 * Starts MainActivity under Robolectric against TrackerTest's in-memory MongoDB server and prints
 * its view tree, one line per view indented by depth, with each TextView's text in quotes.
 */
package com.selrivan.tracker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The app's start in its host here (see README): MainActivity under Robolectric, against the MongoDB stand-in.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void showsTheApp() {
        // Resets the database, the shared context and the device id first, so the printed tree is
        // a fresh start.
        TrackerTest.startStandIns();
        print(TrackerTest.start().getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        // Recurses into ViewGroup children only, adding two spaces of indent per level.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
