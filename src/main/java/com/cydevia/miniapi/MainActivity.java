/*
 * Bridges method-channel calls from the Flutter side to Android services: screen security,
 * biometric or device-credential prompts, text encryption, file pick and export through the system
 * document UI, sharing, keystore wiping and opening web links. handleMethodCall answers most calls
 * at once, but the pick, export and authenticate calls store their MethodResult in fields on the
 * activity. For pick and export, onActivityResult later takes that stored result, clears the field
 * and replies once. onDestroy cancels any running prompt and drops pending state, so a result that
 * arrives later finds no callback and is ignored.
 */
package com.cydevia.miniapi;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.OpenableColumns;

import com.baidu.mobstat.StatService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import unnamed.FlutterActivity;
import unnamed.MethodCall;
import unnamed.MethodResult;

public final class MainActivity extends FlutterActivity {
    private static final String APP_VERSION_NAME = "1.1.4";
    // The method channel the Dart side calls; its handler is handleMethodCall.
    public static final String CHANNEL = "com.cydevia.miniapi/native";

    /**
     * Request codes let onActivityResult tell a text pick, a binary pick and an export apart,
     * since all three arrive through the same callback.
     */
    private static final int CODE_PICK_FILE = 1001;
    private static final int CODE_PICK_BINARY = 1002;
    private static final int CODE_EXPORT_FILE = 1003;
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes, the most readStreamBytes will accept.
     */
    private static final int MAX_PICK_BYTES = 32 * 1024 * 1024;

