/*
 * Launches the manifest's launcher activity under Robolectric against the local AcademicServer and
 * prints what appears. It asserts nothing; the only wait is for the menu.
 */
package com.fendabex.GlutCT;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the academic stand-in and the manifest's launcher activity
 * under Robolectric, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Calling server() starts the server and points the app at it before the launch.
        System.out.println("academic stand-in: " + TestSupport.server().address());
        MainActivity main = TestSupport.launch();
        Toolbar bar = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The menu is inflated after launch, so printing waits until it has items.
        TestSupport.waitFor(() -> bar.getMenu().size() > 0);
        System.out.println("[action bar] " + main.getSupportActionBar().getTitle());
        Menu menu = bar.getMenu();
        for (int i = 0; i < menu.size(); ++i) {
            System.out.println("[menu] " + menu.getItem(i).getTitle());
        }
        print(main.findViewById(android.R.id.content), "");
    }

    /**
     * Walks the views depth first, adding two spaces of indent per level and printing only
     * TextViews whose text is not empty.
     */
    private static void print(View view, String indent) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
