/*
 * Drives the launcher activity through B12Start.launch, which serves target/b12.bd over HTTPS, and
 * B12Start.settle, which waits for the updater's threads and then runs what they posted. Before
 * each test the build's android-version.json is written back, and a test may change one key with
 * serve before it launches. Time passing is faked by subtracting from timestamps in the
 * "b12_app_update" preferences and then pausing and resuming the activity. Dialogs are read
 * through ShadowAlertDialog, and the shadow package manager's install permission starts each test
 * off.
 */
package bd.b12.shop;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static bd.b12.stub.B12Start.launch;
import static bd.b12.stub.B12Start.page;
import static bd.b12.stub.B12Start.settle;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each job through the launcher activity as the manifest starts it, with the b12.bd stand-in. */
@RunWith(RobolectricTestRunner.class)
public class B12ShopActivityTest {
    private static final Path DOWNLOADS = Paths.get("target/b12.bd/downloads");
    private static final Path MANIFEST = DOWNLOADS.resolve("android-version.json");
    private static final Path APK = DOWNLOADS.resolve("B12-1.1.apk");
    /** The release that the build made: each test serves it, changed or not. */
    private static String release;

    /**
     * The manifest is read once, before any test has changed it, and written back before every
     * test so that a change made by an earlier test is undone.
     */
    @Before public void serveRelease() throws Exception {
        if (release == null) release = new String(Files.readAllBytes(MANIFEST), UTF_8);
        Files.write(MANIFEST, release.getBytes(UTF_8));
        allowInstalls(false);
    }

    /**
     * JSONObject.put replaces just that key, so every other field stays as released.
     */
    private static void serve(String key, Object value) throws Exception {
        Files.write(MANIFEST, new JSONObject(release).put(key, value).toString().getBytes(UTF_8));
    }