    /**
     * Passed as the executor for the prompt's callbacks and for the fallback negative button.
     */
    public final DirectExecutor authExecutor = new DirectExecutor(0);
    /**
     * Holds the authenticate call's result; handleMethodCall stores it and does not reply to it
     * itself.
     */
    public MethodResult pendingAuthCallback;
    /**
     * Replaced on each authenticate call; cancelAuthenticate and onDestroy cancel whichever signal
     * is current.
     */
    public CancellationSignal cancelSignal;
    public MethodResult pendingPickCallback;
    public MethodResult pendingExportCallback;
    /**
     * Bytes waiting to be written once the user picks an export target; kept apart from the
     * Intent, which carries only the title.
     */
    public byte[] pendingExportBytes;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMethodCallHandler(CHANNEL, (call, result) -> handleMethodCall(this, call, result));
        // Statistics setup is wrapped in a Throwable catch so that a failure there cannot stop the
        // activity from being created.
        try {
            StatService.setAppVersionName(getApplicationContext(), APP_VERSION_NAME);
            StatService.autoTrace(getApplicationContext(), true, false);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (cancelSignal != null) cancelSignal.cancel();
        setAuthenticating(false);
        pendingExportBytes = null;
        pendingPickCallback = null;
        pendingExportCallback = null;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_EXPORT_FILE) {
            MethodResult callback = pendingExportCallback;
            if (callback == null) return;
            // The callback is cleared before writing, so a second result with this code finds null
            // and returns without replying twice.
            pendingExportCallback = null;
            byte[] bytes = pendingExportBytes;
            pendingExportBytes = null;
            Uri uri = data == null ? null : data.getData();
            // A cancelled chooser, a missing URI or missing bytes all answer false rather than an
            // error.
            if (resultCode != Activity.RESULT_OK || uri == null || bytes == null) {
                callback.success(Boolean.FALSE);
                return;
            }
            try {
                try (OutputStream output = getContentResolver().openOutputStream(uri)) {
                    if (output != null) {
                        output.write(bytes);
                    }
                }
                callback.success(Boolean.TRUE);
            } catch (Throwable ignored) {
                callback.success(Boolean.FALSE);
            }
            return;
        } else if (requestCode != CODE_PICK_FILE && requestCode != CODE_PICK_BINARY) return;
        MethodResult callback = pendingPickCallback;
        if (callback == null) return;
        pendingPickCallback = null;
        Uri uri = data == null ? null : data.getData();
        // A cancelled pick answers null, which is also the reply for any read failure except the
        // size limit.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            callback.success(null);
            return;
        }
        try {
            // A binary pick replies with a map holding the display name and the raw bytes; a text
            // pick replies with the bytes decoded as UTF-8.
            if (requestCode == CODE_PICK_BINARY) {
                byte[] bytes = readStreamBytes(getContentResolver().openInputStream(uri));
                callback.success(Maps.of(
                        new Pair<>("name", getDisplayName(uri)),
                        new Pair<>("bytes", bytes)
                ));
                return;
            }
            byte[] bytes = readStreamBytes(getContentResolver().openInputStream(uri));
            callback.success(new String(bytes, StandardCharsets.UTF_8));
        } catch (TooLargeException ignored) {
            // Only the size limit becomes a channel error, so the caller can tell it apart from an
            // ordinary failure, which replies null.
            callback.error("too_large", "文件超过 32 MB", null);
        } catch (Exception ignored) {
            callback.success(null);
        }
    }

    // Reads the whole stream and closes it; fails once more than 32 MB have been read.
    public static byte[] readStreamBytes(InputStream input) throws IOException, TooLargeException {
        // A null stream yields an empty array rather than an error.
        if (input == null) return new byte[0];
        try (InputStream in = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65536];
            int total = 0;
            int read;
            while ((read = in.read(buffer)) >= 0) {
                total += read;
                // The check runs before the chunk is kept, and it uses >, so a file of exactly
                // 33,554,432 bytes (512 full 65,536-byte reads) passes, while one more byte
                // throws.
                if (total > MAX_PICK_BYTES) {
                    throw new TooLargeException();
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Looks up the DISPLAY_NAME column of the first row, and falls back to "upload.bin" when there
     * is no cursor, no row, no such column or a null value.
     */
    public final String getDisplayName(Uri uri) throws IOException {
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String name = cursor.getString(index);
                    if (name != null) return name;
                }
            }
        }
        return "upload.bin";
    }

    // Dispatches a method-channel call to the matching native action.
    public static final void handleMethodCall(MainActivity self, MethodCall call, MethodResult result) {
        switch (call.method) {
            case "setSecure": {
                Boolean secureValue = call.argument("secure");
                // A missing or false "secure" argument turns security off.
                boolean shouldSecure = secureValue != null && secureValue;
                self.runOnUiThread(new ScreenSecurityTask(shouldSecure, self));
                result.success(true);
                return;
            }
            case "cancelAuthenticate": {
                if (self.cancelSignal != null) {
                    self.cancelSignal.cancel();
                }
                self.setAuthenticating(false);
                result.success(true);
                return;
            }
            case "canBiometric": {
                boolean available = false;
                // Below Android P this branch answers false without querying anything.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        KeyguardManager keyguardManager = (KeyguardManager) self.getSystemService(Context.KEYGUARD_SERVICE);
                        // From R on, availability means canAuthenticate returned
                        // BIOMETRIC_SUCCESS; on P and Q a secure keyguard counts as enough, and
                        // otherwise enrolled fingerprints on detected hardware are needed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            BiometricManager biometricManager = self.getSystemService(BiometricManager.class);
                            available = biometricManager != null
                                    && BiometricApi30.canAuthenticate(biometricManager) == BiometricManager.BIOMETRIC_SUCCESS;
                        } else {
                            if (!keyguardManager.isKeyguardSecure()) {
                                try {
                                    FingerprintManager fm = self.getSystemService(FingerprintManager.class);
                                    available = fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
                                } catch (Throwable ignored) {
                                    available = false;
                                }
                            } else {
                                available = true;
                            }
                        }
                    } catch (Throwable ignored) {
                        available = false;
                    }
                }
                result.success(available);
                return;
            }
            case "authenticate": {
                self.pendingAuthCallback = result;

                // A new signal replaces the previous one without cancelling it, so
                // cancelAuthenticate affects only the latest prompt.
                self.cancelSignal = new CancellationSignal();

                try {
                    BiometricPromptFactory.prepare();
                    BiometricPrompt.Builder builder = BiometricPromptFactory.createBuilder(self)
                            .setTitle("身份验证")
                            .setSubtitle("使用指纹、人脸或设备密码解锁");
                    // BiometricPrompt.build() refuses a builder that has neither device credential
                    // allowed nor a negative button, so each branch supplies one or the other.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        BiometricApi30.allowDeviceCredential(builder);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            // On Q the setter is called by reflection; if that fails, the
                            // app-password button is added instead, with flag 0 where P uses flag
                            // 1.
                            BiometricPrompt.Builder.class.getMethod("setAllowDeviceCredential", boolean.class)
                                    .invoke(builder, true);
                        } catch (Throwable ignored) {
                            builder.setNegativeButton("改用应用密码", self.authExecutor, new FallbackClickListener(self, 0));
                        }
                    } else {
                        builder.setNegativeButton("改用应用密码", self.authExecutor, new FallbackClickListener(self, 1));
                    }

                    BiometricPrompt prompt = builder.build();
                    prompt.authenticate(
                            self.cancelSignal,
                            self.authExecutor,
                            new AuthenticationCallback(self));
                } catch (Throwable ignored) {
                    AuthenticationCallback.answer(self, false);
                }
                return;
            }
            case "secureEncrypt": {
                String text = call.argument("text");
                // A null argument is treated as an empty string, so Crypto always receives
                // non-null input.
                String safeText = text == null ? "" : text;
                try {
                    result.success(Crypto.encrypt(safeText));
                } catch (Exception e) {
                    // Crypto failures reach the caller as an encrypt_failed error carrying the
                    // exception message.
                    result.error("encrypt_failed", e.getMessage(), null);
                }
                return;
            }
            case "secureDecrypt": {
                String data = call.argument("data");
                // As with encryption, a missing argument is decrypted as an empty string.
                String safeData = data == null ? "" : data;
                try {
                    result.success(Crypto.decrypt(safeData));
                } catch (Exception e) {
                    // Decryption failures come back as decrypt_failed with the exception message.
                    result.error("decrypt_failed", e.getMessage(), null);
                }
                return;
            }
            case "appDir":
                result.success(self.getFilesDir().getAbsolutePath());
                return;
            case "pickFile":
                // Both pick variants share pendingPickCallback; only the request code records
                // whether text or bytes are wanted.
                self.pendingPickCallback = result;
                {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    self.startActivityForResult(intent, CODE_PICK_FILE);
                }
                return;
            case "pickBinary":
                self.pendingPickCallback = result;
                {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    self.startActivityForResult(intent, CODE_PICK_BINARY);
                }
                return;
            case "exportFile":
                {
                    String name = call.argument("name");
                    // A missing name falls back to miniapi-export.json and missing bytes to an
                    // empty array, and the MIME type is application/json in both cases.
                    String safeName = name == null ? "miniapi-export.json" : name;
                    byte[] exportBytes = call.argument("bytes");
                    // The result and bytes are stored before launching, because the reply is sent
                    // from onActivityResult.
                    self.pendingExportCallback = result;
                    self.pendingExportBytes = exportBytes == null ? new byte[0] : exportBytes;
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/json");
                    intent.putExtra(Intent.EXTRA_TITLE, safeName);
                    try {
                        self.startActivityForResult(intent, CODE_EXPORT_FILE);
                    } catch (Throwable ignored) {
                        // If the document UI cannot be launched, the pending state is cleared here
                        // and the caller gets false at once.
                        self.pendingExportCallback = null;
                        self.pendingExportBytes = null;
                        result.success(Boolean.FALSE);
                    }
                }
                return;
            case "shareText":
                {
                    String text = call.argument("text");
                    String safeText = text == null ? "" : text;
                    String name = call.argument("name");
                    String safeName = name == null ? "miniapi-backup.json" : name;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, safeText);
                    intent.putExtra(Intent.EXTRA_TITLE, safeName);
                    self.startActivity(Intent.createChooser(intent, "导出配置"));
                }
                // Replies true as soon as the chooser starts; whether the user actually shares
                // anything is not reported.
                result.success(true);
                return;
            case "secureWipe": {
                try {
                    // Removes the miniapi.token.v1 entry from the Android keystore if it is
                    // present; errors are swallowed and the reply is always true.
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    if (keyStore.containsAlias("miniapi.token.v1")) {
                        keyStore.deleteEntry("miniapi.token.v1");
                    }
                } catch (Exception ignored) {
                }
                result.success(true);
                return;
            }
            case "openUrl": {
                String url = call.argument("url");
                Uri uri = Uri.parse(url == null ? "" : url);
                // Only http and https schemes pass, compared with Crypto.safeEquals; any other
                // scheme answers false without launching anything.
                if (!Crypto.safeEquals(uri.getScheme(), "https") && !Crypto.safeEquals(uri.getScheme(), "http")) {
                    result.success(false);
                    return;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // BROWSABLE limits the targets to activities that accept links from a browser.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    self.startActivity(intent);
                    result.success(true);
                } catch (Throwable ignored) {
                    result.success(false);
                }
                return;
            }
            default:
                // Unknown method names answer notImplemented.
                result.notImplemented();
        }
    }

    /**
     * Posts a ScreenSecurityTask on the UI thread using the (activity, flag) constructor, whereas
     * setSecure uses (flag, activity).
     */
    public final void setAuthenticating(boolean authenticating) {
        runOnUiThread(new ScreenSecurityTask(this, authenticating));
    }
}
