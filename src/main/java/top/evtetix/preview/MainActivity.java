/*
 * Entry activity that opens OfflineMapActivity and finishes at once, so it never stays in the back
 * stack.
 */
package top.evtetix.preview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class MainActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        startActivity(new Intent(this, OfflineMapActivity.class));
        finish();
    }
}
