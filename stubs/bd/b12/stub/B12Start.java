/*
 * The start command's host: Robolectric stands in for the Android device. It starts the launcher
 * activity that the manifest names, with the b12.bd stand-in serving target/b12.bd, and prints
 * what the screen shows. Run: mvn -q test -Dtest=B12Start
 */
package bd.b12.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class B12Start {
    /** Starts the launcher activity as the device does, with b12.bd served. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws Exception {
        B12Server.serve(Paths.get("target/b12.bd"));
        // A new process starts with FileProvider's cache of roots empty; Robolectric keeps statics
        // from test to test while it gives each test new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Context context = RuntimeEnvironment.getApplication();
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(start.getComponent().getClassName());
        return Robolectric.buildActivity(main, start).setup();
    }

    /** Lets the updater's threads end, then runs what they posted to the main thread. */
    public static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 1000 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("b12-update")); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static WebView page(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void start() throws Exception {
        Activity shop = launch().get();
        settle();
        System.out.println("Page: " + page(shop).getUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return;
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button.getVisibility() == Button.VISIBLE) System.out.println("[" + button.getText() + "]");
        }
    }
}
