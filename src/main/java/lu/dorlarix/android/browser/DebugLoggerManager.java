/*
 * Shows a hidden diagnostics overlay in a Capacitor activity. handleKeyPress watches volume keys
 * for an eight-press pattern; completing it attaches a full-screen panel over the activity's
 * content view. The panel shows the device log, coloured by level, with buttons to redirect the
 * web view, close the panel and run an update flow. The update button's label holds that flow's
 * state, and the HTTP callbacks in checkForUpdates and installUpdate change it back on the main
 * thread. The context must be an Activity, since several methods cast it.
 */
package lu.dorlarix.android.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import lu.dorlarix.android.browser.updater.BuildInfo;
import lu.dorlarix.android.browser.updater.UpdateAPK;
import lu.dorlarix.android.browser.updater.Version;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class DebugLoggerManager {

    /**
     * Each label is also a state value: handleUpdateButtonClick switches on the button's current
     * text, so rewording a label here changes both.
     */
    private static final String STATE_CHECK_FOR_UPDATES = "Check For Updates";
    private static final String STATE_INSTALL_UPDATE = "Install Update";
    private static final String STATE_UP_TO_DATE = "Up to Date";

    private final Context context;
    private final Bridge bridge;
    /**
     * The no-argument constructor binds this handler to the looper of the thread that builds this
     * object, so the timeout reset from handleKeyPress runs there.
     */
    private final Handler sequenceResetHandler = new Handler();
    private final int[] debugSequence = {
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_DOWN
    };

    /**
     * Position of the next expected key in debugSequence; 0 means no partial match.
     */
    private int currentSequenceIndex = 0;
    /**
     * These views stay null until the first completed pattern builds them, and are then reused for
     * every later opening.
     */
    private FrameLayout fullScreenLoggerLayout;
    private TextView logTextView;
    private ScrollView scrollView;
    private Button updateButton;
    private Button exitButton;
    private final Gson gson = new Gson();

    public DebugLoggerManager(Context context, Bridge bridge) {
        this.context = context;
        this.bridge = bridge;
    }

    /**
     * Makes the given container the only child of a vertical container that fills its parent,
     * replacing its layout params; it must not already have a parent, since addView rejects such a
     * view.
     */
    public LinearLayout createLayout(FrameLayout webViewLayout) {
        LinearLayout mainContainer = new LinearLayout(context);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        webViewLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        mainContainer.addView(webViewLayout);
        return mainContainer;
    }

    /**
     * Returns true only when the key matched the expected step. Each matched key but the eighth
     * restarts a 1.5 s timer that resets the index, so a longer pause starts over. A wrong key
     * also resets and is not retried as step one: pressing up three times fails on the third
     * press, which is compared with the expected down.
     */
    public boolean handleKeyPress(int keyCode) {
        if (keyCode == debugSequence[currentSequenceIndex]) {
            currentSequenceIndex++;
            if (currentSequenceIndex == debugSequence.length) {
                toggleFullScreenLogger();
                currentSequenceIndex = 0;
                Toast.makeText(context, "Debug Mode Activated!", Toast.LENGTH_SHORT).show();
            } else {
                sequenceResetHandler.removeCallbacksAndMessages(null);
                sequenceResetHandler.postDelayed(() -> currentSequenceIndex = 0, 1500);
            }
            return true;
        } else {
            currentSequenceIndex = 0;
            return false;
        }
    }

    /**
     * Despite the name it only shows the overlay: the tree is built on the first call, and later
     * calls reattach the same tree if it was removed, so button labels survive between openings.
     * The log is reloaded each time the overlay is attached.
     */
    private void toggleFullScreenLogger() {
        if (fullScreenLoggerLayout == null) {
            fullScreenLoggerLayout = new FrameLayout(context);

            LinearLayout fullScreenContent = new LinearLayout(context);
            fullScreenContent.setOrientation(LinearLayout.VERTICAL);
            fullScreenContent.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
            fullScreenContent.setBackgroundColor(Color.BLACK);

            scrollView = new ScrollView(context);
            // Zero height with weight 1 gives the scroll view all the height that the two buttons
            // below it leave over.
            LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1.0f
            );
            scrollView.setLayoutParams(scrollViewParams);

            logTextView = new TextView(context);
            logTextView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ));
            logTextView.setPadding(16, 16, 16, 16);
            logTextView.setTextSize(14);
            logTextView.setTextColor(Color.WHITE);
            logTextView.setBackgroundColor(Color.BLACK);
            logTextView.setText("Logcat Logs:\n");
            scrollView.addView(logTextView);
            fullScreenContent.addView(scrollView);

            updateButton = new Button(context);
            updateButton.setText(STATE_CHECK_FOR_UPDATES);

            exitButton = new Button(context);
            exitButton.setText("Exit App");
            exitButton.setBackgroundColor(Color.DKGRAY);
            exitButton.setTextColor(Color.WHITE);
            exitButton.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            // Exit button closes debug view and loads `?disabled`
            exitButton.setOnClickListener(v -> {
                bridge.getWebView().evaluateJavascript("window.location.href = 'https://localhost/?disabled';", null);
                closeFullScreenLogger();
            });
            fullScreenContent.addView(exitButton);

            updateButton.setBackgroundColor(Color.DKGRAY);
            updateButton.setTextColor(Color.WHITE);
            updateButton.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            updateButton.setOnClickListener(v -> handleUpdateButtonClick());
            fullScreenContent.addView(updateButton);

            fullScreenLoggerLayout.addView(fullScreenContent);

            // Close button (top-right) at the corner
            Button closeButton = new Button(context);
            closeButton.setText("X");
            closeButton.setBackgroundColor(Color.RED);
            closeButton.setTextColor(Color.WHITE);
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            closeParams.gravity = Gravity.END | Gravity.TOP;
            closeParams.setMargins(16, 16, 16, 16);
            closeButton.setLayoutParams(closeParams);
            closeButton.setOnClickListener(v -> closeFullScreenLogger());
            fullScreenLoggerLayout.addView(closeButton);
        }

        // The content root becomes the overlay's parent; attaching only when getParent is null
        // avoids adding the same view twice.
        FrameLayout rootLayout = ((Activity) context).findViewById(android.R.id.content);
        if (fullScreenLoggerLayout.getParent() == null) {
            rootLayout.addView(fullScreenLoggerLayout);
            loadLogcatLogs();
        }
    }

    private void closeFullScreenLogger() {
        if (fullScreenLoggerLayout != null) {
            FrameLayout rootLayout = ((Activity) context).findViewById(android.R.id.content);
            rootLayout.removeView(fullScreenLoggerLayout);
        }
    }

    /**
     * Runs logcat with -d, which dumps the current buffer and exits, and reads all output
     * synchronously on the calling thread. Each line's span runs from its start to just past its
     * newline: a first line of 40 characters spans 0 to 41, and the next starts at 41.
     */
    private void loadLogcatLogs() {
        try {
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            SpannableStringBuilder log = new SpannableStringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                int color = getColorForLogLevel(line);
                int start = log.length();
                log.append(line).append("\n");
                log.setSpan(new ForegroundColorSpan(color), start, log.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            bufferedReader.close();
            logTextView.setText(log);
            // Posted so the scroll runs after the new text is laid out.
            scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
        } catch (Exception e) {
            logTextView.setText("Error loading logs: " + e.getMessage());
        }
    }

    private int getColorForLogLevel(String logLine) {
        if (logLine.contains(" E ")) return Color.RED;
        if (logLine.contains(" W ")) return Color.YELLOW;
        if (logLine.contains(" I ")) return Color.GREEN;
        if (logLine.contains(" D ")) return Color.BLUE;
        if (logLine.contains(" V ")) return Color.GRAY;
        return Color.WHITE;
    }

    private void handleUpdateButtonClick() {
        switch (updateButton.getText().toString()) {
            case STATE_CHECK_FOR_UPDATES -> checkForUpdates();
            case STATE_INSTALL_UPDATE -> installUpdate();
            case STATE_UP_TO_DATE -> Toast.makeText(context, "Already up to date!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches version.txt, parses it as JSON into Version and compares the numbers: a remote 6
     * against a local 5 sets Install Update, while 5 against 5 sets Up to Date. A failed request,
     * a non-success status or a missing version gives the same toast and leaves the label as it
     * was, so the check can be retried.
     */
    private void checkForUpdates() {
        BuildInfo buildInfo = UpdateAPK.getBuildInfo();
        final Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onMainThread(() -> Toast.makeText(context, "Version check failed...", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Version version = gson.fromJson(response.body().charStream(), Version.class);
                    if (version == null || version.getVersion() == null) {
                        onMainThread(() -> Toast.makeText(context, "Version check failed...", Toast.LENGTH_SHORT).show());
                    } else if (version.getVersion() > buildInfo.getVersion()) {
                        // Without permission to install packages, the system screen for allowing
                        // this app's installs opens; the label still moves to Install Update.
                        if (!context.getPackageManager().canRequestPackageInstalls()) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            intent.setData(android.net.Uri.parse("package:" + context.getPackageName()));
                            context.startActivity(intent);
                        }
                        onMainThread(() -> updateButton.setText(STATE_INSTALL_UPDATE));
                    } else {
                        onMainThread(() -> updateButton.setText(STATE_UP_TO_DATE));
                    }
                } else {
                    onMainThread(() -> Toast.makeText(context, "Version check failed...", Toast.LENGTH_SHORT).show());
                }
                response.close();
            }
        };

        UpdateAPK.getClient().newCall(getRequest("version.txt")).enqueue(callback);
    }

    /**
     * Downloads the build-info file name from the same base URL and buffers the whole body in
     * memory. It writes the body to the cache directory under UpdateAPK's file name, replacing any
     * earlier download, then passes it to the package installer. The label becomes Up to Date as
     * soon as the installer starts, whatever the user then does.
     */
    private void installUpdate() {
        final Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onMainThread(() -> Toast.makeText(context, "Could not download the new version...", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        File file = new File(context.getCacheDir(), UpdateAPK.getFileName());
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(response.body().bytes());
                            fos.flush();
                        }

                        // The authority must match a FileProvider that covers the cache directory;
                        // otherwise getUriForFile throws and the generic catch shows the
                        // installation toast.
                        Uri apkUri = FileProvider.getUriForFile(
                                context,
                                BuildConfig.APPLICATION_ID + ".fileprovider",
                                file
                        );

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Without this grant the installer cannot read the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                        onMainThread(() -> updateButton.setText(STATE_UP_TO_DATE));
                    } catch (IOException e) {
                        onMainThread(() -> Toast.makeText(context, "Failed to save the downloaded APK file", Toast.LENGTH_SHORT).show());
                    } catch (Exception e) {
                        onMainThread(() -> Toast.makeText(context, "Failed to start installation", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    onMainThread(() -> Toast.makeText(context, "Could not download the new version", Toast.LENGTH_SHORT).show());
                }
            }
        };

        BuildInfo buildInfo = UpdateAPK.getBuildInfo();
        UpdateAPK.getClient().newCall(getRequest(buildInfo.getFileName())).enqueue(callback);
    }

    // OkHttp calls back on its own thread: the button and toasts are changed on the main thread.
    private void onMainThread(Runnable action) {
        ((Activity) context).runOnUiThread(action);
    }

    /**
     * No separator is inserted between the base URL and the file name, so the base must end with
     * one.
     */
    private Request getRequest(String filename) {
        BuildInfo buildInfo = UpdateAPK.getBuildInfo();
        return new Request.Builder().url(buildInfo.getDefaultURL() + filename).build();
    }
}
