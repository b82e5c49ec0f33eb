package com.elbelio.photo;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbelio.photo.iactivity.StartForDiskActivity;

import org.junit.Test;

/**
 * Starts the app as its host does: the stand-in server running, StartForDiskActivity launched in
 * Robolectric, and the words its first screen shows printed. Run it with the README's start command.
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void launch() {
        // Launched with ACTION_MAIN, as the launcher would.
        StartForDiskActivity activity = start(StartForDiskActivity.class, new Intent(Intent.ACTION_MAIN));
        System.out.println("Backend: " + server.baseUrl());
        System.out.println("First screen (" + activity.getClass().getSimpleName() + "):");
        print(activity.getWindow().getDecorView());
    }

    private void print(View view) {
        // Hidden views and everything under them are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only text views with non-empty text are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
