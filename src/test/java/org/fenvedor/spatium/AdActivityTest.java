/*
 * Drives AdActivity under Robolectric through launch, configuration changes, lifecycle steps and
 * title commands, and judges the outcome from the log lines the stub SDK and SDL classes write,
 * the views under the content layout, the shown dialogs and the saved preferences. A command is
 * sent by setting the activity title and then advancing the main looper's clock so the activity's
 * title poll can see it. Tests that look at the banner first make a configuration change that is
 * not landscape, because only then is a banner found.
 */
package org.fenvedor.spatium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
    /**
     * A 320 by 320 dp configuration that is not landscape and as wide as the banner; changing to
     * it creates the ads.
     */
    private static final String SQUARE = "w320dp-h320dp-normal";

    /**
     * Set by launch(); every other helper uses it, so launch() must run first.
     */
    private ActivityController<AdActivity> controller;

    /**
     * Checks that the package's launch intent names AdActivity, then takes the activity through
     * create, start and resume.
     */
    private AdActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * A qualifier string starting with "+" changes only those parts of the current configuration;
     * idling then runs the work the activity posted while handling the change.
     */
    private void rotate(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * 500 ms of looper time is enough for one title poll, as the launch test shows.
     */
    private void command(String title) {
        controller.get().setTitle(title);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The rating answer lives here under the key "rate".
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("spatium", Context.MODE_PRIVATE);
    }

    /**
     * Messages of all log lines captured in this test, in order, so indexOf can tell which event
     * came first.
     */
    private static List<String> logs() {
        return ShadowLog.getLogs().stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Used to show that a command or a creation happened exactly once.
     */
    private static int count(String message) {
        return Collections.frequency(logs(), message);
    }

    /**
     * Walks from the content view to the SDL layout, its first child (the ad wrapper, since the
     * stub layout holds no surface) and then the AdView; null while no ads have been created.
     */
    private AdView banner() {
        ViewGroup sdlLayout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        if (sdlLayout.getChildCount() == 0) return null;
        return (AdView) ((ViewGroup) sdlLayout.getChildAt(0)).getChildAt(0);
    }

    /**
     * Sends the interstitial command, expects the rating prompt, presses the given button and runs
     * the resulting work; returns the dialog so its buttons can be checked.
     */
    private AlertDialog answerPrompt(int button) {
        command("interstitial");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void launch_initialisesAdsAndPollsTheTitle() {
        launch();
        assertTrue(logs().contains("initialize ca-app-pub-3940256099942544~3347511713"));
        assertTrue(logs().contains("onCreate libmain.so SDL_main"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The title never changes here, so only one command line is logged.
        assertEquals(1, count("Command: Game"));
        assertNull(banner());
        controller.pause().stop().destroy();
    }

    @Test
    public void rotation_createsTheAdsOnceWhenNotLandscape() {
        // Portrait, 360 by 600 dp; launching here alone creates no ads.
        RuntimeEnvironment.setQualifiers("w360dp-h600dp-normal-notlong");
        launch();
        rotate("+land");
        assertNull(banner());

        rotate("w360dp-h360dp-normal-notlong");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner().getLayoutParams();
        // Centred at the default density of 1: (360 - 320) / 2 = 20 px.
        assertEquals(360 / 2 - 320 / 2, params.leftMargin);
        // Sits at the bottom: 360 - 50 - 24 = 286 px.
        assertEquals(360 - 50 - 24, params.topMargin); // 24: the status bar
        assertTrue(logs().contains("banner loadAd ca-app-pub-3940256099942544/6300978111"));
        assertTrue(logs().contains("interstitial loadAd ca-app-pub-3940256099942544/1033173712"));

        rotate("+land");
        rotate("w360dp-h600dp-normal-notlong");
        // Later landscape and portrait changes create no second banner.
        assertEquals(1, count("createBanner 360 360"));
        // The SDL layout holds just one ad wrapper.
        assertEquals(1, ((ViewGroup) banner().getParent().getParent()).getChildCount());
    }

    @Test
    public void bannerCommands_actOnceAndApplyWhenLoaded() {
        launch();
        // Sent before any banner exists, yet applied once the square change creates it.
        command("no_banner");
        rotate(SQUARE);
        assertEquals(View.GONE, banner().getVisibility());

        command("banner");
        assertEquals(View.VISIBLE, banner().getVisibility());
        // The same title again is not a new command; only a change of title is acted on.
        command("banner");
        assertEquals(1, count("Command: banner"));

        command("no_banner");
        assertEquals(View.GONE, banner().getVisibility());
        // An unknown command leaves the banner as it was and shows no dialog.
        command("other");
        assertEquals(View.GONE, banner().getVisibility());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void firstInterstitial_asksForARatingOnce() {
        AdActivity activity = launch();
        AlertDialog dialog = answerPrompt(AlertDialog.BUTTON_POSITIVE);
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Rate", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Rate first tries the store app's market link.
        assertEquals(Uri.parse("market://details?id=org.fenvedor.spatium"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(1, prefs().getInt("rate", 0));

        // "other" makes the next "interstitial" a new title; after a rating the prompt is not
        // shown again.
        command("other");
        command("interstitial");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void ratePrompt_buttonsStoreTheAnswer() {
        AdActivity activity = launch();
        // No and Later both store -1; prefs are cleared each round so the prompt shows again.
        for (int button : new int[] {AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            prefs().edit().clear().commit();
            command("other");
            answerPrompt(button);
            assertEquals(-1, prefs().getInt("rate", 0));
        }

        // With no store app, Rate opens the https page.
        Uri page = Uri.parse("https://play.google.com/store/apps/details?id=org.fenvedor.spatium");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
        // Starting an activity nothing resolves now fails, so the market link cannot open and the
        // https page registered for the browser is used.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        prefs().edit().clear().commit();
        command("other");
        answerPrompt(AlertDialog.BUTTON_POSITIVE);
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(1, prefs().getInt("rate", 0));
    }

    @Test
    public void answeredInterstitial_pausesTheGameAndLoadsTheNext() {
        // A stored -1 means the prompt never shows and the interstitial goes straight on.
        prefs().edit().putInt("rate", -1).commit();
        launch();
        rotate(SQUARE);
        command("no_banner");
        command("interstitial");
        assertTrue(logs().contains("Ad loaded!, showing"));
        // The game is paused while the ad is open and resumed when it closes.
        assertTrue(logs().indexOf("nativePause") < logs().indexOf("nativeResume"));
        // The banner ends up visible after the ad although no_banner was sent before it.
        assertEquals(View.VISIBLE, banner().getVisibility());

        // A closed ad is replaced by a new load, so the next command shows it.
        command("other");
        command("interstitial");
        // A second pause shows the replacement ad loaded and was shown.
        assertEquals(2, count("nativePause"));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void lifecycle_pausesResumesAndQuits() {
        launch();
        rotate(SQUARE);
        // While paused the title is not polled: two seconds pass with no command logged.
        controller.pause();
        assertTrue(logs().contains("banner pause"));
        command("no_banner");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, count("Command: no_banner"));

        // Resuming restarts polling, and the pending title is picked up within 500 ms.
        controller.resume();
        assertTrue(logs().contains("banner resume"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, count("Command: no_banner"));
        assertEquals(View.GONE, banner().getVisibility());

        // Destroying frees the banner and tells the native game to quit.
        controller.pause().stop().destroy();
        assertTrue(logs().contains("banner destroy"));
        assertTrue(logs().contains("nativeQuit"));
    }
}
