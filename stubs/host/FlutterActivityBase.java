package host;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Flutter's activity base: it owns one engine and lets the subclass register its
 * channels on it while the activity is created.
 */
public class FlutterActivityBase extends Activity {
    public final FlutterEngine flutterEngine = new FlutterEngine();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook's default here is empty; Flutter's FlutterActivity registers generated plugins
        // by default.
        configureFlutterEngine(flutterEngine);
    }

    /** Engine hook: the app registers its method and event channels here. */
    public void configureFlutterEngine(FlutterEngine engine) {
    }
}
