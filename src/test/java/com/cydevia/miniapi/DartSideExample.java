/*
 * The start: mvn -q test -Dtest=DartSideExample -Dcalls=FILE (see the README). It builds MainActivity
 * under Robolectric and plays the Dart side from FILE, and the host's part: keystore, biometric unlock
 * and prompt, document UI.
 */
package com.cydevia.miniapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.WindowManager;

import com.baidu.mobstat.StatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AndroidKeyStoreProvider;
import unnamed.MethodCall;
import unnamed.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class DartSideExample {
    private String reply;
    private Object previous;

    @Test
    public void play() throws Exception {
        AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("statistics: appVersionName=" + StatService.appVersionName
                + " autoTrace=" + Arrays.toString(StatService.autoTrace));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            play(activity, line.trim().split("\\s+"));
        }
    }

    private void play(MainActivity activity, String[] words) {
        Map<String, Object> arguments = new HashMap<>();
        Map<String, String> host = new HashMap<>();
        for (String word : Arrays.copyOfRange(words, 1, words.length)) {
            String key = word.substring(0, word.indexOf('='));
            String value = word.substring(word.indexOf('=') + 1);
            if (key.equals("file") || key.equals("prompt") || key.equals("biometric")) {
                host.put(key, value);
            } else {
                arguments.put(key, value.equals("@prev") ? previous
                        : value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value)
                        : key.equals("bytes") ? value.getBytes(StandardCharsets.UTF_8) : value);
            }
        }
        if (host.containsKey("biometric")) {
            ShadowBiometricManager device = Shadow.extract(activity.getSystemService(BiometricManager.class));
            device.setCanAuthenticate(host.get("biometric").equals("yes"));
        }
        reply = "no reply";
        activity.invokeMethod(MainActivity.CHANNEL, new MethodCall(words[0], arguments), new MethodResult() {
            @Override
            public void success(Object result) { reply = "success: " + show(result); previous = result; }

            @Override
            public void error(String code, String message, Object details) { reply = "error: " + code + " " + message; }

            @Override
            public void notImplemented() { reply = "notImplemented"; }
        });
        StringBuilder saw = new StringBuilder();
        answerPrompt(host.get("prompt"));
        for (ShadowActivity.IntentForResult started;
                (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            saw.append("; started ").append(show(started.intent));
            if (started.requestCode >= 0) answerDocumentUi(activity, started.intent, host.get("file"));
        }
        boolean secure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        System.out.println(words[0] + " -> " + reply + "  [FLAG_SECURE " + (secure ? "on" : "off") + saw + "]");
    }

    // The user at the biometric prompt: success, or an error (here, cancelling it). From Android R on
    // the prompt offers the device credential instead of a fallback button, so "fallback" finds none.
    private static void answerPrompt(String prompt) {
        if ("success".equals(prompt)) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        if ("error".equals(prompt)) {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "");
        }
    }

    // The document UI: it answers with the given file (and its name), or the user cancels.
    static void answerDocumentUi(MainActivity activity, Intent request, String file) {
        if (file == null) {
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        Uri uri = Uri.fromFile(new File(file).getAbsoluteFile());
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][] {{new File(file).getName()}});
        shadowOf(activity.getContentResolver()).setCursor(uri, cursor);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static String show(Object value) {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            return "\"" + new String(bytes, StandardCharsets.UTF_8) + "\" (" + bytes.length + " bytes)";
        }
        if (value instanceof Map) {
            Map<Object, String> shown = new java.util.LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> shown.put(key, show(item)));
            return shown.toString();
        }
        if (value instanceof Intent) {
            Intent intent = (Intent) value;
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            return intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData())
                    + (intent.hasExtra(Intent.EXTRA_TITLE) ? " title=" + intent.getStringExtra(Intent.EXTRA_TITLE) : "")
                    + (intent.hasExtra(Intent.EXTRA_TEXT) ? " text=" + intent.getStringExtra(Intent.EXTRA_TEXT) : "")
                    + (inner == null ? "" : " around " + show(inner));
        }
        return String.valueOf(value);
    }
}