    private static void allowInstalls(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /** The dialog on top, or null when none shows. */
    private static AlertDialog dialog() {
        // getLatestAlertDialog still returns a dialog after it is dismissed, so isShowing decides
        // whether one is on screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void click(int which) throws Exception {
        // A button can start work on an updater thread, so settle waits for that work and its
        // posts before the test checks anything.
        dialog().getButton(which).performClick();
        settle();
    }

    /** Moves what the updater recorded back by the given time, as if that time had passed. */
    private static void backdate(Activity shop, String key, Duration time) {
        SharedPreferences prefs = shop.getSharedPreferences("b12_app_update", Context.MODE_PRIVATE);
        // A key that is missing reads as 0 and becomes negative, which places it further back
        // still. commit writes synchronously, so the next resume sees the new value.
        prefs.edit().putLong(key, prefs.getLong(key, 0) - time.toMillis()).commit();
    }

    /** Resumes the shop as if the given time had passed since the last good check. */
    private static void resumeAfter(ActivityController<? extends Activity> shop, Duration time) throws Exception {
        backdate(shop.get(), "last_check", time);
        // Pausing and then resuming runs onResume, which calls the updater's onResume.
        shop.pause().resume();
        settle();
    }

    @Test public void launchShowsTheShopAndOffersTheReleaseInBangla() throws Exception {
        Activity shop = launch().get();
        assertEquals("https://b12.bd/", page(shop).getUrl());
        settle();
        // With no locale cookie the dialog is in Bangla.
        assertEquals("নতুন আপডেট এসেছে", shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("দ্রুত চেকআউট।"));
        assertEquals("পরে", dialog().getButton(BUTTON_NEGATIVE).getText());
    }

    @Test public void englishCookieAndLaterHidesTheReleaseForADay() throws Exception {
        // The b12_locale=en cookie switches the dialog to English. After Later, 31 minutes is
        // enough for a recheck but the release stays hidden until later_at_2 is 24 hours old.
        CookieManager.getInstance().setCookie("https://b12.bd/", "b12_locale=en");
        ActivityController<? extends Activity> shop = launch();
        settle();
        assertEquals("Update available", shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("Faster checkout."));
        click(BUTTON_NEGATIVE);
        resumeAfter(shop, Duration.ofMinutes(31));
        assertNull(dialog());
        backdate(shop.get(), "later_at_2", Duration.ofHours(24));
        resumeAfter(shop, Duration.ofMinutes(31));
        assertNotNull(dialog());
    }

    /**
     * Backdating adds up: 29 minutes gives no recheck, and 2 more make 31 minutes since the last
     * good check, which is over 30, so the dialog returns.
     */
    @Test public void resumeChecksAgainOnlyThirtyMinutesAfterAGoodCheck() throws Exception {
        ActivityController<? extends Activity> shop = launch();
        settle();
        dialog().dismiss();
        resumeAfter(shop, Duration.ofMinutes(29));
        assertNull(dialog());
        resumeAfter(shop, Duration.ofMinutes(2));
        assertNotNull(dialog());
    }

    @Test public void mandatoryOrUnsupportedInstallIsForced() throws Exception {
        for (String rule : new String[] {"mandatory", "minSupportedVersionCode"}) {
            // mandatory=true and minSupportedVersionCode=2 each force the install: the Later
            // button is hidden and the dialog can't be cancelled.
            serve(rule, rule.equals("mandatory") ? (Object) true : 2);
            launch();
            settle();
            assertEquals(View.GONE, dialog().getButton(BUTTON_NEGATIVE).getVisibility());
            assertFalse(shadowOf(dialog()).isCancelable());
        }
    }

    @Test public void badManifestOffersNothingAndIsFetchedAgainOnResume() throws Exception {
        // "abc" is no 64-digit hex digest, so the manifest is rejected. A resume with zero time
        // passed still fetches again, which shows a bad fetch doesn't count as a good check.
        serve("sha256", "abc");
        ActivityController<? extends Activity> shop = launch();
        settle();
        assertNull(dialog());
        Files.write(MANIFEST, release.getBytes(UTF_8));
        resumeAfter(shop, Duration.ZERO);
        assertNotNull(dialog());
    }

    @Test public void paymentPageHoldsTheCheck() throws Exception {
        ActivityController<? extends Activity> shop = launch();
        settle();
        dialog().dismiss();
        // An off-domain page makes isBusyWithPayment true, so the resume after 31 minutes shows
        // nothing.
        page(shop.get()).loadUrl("https://pay.gateway.example/checkout");
        resumeAfter(shop, Duration.ofMinutes(31));
        assertNull(dialog());
    }

    @Test public void updateDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        allowInstalls(true);
        // An upper-case digest is still accepted, so the hex comparison ignores case.
        serve("sha256", new JSONObject(release).getString("sha256").toUpperCase());
        Activity shop = launch().get();
        settle();
        click(BUTTON_POSITIVE);
        Intent install = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a FileProvider content URI under the app's own authority.
        assertEquals("bd.b12.shop.files", install.getData().getAuthority());
        // Reading back through that URI gives exactly the downloaded bytes.
        try (InputStream served = shop.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(APK), served.readAllBytes());
        }
    }

    /**
     * Without install permission, Update first opens a permission dialog, then the unknown-sources
     * settings for this package. Once permission is granted, the next resume goes on to the
     * installer with no further click.
     */
    @Test public void installWaitsForPermissionAndGoesOnAtResume() throws Exception {
        ActivityController<? extends Activity> shop = launch();
        settle();
        click(BUTTON_POSITIVE);
        assertEquals("একবার অনুমতি দিন", shadowOf(dialog()).getTitle());
        click(BUTTON_POSITIVE);
        Intent settings = shadowOf(shop.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:bd.b12.shop"), settings.getData());
        allowInstalls(true);
        resumeAfter(shop, Duration.ZERO);
        assertEquals(Intent.ACTION_VIEW, shadowOf(shop.get()).getNextStartedActivity().getAction());
    }

    @Test public void apkThatFailsVerificationIsNotInstalled() throws Exception {
        allowInstalls(true);
        // The build's compiled resources are this app at its installed versionCode.
        Path same = Files.copy(Paths.get("target/resources.ap_"), DOWNLOADS.resolve("B12-1.0.apk"),
                StandardCopyOption.REPLACE_EXISTING);
        // %064x pads the digest with leading zeros to 64 hex digits.
        String sameSha = String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(same))));
        // The first case pairs the 1.1 APK with a digest it doesn't have. The second has the right
        // digest, but the file is this app at its installed versionCode, so it is no newer.
        String[][] refused = {{"0".repeat(64), "https://b12.bd/downloads/B12-1.1.apk"},
                {sameSha.toUpperCase(), "https://b12.bd/downloads/B12-1.0.apk"}};
        for (String[] bad : refused) {
            Files.write(MANIFEST, new JSONObject(release).put("sha256", bad[0]).put("url", bad[1])
                    .toString().getBytes(UTF_8));
            Activity shop = launch().get();
            settle();
            click(BUTTON_POSITIVE);
            assertNull(shadowOf(shop).getNextStartedActivity());
            // A refused download offers Retry and leaves no APK behind in the cache.
            assertEquals("আবার চেষ্টা", dialog().getButton(BUTTON_POSITIVE).getText());
            assertFalse(new File(shop.getCacheDir(), "updates/B12-update.apk").exists());
        }
    }

    /**
     * The close control is found by its content description. It finishes the capture activity with
     * RESULT_CANCELED, and that result leaves the page alone. Of the two OK results, only the
     * b12.bd link is loaded, so the page ends on it.
     */
    @Test public void scannerClosesWithNoResultAndOpensScannedShopLinks() throws Exception {
        Activity shop = launch().get();
        Menu menu = new RoboMenu(shop);
        shop.onCreateOptionsMenu(menu);
        assertEquals("Scan QR", menu.getItem(0).getTitle());
        shop.onOptionsItemSelected(menu.getItem(0));
        IntentForResult scan = shadowOf(shop).getNextStartedActivityForResult();
        Activity capture = Robolectric.buildActivity(B12CaptureActivity.class, scan.intent).setup().get();
        ArrayList<View> close = new ArrayList<>();
        capture.getWindow().getDecorView().findViewsWithText(
                close, "Close QR camera", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        shadowOf(shop).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("https://b12.bd/", page(shop).getUrl());
        for (String text : new String[] {"https://b12.bd/p/42", "https://elsewhere.example/p/42"}) {
            shadowOf(shop).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        }
        assertEquals("https://b12.bd/p/42", page(shop).getUrl());
    }
}
