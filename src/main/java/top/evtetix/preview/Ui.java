/*
 * Builds the app's dark, right-to-left Android views in code. It makes a root column that pads
 * itself for system bars on newer SDKs, a header with a title and a back button, styled text, and
 * buttons with rounded ripple backgrounds. Every size goes through dp so it scales with screen
 * density, and statusColor mirrors the status values used by Shop.
 */
package top.evtetix.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    private Ui() {}

    /**
     * Colours are ARGB ints with full alpha.
     */
    static final int BACKGROUND = 0xFF111B29;
    static final int PANEL = 0xFF19283B;
    static final int BORDER = 0xFF344963;
    static final int TEXT = 0xFFECF2FC;
    static final int MUTED = 0xFFAEBED6;
    static final int ACCENT = 0xFF365CFF;
    static final int GOOD = 0xFF5FD39A;
    static final int BAD = 0xFFFF8A80;
    static final int WAITING = 0xFFF2C66D;

    static LinearLayout root(Activity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(BACKGROUND);
        // Only on SDK 35 and later does the root pad itself by the combined system-bar, cutout and
        // keyboard insets. Returning CONSUMED stops child views from applying the same insets
        // again.
        if (Build.VERSION.SDK_INT >= 35) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime()
                );
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        return root;
    }

    static LinearLayout header(Activity activity, String title) {
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 10));

        TextView label = text(activity, title, 20, TEXT, true);
        if (Build.VERSION.SDK_INT >= 28) label.setAccessibilityHeading(true);
        // Zero width with weight 1 lets the title take the leftover space and pushes the back
        // button to the far end.
        header.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // The back button just finishes the hosting activity.
        header.addView(button(activity, "بازگشت", activity::finish), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return header;
    }

    static TextView text(Activity activity, String value, int sizeSp, int color, boolean bold) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        text.setTextDirection(View.TEXT_DIRECTION_RTL);
        if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return text;
    }

    static Button button(Activity activity, String value, Runnable action) {
        Button button = new Button(activity);
        button.setText(value);
        button.setTextSize(14);
        button.setTextColor(TEXT);
        button.setAllCaps(false);
        // Both minimums are set because TextView and View each enforce their own, and either could
        // otherwise allow a smaller button.
        button.setMinHeight(dp(activity, 48)); // 48 dp minimum touch target
        button.setMinimumHeight(dp(activity, 48));
        button.setMinWidth(dp(activity, 48));
        button.setMinimumWidth(dp(activity, 48));
        // Removing the state list animator drops the default pressed-elevation animation, so the
        // flat background stays as drawn.
        button.setStateListAnimator(null);
        button.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
        button.setBackground(surface(activity, PANEL, BORDER));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    static Button primary(Activity activity, String value, Runnable action) {
        Button button = button(activity, value, action);
        // A stroke of 0 makes shape() skip the border, so primary buttons have a solid accent fill
        // with no outline.
        button.setBackground(surface(activity, ACCENT, 0));
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return button;
    }

    static GradientDrawable shape(Activity activity, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(activity, 14));
        if (stroke != 0) drawable.setStroke(dp(activity, 1), stroke);
        return drawable;
    }

    /**
     * The white second shape acts as the ripple mask, so the touch ripple stays inside the same
     * rounded corners as the fill.
     */
    static RippleDrawable surface(Activity activity, int fill, int stroke) {
        return new RippleDrawable(
                ColorStateList.valueOf(0x3FBBCCFF),
                shape(activity, fill, stroke),
                shape(activity, 0xFFFFFFFF, 0)
        );
    }

    /**
     * For example a density of 2.75 turns 14 into 38.5, which rounds to 39 pixels.
     */
    static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The layout direction is set after show() because the dialog's window decor view is only
     * reliably set up once it is shown.
     */
    static void show(AlertDialog dialog) { dialog.show(); if (dialog.getWindow() != null) dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL); }

    /**
     * "submitted" gets the waiting colour and rejected, cancelled and expired get the bad colour.
     * Every other value, including completed, accepted, unknown and null, gets the good colour.
     */
    static int statusColor(String status) { return "submitted".equals(status) ? WAITING : ("rejected".equals(status) || "cancelled".equals(status) || "expired".equals(status)) ? BAD : GOOD; }
}
