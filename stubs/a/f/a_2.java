// Stand-in for the reactive library's main-thread scheduler (no registry serves it under this name).
package a.f;

import android.os.Handler;
import android.os.Looper;

public class a_2 {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static a_2 a() {
        return new a_2();
    }

    /** Runs the action on this scheduler's thread. */
    public void schedule(Runnable action) {
        handler.post(action);
    }
}
