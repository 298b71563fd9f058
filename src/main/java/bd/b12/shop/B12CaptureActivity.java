/*
 * Adds a rounded "Close" button over the top-right corner of the barcode-scanner capture screen,
 * after super.onCreate has built the scanner's own layout; tapping it ends the scan as cancelled.
 */
package bd.b12.shop;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.journeyapps.barcodescanner.CaptureActivity;

public final class B12CaptureActivity extends CaptureActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Button close = new Button(this);
        close.setText("Close");
        close.setTextColor(Color.WHITE);
        close.setContentDescription("Close QR camera");
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.rgb(35, 35, 35));
        shape.setCornerRadius(40);
        close.setBackground(shape);
        close.setOnClickListener(view -> {
            // The caller receives no scan result.
            setResult(RESULT_CANCELED);
            finish();
        });
        // Sizes are set in dp and scaled by density; for example, 96 by 48 dp becomes 288 by 144
        // px at density 3.0.
        float scale = getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (96 * scale),
                (int) (48 * scale),
                Gravity.TOP | Gravity.END
        );
        params.setMargins(0, (int) (24 * scale), (int) (16 * scale), 0);
        // addContentView lays the button over the scanner view instead of replacing it.
        addContentView(close, params);
    }
}
