package com.belrobex.leuu.tenxun;

import android.app.Activity;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Not a test: the README's start command runs it to start the app and print its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Activity screen = AppStart.launch();
        System.out.println("Screen: " + screen.getClass().getName() + ", resumed");
        if (ShadowDialog.getLatestDialog() instanceof ProgressDialog loading) {
            System.out.println("Dialog showing: " + shadowOf(loading).getMessage());
        }
    }
}
