package bd.b12.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

/** The launcher: the b12.bd shop in a WebView, with the in-app updater and the QR scanner. */
public final class B12ShopActivity extends Activity implements B12AppUpdater.Host {
    private WebView web;
    private B12AppUpdater updater;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // A plain client keeps every page, payment pages included, inside the app.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        web.loadUrl("https://b12.bd/");
        updater = new B12AppUpdater(this, this);
        updater.checkOnLaunch();
    }

    @Override protected void onResume() {
        super.onResume();
        updater.onResume();
    }

    @Override protected void onDestroy() {
        updater.onDestroy();
        super.onDestroy();
    }

    /** A page off the shop's own domain is a payment gateway's. */
    @Override public boolean isBusyWithPayment() {
        String url = web.getUrl();
        return url != null && !B12AppUpdater.isTrustedUrl(url);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Scan QR");
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The scanner's scan intent and request code, as its IntentIntegrator makes them; that class
        // itself can't load without androidx.fragment, which this app doesn't have.
        startActivityForResult(new Intent(this, B12CaptureActivity.class).setAction(Intents.Scan.ACTION),
                IntentIntegrator.REQUEST_CODE);
        return true;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        String text = request == IntentIntegrator.REQUEST_CODE && result == RESULT_OK
                ? data.getStringExtra(Intents.Scan.RESULT) : null;
        if (text != null && B12AppUpdater.isTrustedUrl(text)) web.loadUrl(text);
    }
}
