/*
 * Robolectric tests that start MainActivity through its whole start-up (Robolectric's setup runs
 * create, start and resume) and check what it shows and what it does with the VDARSDKController
 * singleton. The first test reads the start page from the activity's web view and prints it
 * together with the SDK's load state. The second test starts the activity from an intent carrying
 * a notification id and expects that context's notification to be the SDK's one pending
 * notification. Each test stores its controller in main, so that closeTheApp can pause, stop and
 * destroy the activity afterwards.
 */
package com.tallelia.automotoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.ixtanix.android.vdarsdk.TestSdk;
import com.ixtanix.android.vdarsdk.VDARSDKController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's start: also the README's start command, which prints what the app showed. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> main;

    @After
    public void closeTheApp() {
        // Cancels Cordova's page-load timeout (no page finishes loading here), whose alert would show in a later test
        main.pause().stop().destroy();
    }

    @Test
    public void startShowsTheStartPageAndLoadsTheSdk() {
        TestSdk.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();

        // CordovaActivity gives its web view the id 100
        WebView web = activity.findViewById(100);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/www/index.html", url);

        VDARSDKController sdk = VDARSDKController.getInstance();
        assertNotNull(sdk);
        TestSdk.waitFor(sdk::isLoaded);
        System.out.println("MainActivity showed " + url + "; VDARSDKController.isLoaded() = " + sdk.isLoaded()
                + ", SDK folder " + activity.getFilesDir() + "/vdarsdk");
    }

    @Test
    public void openingANotificationIntentProcessesItsNotification() {
        TestSdk.reset();
        Context app = RuntimeEnvironment.getApplication();
        TestSdk.addContext(app, "ctx1", "Engine", "Oil change", "Time for an oil change");
        // As PlatformHelper.presentNotification builds it for the current activity
        Intent open = new Intent(app, MainActivity.class).putExtra("nid", "ctx1").putExtra("remote", false);
        main = Robolectric.buildActivity(MainActivity.class, open).setup();

        VDARSDKController sdk = VDARSDKController.getInstance();
        // Both conditions are checked together, so the reads below run only once the SDK is loaded
        // and holds exactly one notification. Two postings of ctx1 would not satisfy this
        // condition.
        TestSdk.waitFor(() -> sdk.isLoaded() && sdk.getPendingNotifications().size() == 1);
        assertEquals("ctx1", sdk.getPendingNotifications().get(0).getContextID());
        assertEquals("Oil change", sdk.getPendingNotifications().get(0).getTitle());
    }
}
