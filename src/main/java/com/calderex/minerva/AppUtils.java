/*
 * Static helpers for display measurements, device info, push-token lookup and delayed execution.
 * Bar heights come back in dp. They are derived from system dimension resources through pxToDp,
 * and the navigation bar counts only when the real display is larger than the app's usable area.
 * Each delayed-run helper creates its own one-shot Timer, which cancels itself before running the
 * task.
 */
package com.calderex.minerva;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AppUtils {
    /**
     * Receives the push token once the asynchronous lookup succeeds.
     */
    interface TokenCallback {
        void onToken(String token);
    }

    /**
     * Divides by densityDpi/160, the dp scale factor; e.g. 63 px on a 420 dpi screen gives 63 /
     * 2.625 = 24 dp.
     */
    static float pxToDp(float px, Context context) {
        float densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        return px / (densityDpi / 160f);
    }

    /**
     * Joins the w5.a_2.b() result and the Android release string with a comma and a space.
     */
    static String getDeviceInfo() {
        return w5.a_2.b() + ", " + android.os.Build.VERSION.RELEASE;
    }

    /**
     * The token reaches the caller only through callback, after the lookup succeeds; the method
     * itself returns null, and a failed lookup is logged without calling the callback.
     */
    static String fetchPushToken(TokenCallback callback) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    ConsoleLog.log("FirebaseMessaging.getToken", "error: " + task.getException());
                    return;
                }

                String token = task.getResult();

                ConsoleLog.log("FirebaseMessaging.getToken", "got token: " + token);
                callback.onToken(token);
            }
        });
        return null;
    }

    /**
     * Result is in dp, rounded up; it is 0 when no bar is detected or when the platform has no
     * navigation_bar_height dimension.
     */
    static int getNavigationBarHeight(Context context) {
        if (!hasNavigationBar(context)) return 0;
        Resources resources = context.getResources();
        int identify = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = 0;
        if (identify > 0) {
            height = (int) Math.ceil(pxToDp(resources.getDimensionPixelSize(identify), context));
        }
        return height;
    }

    static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();

        int identify = resources.getIdentifier("status_bar_height", "dimen", "android");
        // Fallback used, already in dp, when the platform exposes no status_bar_height dimension.
        int height = 24;
        if (identify > 0) {
            height = (int) Math.ceil(pxToDp(resources.getDimensionPixelSize(identify), context));
        }
        return height;
    }

    /**
     * Compares the full physical display with the area available to the app, and any shortfall in
     * width or height counts as a bar; e.g. real 1080x2340 against usable 1080x2214 returns true.
     */
    static boolean hasNavigationBar(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;
        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }

    /**
     * Runs r on the Timer's background thread, not the UI thread.
     */
    static void runDelayed(final Runnable r, int delayMS) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling the one-shot timer lets its thread end instead of idling.
                timer.cancel();
                r.run();
            }
        }, delayMS);
    }

    /**
     * Same delay as runDelayed, but r is handed to the activity's UI thread when the timer fires.
     */
    static void runOnUiDelayed(final Activity activity, final Runnable r, int delayMS) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                activity.runOnUiThread(r);
            }
        }, delayMS);
    }
}
