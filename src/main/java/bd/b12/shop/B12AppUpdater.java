/*
 * Checks a JSON release manifest on a background thread and, when it lists a higher version code
 * than the installed one, shows an update dialog. If the user accepts, it downloads the APK into
 * the cache directory behind a progress dialog, verifies it and starts the system package
 * installer. The checking and downloading flags keep one check and one download at a time, and
 * worker threads report back only through the main-thread Handler. SharedPreferences hold the last
 * successful check time and a "Later" timestamp for each version. The host calls checkOnLaunch,
 * onResume and onDestroy from its activity lifecycle.
 */
package bd.b12.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * An update check fetches a release manifest from our own domain; if a newer
 * release exists, the APK is downloaded inside the app and handed to the
 * package installer.
 *
 * <p>Security: only b12.bd HTTPS URLs are accepted (including the download),
 * the manifest and the APK are size-capped, the APK is checked against the
 * sha256 committed in the manifest, and its package name + version code are
 * re-read from the downloaded file before the installer is ever opened.
 */
final class B12AppUpdater {

    private static final String MANIFEST_URL = "https://b12.bd/downloads/android-version.json";
    private static final String PREFS = "b12_app_update";
    /**
     * 30 minutes, which is 1,800,000 ms; onResume skips a new check while the last successful one
     * is younger than this.
     */
    private static final long CHECK_EVERY_MS = 30L * 60L * 1000L;
    /**
     * 24 hours, which is 86,400,000 ms; a non-forced offer for one version code stays hidden this
     * long after the user taps Later on it.
     */
    private static final long LATER_FOR_MS = 24L * 60L * 60L * 1000L;
    /**
     * 60 MiB, which is 62,914,560 bytes, checked against the declared Content-Length and again
     * against the bytes actually read.
     */
    private static final long MAX_APK_BYTES = 60L * 1024L * 1024L;

    /** Lets the updater stay out of the way of payment flows. */
    interface Host {
        /**
         * Queried before a check starts and again before a dialog is offered, so no update prompt
         * opens while it returns true.
         */
        boolean isBusyWithPayment();
    }

    private final Activity activity;
    private final Host host;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    /**
     * Only one dialog is tracked, and showDialog dismisses it before showing the next one, so
     * dialogs replace each other instead of stacking.
     */
    private AlertDialog dialog;
    private boolean checking;
    private boolean downloading;
    /** APK waiting for the user to allow installs from this source. */
    private File pendingInstall;

