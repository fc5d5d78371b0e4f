package standin;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Stand-in support, not a real library: the state that the stand-ins in stubs/ keep for the
 * running app (one process on a phone, one test under Robolectric), and the main-thread posting
 * that the real services use for their callbacks.
 */
public final class PerApp {
    private static Application owner;
    private static final Map<Class<?>, Object> states = new HashMap<>();

    private PerApp() {
    }

    /** The state kept under key for the running app, made by make on first use. */
    public static synchronized <T> T get(Class<T> key, Supplier<T> make) {
        Application app = ActivityThread.currentApplication();
        if (app != owner) {
            owner = app;
            states.clear();
        }
        return key.cast(states.computeIfAbsent(key, k -> make.get()));
    }

    /** Runs the callback later on the main thread, never inside the caller's own call. */
    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
