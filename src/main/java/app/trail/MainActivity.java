/*
 * Launcher activity whose only job is to fill its content with a new TrailView when created.
 */
package app.trail;

import android.app.Activity;
import android.os.Bundle;

public final class MainActivity extends Activity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole content is one full-screen drawing surface.
        setContentView(new TrailView(this));
    }
}
