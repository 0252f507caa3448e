/*
 * Starts MainActivity once under Robolectric and prints what the first screen shows. It prints the
 * activity title, then walks the visible popup's view tree depth first, printing each TextView's
 * text and the resource name of every other clickable view. Nothing is asserted, so the test
 * passes whatever is shown.
 */
package com.meldevio.FindingGame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start command: the app's first launch under Robolectric, printing what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void firstLaunch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Draining the main looper runs the work posted during setup, so a popup shown that way
        // exists before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.out.println("\n== " + activity.getTitle() + ": first launch ==");
        if (popup != null && popup.isShowing()) {
            print(popup.getContentView());
        }
        System.out.println("==\n");
    }

    /**
     * A clickable TextView prints only its text, because of the else. Children are visited in
     * index order after their parent.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view.hasOnClickListeners()) {
            System.out.println("[" + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
