// Stand-in for the crash analyzer that MainActivity builds (no served package): b() installs a
// default uncaught-exception handler that logs a crash report naming the package and the feedback
// address, then hands the exception on to the handler that was there before.
package com.c.a.a.a_2;

import android.content.Context;
import android.util.Log;

public class b {
    private final String packageName;
    private int d;
    private String email;
    private int b;
    private int a;

    public b(Context context, String packageName) {
        this.packageName = packageName;
    }

    public b e() {
        return this;
    }

    public b d(int value) {
        d = value;
        return this;
    }

    public b f(String email) {
        this.email = email;
        return this;
    }

    public b b(int value) {
        b = value;
        return this;
    }

    public b a(int value) {
        a = value;
        return this;
    }

    public void b() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e("CrashAnalyzer", "Crash in " + packageName + " on " + thread.getName()
                        + "; report to " + email, error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }
}
