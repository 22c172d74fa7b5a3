/*
 * Hosts a web app inside one Android activity. Startup sets up storage, billing, a local web
 * server, a shake detector and an ANR watchdog, then starts an UpdateSession whose listener
 * callbacks drive the native progress UI and end in runWebApp. launchWebApp places a
 * WebAppFragment in the frame with any deep-link query, and onContentUpdated later reveals its
 * WebView. The paused, launching and launchPending flags tie lifecycle events to launching, so a
 * launch requested while paused is deferred to onRestart or onResume. Keyboard height changes,
 * reported by a KeyboardHeightProvider or by window insets depending on SDK level, reach the web
 * app controller as show and hide events.
 */
package com.calderex.minerva;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.WindowInsetsCompat;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.seismic.ShakeDetector;

import org.json.JSONException;
import org.json.JSONObject;

import keyboard.KeyboardHeightObserver;
import keyboard.KeyboardHeightProvider;
import prefs.AppPreferences;

/**
 * Implements the callback interfaces of the shake detector, web app fragment, update session,
 * installer, local web server and keyboard observer, so each of those components reports back to
 * this single object.
 */
@SuppressLint("SetTextI18n")
public class MainActivity extends androidx.fragment.app.FragmentActivity
    implements ShakeDetector.Listener,
        WebAppFragment.WebAppCallback,
        UpdateSession.UpdateSessionListener,
        FileSystemService.WebAppInstallListener,
        LocalWebServer.ErrorListener,
        KeyboardHeightObserver {

  AppPreferences preferences;
  private FirebaseAnalytics analytics;

  private KeyboardHeightProvider keyboardHeightProvider;
  private ShakeDetector shakeDetector;
  private ANRWatchDog watchDog;

  /**
   * Below this SDK level a KeyboardHeightProvider is created and used. At or above it, an insets
   * listener reports the keyboard height instead. Every keyboardHeightProvider access is guarded by
   * the same check, because the field is left null otherwise.
   */
  private static int legacySdkLevel = Build.VERSION_CODES.R;
  private boolean started = false;
  private boolean navigated = false;
  /**
   * Keeps showUpdateRequiredDialog to one dialog per activity instance.
   */
  private boolean updateDialogShown = false;
  private AlertDialog updateDialog;

  /**
   * Set true by onPause, onStop and onDestroy and false by onRestart and onResume. launchWebApp
   * and its timeout read it.
   */
  public boolean paused = false;
  /**
   * True from launchWebApp until 500 ms after onContentUpdated. While it is set, resume and
   * keyboard-hide events are not forwarded to the controller.
   */
  public boolean launching = false;
  public boolean ready = false;
  /**
   * Set when launchWebApp is called while paused, so that onRestart or onResume repeats the
   * launch.
   */
  private boolean launchPending = false;

  private ProgressBar updateProgress;
  private ProgressBar spinner;
  private TextView loadingText;
  private FrameLayout webAppFrame;
  private FrameLayout rootLayout;
  private ConstraintLayout mainLayout;

  private ConstraintSet loadingConstraints;
  private ConstraintSet codeConstraints;

  private WebAppFragment webAppFragment;

  /**
   * Last reported keyboard height in pixels, starting at 0, used to tell a show from a hide.
   */
  private int keyboardHeight;

  /**
   * Passed to each new WebAppFragment as its query string. It is filled from the launch intent or
   * from setDeepLinkQuery.
   */
  private String deepLinkQuery;

  static MainActivity instance;

  public MainActivity() {
    // Publishes the newest instance through the static field as soon as the activity object is
    // constructed.
    instance = this;
  }

  @Override
  public void onBackPressed() {
    // Moves the task to the background instead of finishing, so the activity and its web app stay
    // alive.
    moveTaskToBack(true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

    // Runs initialize through AppUtils.runOnUiDelayed with a 1 ms delay instead of inside
    // onCreate.
    AppUtils.runOnUiDelayed(this, this::initialize, 1);

    View rootLayout = findViewById(R.id.root_layout);

    analytics = FirebaseAnalytics.getInstance(this);


    // Below API level R the provider is created here and started through post, which runs it on
    // the UI thread once the root view is attached.
    if (Build.VERSION.SDK_INT < legacySdkLevel) {
      keyboardHeightProvider = new KeyboardHeightProvider(this);
      rootLayout.post(() -> startKeyboardHeightProvider());
    } else {
      androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(
              rootLayout,
              (v, insets) -> onApplyInsets(v, insets));
    }
  }

  private WindowInsetsCompat onApplyInsets(
      View v,
      WindowInsetsCompat insets) {
    // WindowInsets.Type.ime exists only from API level R, which is why this listener is installed
    // only at or above legacySdkLevel. The bottom IME inset is treated as the keyboard height.
    onKeyboardHeightChanged(insets.toWindowInsets().getInsets(WindowInsets.Type.ime()).bottom, getResources().getConfiguration().orientation);
    // The insets are returned unconsumed, so child views still receive them.
    return insets;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    ConsoleLog.log("MainActivity.onDestroy", "");
    paused = true;

    if (LocalWebServer.instance != null) {
      LocalWebServer.instance.stop();
    }

    if (Build.VERSION.SDK_INT < legacySdkLevel) {
      // Guarded by the same SDK check as its creation, because the provider field is null at newer
      // levels.
      keyboardHeightProvider.close();
    }

    if (shakeDetector != null) {
      shakeDetector.stop();
    }
    if (watchDog != null) {
      watchDog.interrupt();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    ConsoleLog.log("MainActivity.onPause", "begin");
    // The fragment and its controller may not exist yet if the app is paused before the web app
    // launches.
    if (webAppFragment != null && webAppFragment.controller != null) {
      webAppFragment.controller.onAppSuspend();
    }

    paused = true;

    if (LocalWebServer.instance != null) {
      LocalWebServer.instance.stop();
    }
    if (Build.VERSION.SDK_INT < legacySdkLevel) {
      // Detaches the observer while paused; onResume attaches it again.
      keyboardHeightProvider.setListener(null);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    ConsoleLog.log("MainActivity.onStop", "");
    paused = true;
    if (LocalWebServer.instance != null) {
      LocalWebServer.instance.stop();
    }
  }

  @Override
  public void onRestart() {
    super.onRestart();
    ConsoleLog.log("MainActivity.onRestart", "");
    paused = false;
    // Restarts the server that onPause or onStop stopped, but only when it is not already running.
    if ((LocalWebServer.instance != null) && (!LocalWebServer.instance.isAlive())) {
      LocalWebServer.instance.start();
    }

    if (launchPending) {
      launchWebApp();
    }
    // InAppBillingService.instance is created in initialize.
    InAppBillingService.instance.ensureConnected();
  }

  @Override
  public void onResume() {
    super.onResume();
    ConsoleLog.log("MainActivity.onResume", "");
    // Skipped while a launch is in progress, because the web app has not reported its content yet.
    if (webAppFragment != null && webAppFragment.controller != null && !launching) {
      webAppFragment.controller.onAppResume();
    }
    paused = false;
    if ((LocalWebServer.instance != null) && (!LocalWebServer.instance.isAlive())) {
      LocalWebServer.instance.start();
    }

    if (launchPending) {
      launchWebApp();
    }

    if (Build.VERSION.SDK_INT < legacySdkLevel) {
      keyboardHeightProvider.setListener(this);
    }
  }

  // Intentionally saves no state.
  @Override
  protected void onSaveInstanceState(Bundle outState) {
  }

  private void startKeyboardHeightProvider() {
    keyboardHeightProvider.start();
  }

  void initialize() {
    Context context = getWindow().getContext();

    // These come first because later steps depend on them. For example,
    // ConsoleLog.sendConsoleLogToServer reads UserDataStore.instance.
    FileSystemService.init(this);
    UserDataStore.init(this);
    InAppBillingService.createInstance();

    // Lets content draw behind the system bars, with a status bar coloured from R.color.clear.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    getWindow()
        .setStatusBarColor(androidx.core.content.ContextCompat.getColor(context, R.color.clear));
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

    updateProgress = findViewById(R.id.progressBar);

    spinner = findViewById(R.id.spinner);
    loadingText = findViewById(R.id.loadingText);
    webAppFrame = findViewById(R.id.webapp_frame);
    rootLayout = findViewById(R.id.root_layout);
    preferences = AppPreferences.getInstance(context);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
      rootLayout.setFitsSystemWindows(false);
    }

    mainLayout = findViewById(R.id.main_layout);

    // loadingConstraints keeps the layout exactly as inflated. codeConstraints detaches the bottom
    // of full_code_image and pins its top under top_guideline; runWebApp applies it and
    // onContentUpdated switches back.
    loadingConstraints = new ConstraintSet();
    loadingConstraints.clone(mainLayout);

    codeConstraints = new ConstraintSet();
    codeConstraints.clone(mainLayout);
    codeConstraints.clear(R.id.full_code_image, ConstraintSet.BOTTOM);
    codeConstraints.connect(
        R.id.full_code_image, ConstraintSet.TOP, R.id.top_guideline, ConstraintSet.BOTTOM);

    String version = "";
    String buildNumber = "";
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
      version = pInfo.versionName;
      buildNumber = String.valueOf(pInfo.versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      ConsoleLog.log("MainActivity.initialize", "failed getting package info: " + e);
    }
    ConsoleLog.log(
        "MainActivity.initialize",
        "Launching Full Code " + version + " (" + buildNumber + ") Production on: " + AppUtils.getDeviceInfo());

    // Starts shake detection at medium sensitivity and game-rate sensor delivery; hearShake
    // receives the events.
    SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    shakeDetector = new ShakeDetector(this);
    shakeDetector.setSensitivity(ShakeDetector.SENSITIVITY_MEDIUM);
    shakeDetector.start(sensorManager, SensorManager.SENSOR_DELAY_GAME);

    PackageManager pm = getPackageManager();

    // Only logs the installed system WebView package version, or its absence, for diagnostics.
    try {
      PackageInfo pInfo = pm.getPackageInfo("com.google.android.webview", 0);
      ConsoleLog.log("MainActivity.initialize", "Android webview version '" + pInfo.versionName + "' code = " + pInfo.versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      ConsoleLog.log("MainActivity.initialize", "Android webview not found!");
    }

    // Fires when the main thread stays blocked for 10000 ms. The listener stops the web server,
    // uploads the log with the ANR stack trace, then throws to crash the process.
    watchDog =
            new ANRWatchDog(10000);
    watchDog.setANRListener(
            new ANRWatchDog.ANRListener() {
              @Override
              public void onAppNotResponding(ANRError error) {
                ConsoleLog.log("ANRWatchDog.onAppNotResponding", "error: " + error.getLocalizedMessage());
                LocalWebServer.instance.stop();
                ConsoleLog.sendConsoleLogToServer("ANR", Log.getStackTraceString(error));
                throw new RuntimeException("ANR Crash");
              }
            });
    watchDog.start();

    // Serves the webapp directory under the app's files directory; launch errors arrive in
    // onError.
    LocalWebServer.start(getFilesDir().getPath() + "/webapp", this);

    Intent intent = getIntent();
    Uri data = intent.getData();
    Bundle extras = intent.getExtras();
    // A deepLinkJson extra takes precedence over the intent's data URI. For example,
    // {"caseToRunUUID":"abc"} becomes case_to_run_uuid=abc. If parsing fails, the query is left as
    // it was.
    if (extras != null && (extras.keySet().contains("deepLinkJson"))) {
      try {
        String deepLinkJSON = getIntent().getStringExtra("deepLinkJson");
        JSONObject deepLinkJSONObject = new JSONObject(deepLinkJSON);
        deepLinkQuery = "case_to_run_uuid=" + deepLinkJSONObject.getString("caseToRunUUID");
      } catch (JSONException e) {
        ConsoleLog.log("MainActivity.initialize", "Could not desearialize deepLinkJson");
      }
    } else if (data != null) {
      deepLinkQuery = data.getQuery();
    }

    // After 500 ms, installs the bundled web app if needed, selects production and starts an
    // update with no manifest. That update ends in onUpdateFinished, which calls runWebApp.
    AppUtils.runDelayed(new Runnable() {
      @Override
      public void run() {
        FileSystemService.instance.installWebAppFromResourcesIfNeeded(MainActivity.this);
        EnvironmentService.selectProduction();
        new UpdateSession(MainActivity.this, null);
      }
    }, 500);
  }

  public void clearDeepLink() {
    deepLinkQuery = null;
  }

  private void destroyWebAppFragment() {
    // The transaction is begun before the null check, but it is committed only when a fragment
    // exists. The fragment's WebView is destroyed before the fragment is removed.
    androidx.fragment.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
    if (webAppFragment == null) return;
    if (webAppFragment.webView != null) {
      webAppFragment.webView.destroy();
    }
    trans.remove(webAppFragment);
    trans.commit();
  }

  /**
   * After 500 ms on the UI thread, tears down the fragment and either runs a fresh UpdateSession
   * or relaunches the existing files directly.
   */
  public void resetWebApp(final boolean refreshManifest) {
    final MainActivity activity = this;

    AppUtils.runOnUiDelayed(
        this,
        new Runnable() {
          @Override
          public void run() {
            ConsoleLog.log("MainActivity.resetWebApp", "");
            destroyWebAppFragment();
            if (refreshManifest) {

              new UpdateSession(activity, null);
            } else {
              activity.runWebApp();
            }
          }
        }, 500);

  }

  public void updateDynamicManifest(final JSONObject newManifest) {
    final MainActivity activity = this;

    AppUtils.runOnUiDelayed(
        this,
        new Runnable() {
          @Override
          public void run() {
            ConsoleLog.log("MainActivity.updateDynamicManifest", "");
            // The new manifest goes to the session, and its progress callbacks are routed to the
            // web app controller when updater.fromDynamicManifest is set.
            new UpdateSession(activity, newManifest);
          }
        }, 500);
  }

  @Override
  public void onError(Exception e) {
    ConsoleLog.sendConsoleLogToServer("Web Server Launch Failure","");
    throw new RuntimeException("Web Server Launch Fail");
  }

  public void runWebApp() {
    final MainActivity mainActivity = this;

    // Hops to the UI thread and then waits 333 ms more before animating into codeConstraints,
    // showing the spinner, hiding the progress bar and launching.
    runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            ConsoleLog.log("MainActivity.runWebApp", "launching Web App!");
            AppUtils.runOnUiDelayed(
                mainActivity,
                new Runnable() {
                  @Override
                  public void run() {
                    TransitionManager.beginDelayedTransition(mainLayout);
                    codeConstraints.applyTo(mainLayout);
                    spinner.setVisibility(View.VISIBLE);
                    updateProgress.setVisibility(View.INVISIBLE);
                    launchWebApp();
                  }
                },
                333);
          }
        });
  }

  private void onShake() {
  }

  @Override
  public void hearShake() {
    onShake();
  }

  private void launchWebApp() {
    ConsoleLog.log("MainActivity.launchWebApp", "");

    // Defers the launch rather than attaching a fragment while the activity is paused.
    if (paused) {
      ConsoleLog.log("MainActivity.launchWebApp", "isPaused, not launching until onResume");
      launchPending = true;
      return;
    }

    launchPending = false;

    loadingText.setText("Loading");

    launching = true;

    LocalWebServer.instance.start();

    // Sizes the frame to the root layout's current height before the fragment is attached.
    ViewGroup.LayoutParams layoutParams = webAppFrame.getLayoutParams();
    layoutParams.height = rootLayout.getHeight();
    webAppFrame.setLayoutParams(layoutParams);

    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

    // Both branches build an identical fragment; an existing one is replaced in the frame,
    // otherwise the new one is added.
    if (webAppFragment != null) {
      webAppFragment = new WebAppFragment();
      webAppFragment.listener = this;
      webAppFragment.queryString = deepLinkQuery;

      transaction.replace(R.id.webapp_frame, webAppFragment);
    } else {
      webAppFragment = new WebAppFragment();
      webAppFragment.listener = this;
      webAppFragment.queryString = deepLinkQuery;

      transaction.add(
          R.id.webapp_frame,
          webAppFragment);
    }

    transaction.commit();

    // Launch timeout: report if still launching, or quit if launching stalled while paused.
    AppUtils.runDelayed(
        new Runnable() {
          @Override
          public void run() {
            if (launching && !paused) {
              webAppFragment.controller.onConsoleLog("Android native webapp launch timer expired!");
              ConsoleLog.reportError("MainActivity.launchWebApp", "webapp launch timer expired!");
            }
            if (launching && paused) {
              finishAffinity();
            }
          }
        },
        15000);
  }

  @Override
  public void onContentUpdated() {
    // Restores the loading layout after 2000 ms. Separately, after 500 ms, it clears launching and
    // makes the WebView visible.
    AppUtils.runOnUiDelayed(
        this,
        new Runnable() {
          @Override
          public void run() {
            loadingConstraints.applyTo(mainLayout);
          }
        },
        2000);

    AppUtils.runOnUiDelayed(
        this,
        new Runnable() {
          @Override
          public void run() {
            launching = false;

            webAppFragment.webView.setVisibility(View.VISIBLE);
          }
        },
        500
    );
  }

  @Override
  public void onKeyboardHeightChanged(
      int newKeyboardHeight,
      int orientation
  ) {
    // Compares with the last height, so only a change is forwarded. For example, 0 to 800 px
    // reports a show and 800 to 0 reports a hide.
    if (newKeyboardHeight == keyboardHeight) {
      return;
    } else if (newKeyboardHeight > keyboardHeight) {
      if (webAppFragment != null) {
        // The controller receives the height in dp, converted with AppUtils.pxToDp.
        float keyboardHeightDP =
            AppUtils.pxToDp(newKeyboardHeight, getWindow().getContext());

        if (webAppFragment.controller != null) {
          webAppFragment.controller.onKeyboardWillShow(keyboardHeightDP);
        }
      }

      ConsoleLog.log("MainActivity.onKeyboardHeightChanged", "keyboard shown");
    } else {
      if (webAppFragment != null && !launching) {
        webAppFragment.controller.onKeyboardWillHide();
      }

      ConsoleLog.log("MainActivity.onKeyboardHeightChanged", "keyboard hidden");
    }

    // Stored even when no fragment exists yet, so the next call compares against the latest
    // height.
    keyboardHeight = newKeyboardHeight;
  }

  public void setDeepLinkQuery(String query) {
    deepLinkQuery = query;
  }

  void showUpdateRequiredDialog() {
    if (updateDialogShown) {
      return;
    }

    updateDialogShown = true;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder
        .setTitle("Update Required")
        .setMessage(
            "We've made some changes that require you to update Full Code. Please tap below to update via the Google Play Store. We're sorry for the inconvenience.")
        .setPositiveButton(
            "Update",
            null
        );

    updateDialog = builder.create();

    // The click handler is set on the button after the dialog is shown, replacing the default
    // handler that would dismiss the dialog. The dialog therefore stays up, and each tap opens the
    // store page through ACTION_VIEW.
    updateDialog.setOnShowListener(
        new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {

            Button b = updateDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=com.calderex.minerva"));
                startActivity(intent);
              }
            });
          }
        });

    updateDialog.show();
  }

  @Override
  public void onUpdateStarted(final UpdateSession updater) {
    runOnUiThread(
        new Runnable() {
          @Override
          public void run() {


            ConsoleLog.log("MainActivity.updateBegin", "");

            // Dynamic-manifest updates are reported to the web app controller, while full updates
            // switch the native UI from spinner to progress bar.
            if (updater.fromDynamicManifest) {
              webAppFragment.controller.onDynamicUpdateBegin();
            } else {
              spinner.setVisibility(View.INVISIBLE);
              updateProgress.setVisibility(View.VISIBLE);
              updateProgress.setProgress(0);
              loadingText.setText("Updating");
            }
          }
        });
  }

  @Override
  public void onBeforeCopy() {
    runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            loadingText.setText("Installing");
          }
        });
  }

  @Override
  public void onUpdateProgress(final UpdateSession updater, final int copied, final int total) {
    runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            if (updater.fromDynamicManifest) {
              webAppFragment.controller.onDynamicUpdateProgress(copied, total);
            } else {
              // For example, 3 of 12 files copied gives 0.25 × 100, or 25. With copied 0 and total
              // 0, the float division gives NaN, which Math.round turns into 0.
              int percent = Math.round(((float) copied / (float) total) * 100);
              updateProgress.setProgress(percent);
            }
          }
        });
  }

  @Override
  public void onAfterCopy() {
    runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            loadingText.setText("Loading");
          }
        });
  }

  @Override
  public void onUpdateFinished(final UpdateSession updater) {
    final MainActivity activity = this;

    runOnUiThread(
        new Runnable() {
          @Override
          public void run() {

            ConsoleLog.log("MainActivity.updateComplete", "");

            // Only a full update goes on to launch the web app; a dynamic one just tells the
            // controller it has finished.
            if (updater.fromDynamicManifest) {
              webAppFragment.controller.onDynamicUpdateComplete();
            } else {
              updateProgress.setProgress(100);
              activity.runWebApp();
            }
          }
        });
  }
}
