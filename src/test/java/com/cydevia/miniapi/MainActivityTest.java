package com.cydevia.miniapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.view.WindowManager;

import com.baidu.mobstat.StatService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import unnamed.AndroidKeyStoreProvider;
import unnamed.MethodCall;
import unnamed.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    // The Dart side's view of one call: how it was answered, and with what.
    static final class Reply implements MethodResult {
        String kind;
        Object value;

        @Override
        public void success(Object result) { kind = "success"; value = result; }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) { kind = "error"; value = errorCode; }

        @Override
        public void notImplemented() { kind = "notImplemented"; }
    }

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        activity.invokeMethod(MainActivity.CHANNEL, new MethodCall(method, arguments), reply);
        return reply;
    }

    // Answers the document UI that the last call started with that file, or cancels it on null.
    private void answerDocument(File file) {
        DartSideExample.answerDocumentUi(activity, shadowOf(activity).getNextStartedActivityForResult().intent,
                file == null ? null : file.getPath());
    }

    private static void assertReply(Reply reply, String kind, Object value) {
        assertEquals(kind, reply.kind);
        assertEquals(value, reply.value);
    }

    @Test
    public void startSetsUpStatisticsAndAnswersOnTheChannel() {
        assertEquals("1.1.4", StatService.appVersionName);
        assertArrayEquals(new boolean[] {true, false}, StatService.autoTrace);
        assertReply(call("appDir"), "success", activity.getFilesDir().getAbsolutePath());
        assertEquals("notImplemented", call("noSuchMethod").kind);
    }

    @Test
    public void setSecureSetsAndClearsFlagSecure() {
        assertReply(call("setSecure", "secure", true), "success", true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        call("setSecure", "secure", false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void canBiometricFollowsTheDevice() {
        assertReply(call("canBiometric"), "success", true);
        ShadowBiometricManager device = Shadow.extract(activity.getSystemService(BiometricManager.class));
        device.setCanAuthenticate(false);
        assertReply(call("canBiometric"), "success", false);
    }

    @Test
    public void authenticateAnswersThePromptOnce() {
        Reply success = call("authenticate");
        assertNull(success.kind);
        ShadowBiometricPrompt.failCurrentSessionOnce();
        assertNull(success.kind);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertReply(success, "success", true);

        Reply failure = call("authenticate");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "lockout");
        assertReply(failure, "success", false);
    }

    @Test
    public void cancelAuthenticateAnswersThePendingCallFalse() {
        Reply pending = call("authenticate");
        assertReply(call("cancelAuthenticate"), "success", true);
        assertReply(pending, "success", false);
        assertNull(activity.pendingAuthCallback);
    }

    @Implements(BiometricPrompt.class)
    public static class PromptThatCannotStart {
        @Implementation
        protected void authenticate(CancellationSignal signal, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
            throw new IllegalStateException();
        }
    }

    @Test
    @Config(shadows = PromptThatCannotStart.class)
    public void authenticateAnswersFalseWhenThePromptCannotStart() {
        assertReply(call("authenticate"), "success", false);
    }

    @Test
    public void secureEncryptThenDecryptGivesEachTextBack() {
        String first = (String) call("secureEncrypt", "text", "令牌 one").value;
        String second = (String) call("secureEncrypt", "text", "two").value;
        assertReply(call("secureDecrypt", "data", first), "success", "令牌 one");
        assertReply(call("secureDecrypt", "data", second), "success", "two");
    }

    @Test
    public void secureDecryptRefusesWhatEncryptDidNotMake() {
        String sealed = (String) call("secureEncrypt", "text", "secret").value;
        assertReply(call("secureDecrypt", "data", "not ciphertext"), "error", "decrypt_failed");
        assertReply(call("secureDecrypt", "data", sealed.substring(0, sealed.length() - 4) + "AAAA"),
                "error", "decrypt_failed");
    }

    @Test
    public void secureWipeMakesEarlierCiphertextUnreadable() {
        String sealed = (String) call("secureEncrypt", "text", "secret").value;
        assertReply(call("secureWipe"), "success", true);
        assertReply(call("secureDecrypt", "data", sealed), "error", "decrypt_failed");
    }

    @Test
    public void openUrlOpensOnlyWebLinks() {
        assertReply(call("openUrl", "url", "https://example.org/a"), "success", true);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/a", opened.getDataString());
        assertReply(call("openUrl", "url", "file:///etc/passwd"), "success", false);
        assertReply(call("openUrl"), "success", false);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pickFileAnswersTheTextOfThePickedFileOrNullWhenCancelled() throws Exception {
        File file = folder.newFile("note.txt");
        Files.write(file.toPath(), "你好, miniapi".getBytes(StandardCharsets.UTF_8));
        Reply reply = call("pickFile");
        answerDocument(file);
        assertReply(reply, "success", "你好, miniapi");
        Reply cancelled = call("pickFile");
        answerDocument(null);
        assertReply(cancelled, "success", null);
    }

    @Test
    public void pickBinaryAnswersNameAndBytes() throws Exception {
        File file = folder.newFile("data.bin");
        Files.write(file.toPath(), new byte[] {0, 1, 2, (byte) 255});
        Reply reply = call("pickBinary");
        answerDocument(file);
        Map<?, ?> picked = (Map<?, ?>) reply.value;
        assertEquals("data.bin", picked.get("name"));
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 255}, (byte[]) picked.get("bytes"));
    }

    @Test
    public void pickOverThirtyTwoMegabytesAnswersTooLarge() throws Exception {
        File file = folder.newFile("huge.bin");
        Files.write(file.toPath(), new byte[32 * 1024 * 1024 + 1]);
        Reply reply = call("pickBinary");
        answerDocument(file);
        assertReply(reply, "error", "too_large");
        assertEquals(32 * 1024 * 1024, MainActivity.readStreamBytes(new ByteArrayInputStream(new byte[32 * 1024 * 1024])).length);
    }

    @Test
    public void exportFileWritesTheBytesToTheChosenFile() throws Exception {
        File file = folder.newFile("export.json");
        Reply reply = call("exportFile", "name", "backup.json", "bytes", "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        answerDocument(file);
        assertReply(reply, "success", true);
        assertEquals("{\"a\":1}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        Reply cancelled = call("exportFile", "bytes", new byte[] {1});
        answerDocument(null);
        assertReply(cancelled, "success", false);
    }

    @Test
    public void shareTextStartsAChooserAroundTheText() {
        assertReply(call("shareText", "text", "{}", "name", "b.json"), "success", true);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("{}", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("b.json", send.getStringExtra(Intent.EXTRA_TITLE));
    }
}