    B12AppUpdater(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    void checkOnLaunch() {
        checkForUpdate();
    }

    /** Installs a pending APK, or re-checks at most every CHECK_EVERY_MS. */
    void onResume() {
        // pendingInstall is cleared before launching, so coming back from the installer does not
        // launch it again; without the permission the method falls through to a normal throttled
        // check.
        if (pendingInstall != null && canInstall()) {
            File apk = pendingInstall;
            pendingInstall = null;
            launchInstaller(apk);
            return;
        }
        // A missing "last_check" reads as 0, so the first resume always checks; it is written only
        // after a manifest parses, so failed fetches retry on every resume.
        long sinceCheck = System.currentTimeMillis() - prefs.getLong("last_check", 0L);
        if (sinceCheck < CHECK_EVERY_MS) return;
        checkForUpdate();
    }

    void onDestroy() {
        // Drops queued worker results so they never touch this activity after destruction; the
        // worker threads themselves are not stopped.
        main.removeCallbacksAndMessages(null);
        dismissDialog();
    }

    private void checkForUpdate() {
        if (checking || downloading) return;
        if (host.isBusyWithPayment()) return; // never interrupt a live order
        checking = true;
        new Thread(() -> {
            Release release = null;
            try {
                // The timestamp makes every request URL distinct, which bypasses caches along with
                // the no-cache header set in openUrl.
                JSONObject json = new JSONObject(fetchText(MANIFEST_URL + "?t=" + System.currentTimeMillis()));
                release = Release.parse(json);
            } catch (Exception ignored) {
                // No network / bad manifest: fail open, the app keeps working.
            }
            Release found = release;
            main.post(() -> {
                // Reset on the main thread so a later call can start a new check; found is null
                // when the fetch failed or parse rejected the manifest.
                checking = false;
                if (found == null) return;
                // The check time is recorded even when the release turns out not to be newer.
                prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
                offer(found);
            });
        }, "b12-update-check").start();
    }

    private void offer(Release release) {
        long installed = installedVersionCode();
        // The activity state and the payment flag are checked again because the manifest arrived
        // asynchronously.
        if (release.versionCode <= installed || !alive() || host.isBusyWithPayment()) return;

        // Example: installed 40, minSupportedVersionCode 42, release 45 gives a forced offer even
        // with mandatory false. A forced offer skips the Later throttle and cannot be cancelled,
        // and it has no Later button.
        boolean forced = release.mandatory || installed < release.minSupportedVersionCode;
        if (!forced) {
            // The key holds the version code, so a Later given for release 45 does not hide
            // release 46.
            long laterAt = prefs.getLong("later_at_" + release.versionCode, 0L);
            if (System.currentTimeMillis() - laterAt < LATER_FOR_MS) return;
        }

        boolean bn = isBangla();
        String notes = bn ? release.notesBn : release.notesEn;
        String message = bn
                ? "B12-এর নতুন ভার্সন " + release.versionName + " এসেছে। আপডেট করলে আপনার সব তথ্য ও লগইন ঠিক থাকবে।"
                : "Version " + release.versionName + " of B12 is available. Your account and data stay as they are.";
        if (!notes.isEmpty()) message += "\n\n" + notes;

        // The Update button passes the same forced flag on, so a forced download keeps its retry
        // dialog non-cancellable.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle(bn ? "নতুন আপডেট এসেছে" : "Update available")
                .setMessage(message)
                .setCancelable(!forced)
                .setPositiveButton(bn ? "আপডেট করুন" : "Update", (d, w) -> download(release, forced));
        if (!forced) {
            builder.setNegativeButton(bn ? "পরে" : "Later", (d, w) ->
                    prefs.edit().putLong("later_at_" + release.versionCode, System.currentTimeMillis()).apply());
        }
        showDialog(builder);
    }

    private void download(Release release, boolean forced) {
        // Ignores a second tap while a download is running, including one from a retry dialog.
        if (downloading || !alive()) return;
        downloading = true;
        boolean bn = isBangla();

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(22);
        body.setPadding(pad, dp(8), pad, 0);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // The bar stays indeterminate until the first percentage arrives, and for good when the
        // server sends no Content-Length.
        bar.setIndeterminate(true);
        TextView percent = new TextView(activity);
        percent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        percent.setGravity(Gravity.END);
        percent.setPadding(0, dp(6), 0, 0);
        body.addView(bar);
        body.addView(percent);

        // A one-element array lets the Cancel lambda and the worker thread share a mutable flag;
        // downloadTo checks it after every buffer read.
        boolean[] cancelled = {false};
        AlertDialog.Builder progress = new AlertDialog.Builder(
                activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle(bn ? "আপডেট নামানো হচ্ছে…" : "Downloading update…")
                .setView(body)
                .setCancelable(false)
                .setNegativeButton(bn ? "বাতিল" : "Cancel", (d, w) -> cancelled[0] = true);
        showDialog(progress);

        File dir = new File(activity.getCacheDir(), "updates");
        // The file name is fixed, so each download overwrites the previous file.
        File apk = new File(dir, "B12-update.apk");
        new Thread(() -> {
            // The result is encoded three ways: null means verified and ready, empty means
            // cancelled with nothing to show, and text is a message for a retry dialog.
            String failure = "";
            try {
                if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("no cache dir");
                downloadTo(release, apk, cancelled, pct -> main.post(() -> {
                    bar.setIndeterminate(false);
                    bar.setProgress(pct);
                    percent.setText(pct + "%");
                }));
                // Catches a Cancel tapped after the last buffer, which the read loop never sees.
                if (cancelled[0]) throw new InterruptedException();
                // A checksum, package or version mismatch lands in the general catch and shows the
                // same connection message as a network error.
                verify(release, apk);
                failure = null;
            } catch (InterruptedException cancel) {
                failure = "";
            } catch (Exception e) {
                failure = bn
                        ? "আপডেট নামানো যায়নি। ইন্টারনেট সংযোগ দেখে আবার চেষ্টা করুন।"
                        : "The update could not be downloaded. Please check your connection and try again.";
            }
            String result = failure;
            main.post(() -> {
                downloading = false;
                dismissDialog();
                if (result == null) {
                    install(apk);
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    apk.delete();
                    if (!result.isEmpty() && alive()) {
                        AlertDialog.Builder retry = new AlertDialog.Builder(
                                activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                                .setMessage(result)
                                .setCancelable(!forced)
                                .setPositiveButton(bn ? "আবার চেষ্টা" : "Try again",
                                        (d, w) -> download(release, forced));
                        if (!forced) {
                            retry.setNegativeButton(bn ? "পরে" : "Later", null);
                        }
                        showDialog(retry);
                    } else if (forced) {
                        offer(release);
                    }
                }
            });
        }, "b12-update-download").start();
    }

    private void install(File apk) {
        if (!alive()) return;
        if (canInstall()) {
            launchInstaller(apk);
            return;
        }
        // Ask once for "install unknown apps".
        pendingInstall = apk;
        boolean bn = isBangla();
        showDialog(new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle(bn ? "একবার অনুমতি দিন" : "One-time permission")
                .setMessage(bn
                        ? "আপডেট বসাতে পরের স্ক্রিনে \"এই উৎস থেকে অনুমতি দিন\" চালু করে ফিরে আসুন।"
                        : "To install the update, turn on \"Allow from this source\" on the next screen, then come back.")
                .setPositiveButton(bn ? "চালিয়ে যান" : "Continue", (d, w) -> {
                    try {
                        // The package URI opens this app's own "install unknown apps" setting
                        // instead of the general list.
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception e) {
                        // If the settings screen cannot be opened, nothing is left waiting for
                        // onResume.
                        pendingInstall = null;
                    }
                })
                .setNegativeButton(bn ? "পরে" : "Later", (d, w) -> pendingInstall = null));
    }

    private void launchInstaller(File apk) {
        // The cached file may have been removed between the download and this call.
        if (!alive() || !apk.exists()) return;
        try {
            // The authority must equal the one the FileProvider is registered under, or
            // getUriForFile throws and the install is silently skipped.
            Uri uri = FileProvider.getUriForFile(
                    activity, activity.getPackageName() + ".files", apk);
            // The read grant lets the installer open the content URI, which it could not read as a
            // private cache path.
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (Exception ignored) {
            // Silent: the next check will offer the update again.
        }
    }

    private boolean canInstall() {
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    private interface Progress {
        void update(int percent);
    }

    /**
     * The progress callback fires only when the whole percentage changes, so at most 101 posts
     * reach the UI. For example, with total 50,000,000 and done 10,000,000, pct is 20.
     */
    private static void downloadTo(Release release, File out, boolean[] cancelled, Progress progress)
            throws Exception {
        HttpURLConnection connection = openUrl(release.url);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            // This is -1 when the server gives no length; the size cap then relies on the running
            // count alone.
            long total = connection.getContentLengthLong();
            if (total > MAX_APK_BYTES) throw new IllegalStateException("too large");
            try (InputStream in = connection.getInputStream();
                 OutputStream os = new FileOutputStream(out)) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                int lastPct = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Cancel takes effect after the next read returns, which can block for up to
                    // the 20-second read timeout.
                    if (cancelled[0]) throw new InterruptedException();
                    os.write(buffer, 0, read);
                    done += read;
                    // Stops servers that send more than they declared, or no length at all, from
                    // filling the cache past the cap.
                    if (done > MAX_APK_BYTES) throw new IllegalStateException("too large");
                    if (total > 0) {
                        int pct = (int) (done * 100 / total);
                        if (pct != lastPct) {
                            progress.update(pct);
                            lastPct = pct;
                        }
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Throws SecurityException if the APK is not the expected release. */
    private void verify(Release release, File apk) throws Exception {
        // equalsIgnoreCase lets the manifest use uppercase hex while sha256() returns lowercase.
        if (!release.sha256.isEmpty()) {
            String actual = sha256(apk);
            if (!release.sha256.equalsIgnoreCase(actual)) {
                throw new SecurityException("checksum mismatch");
            }
        }
        // The package name and version code are read from the downloaded archive itself, not taken
        // from the manifest.
        PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null || !activity.getPackageName().equals(info.packageName)) {
            throw new SecurityException("not this app");
        }
        // Rejects an archive that is not above the installed version, even if the manifest claimed
        // a higher versionCode.
        if (versionCode(info) <= installedVersionCode()) {
            throw new SecurityException("not newer");
        }
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte turn the 32-byte digest into 64 characters; Locale.US
        // keeps the digits ASCII.
        for (byte b : digest.digest()) hex.append(String.format(Locale.US, "%02x", b));
        return hex.toString();
    }

    private static String fetchText(String url) throws Exception {
        HttpURLConnection connection = openUrl(url);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    // The 64 KiB (65,536-byte) cap is checked after each write, so up to one 8 KiB
                    // buffer past it is held before the throw.
                    if (out.size() > 64 * 1024) throw new IllegalStateException("too large");
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection openUrl(String url) throws Exception {
        // Every request, the manifest and the APK alike, passes the host check before a connection
        // is opened.
        if (!isTrustedUrl(url)) throw new SecurityException("untrusted url");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        // With redirects off, a 3xx response is not followed to another host; it counts as non-200
        // and fails.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    static boolean isTrustedUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            // Hosts must match exactly: http, other subdomains and look-alike hosts are rejected.
            return "https".equals(uri.getScheme())
                    && ("b12.bd".equals(uri.getHost()) || "www.b12.bd".equals(uri.getHost()));
        } catch (Exception e) {
            return false;
        }
    }

    private long installedVersionCode() {
        try {
            return versionCode(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // Long.MAX_VALUE makes every "newer than installed" comparison fail, in offer and in
            // verify.
            return Long.MAX_VALUE; // fail closed: never offer an update
        }
    }

    private static long versionCode(PackageInfo info) {
        // From API 28 the long code, which includes the major version bits, is used; older
        // releases only have the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static boolean isBangla() {
        try {
            String cookies = CookieManager.getInstance().getCookie("https://b12.bd/");
            // Bangla is the default; English needs a whole cookie entry b12_locale=en. For
            // example, "a=1; b12_locale=en" gives English, while "b12_locale=english" gives
            // Bangla.
            return cookies == null || !cookies.matches("(?s).*(?:^|;\\s*)b12_locale=en(?:;.*|$)");
        } catch (Exception ignored) {
            return true;
        }
    }

    private boolean alive() {
        // Dialogs and installs are skipped once the activity is finishing or destroyed, since
        // showing a window on it would fail.
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private void showDialog(AlertDialog.Builder builder) {
        if (!alive()) return;
        dismissDialog();
        dialog = builder.create();
        // Taps outside do not close any dialog; cancellable ones still close with Back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void dismissDialog() {
        if (dialog != null) {
            try { dialog.dismiss(); } catch (Exception ignored) {}
            dialog = null;
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, so at density 2.0, dp(22) gives 44 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Holds the manifest fields; the field names match the JSON keys that parse reads.
     */
    private static final class Release {
        long versionCode;
        String versionName;
        String url;
        String sha256;
        boolean mandatory;
        long minSupportedVersionCode;
        String notesBn;
        String notesEn;

        static Release parse(JSONObject json) {
            Release release = new Release();
            release.versionCode = json.optLong("versionCode", 0);
            release.versionName = json.optString("versionName", "");
            release.url = json.optString("url", "");
            release.sha256 = json.optString("sha256", "").trim();
            release.mandatory = json.optBoolean("mandatory", false);
            release.minSupportedVersionCode = json.optLong("minSupportedVersionCode", 0);
            release.notesBn = json.optString("notesBn", "").trim();
            release.notesEn = json.optString("notesEn", "").trim();
            // A release is rejected when versionCode is missing or 0, when the URL is not on the
            // b12.bd hosts over HTTPS, or when sha256 is not exactly 64 hex digits. checkForUpdate
            // treats the null like a failed fetch.
            if (release.versionCode <= 0
                    || !isTrustedUrl(release.url)
                    || !release.sha256.matches("(?i)[0-9a-f]{64}")) {
                // A manifest without a valid checksum is not trusted at all.
                return null;
            }
            return release;
        }
    }
}
