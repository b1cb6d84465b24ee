/*
 * Starts, for each test, an HTTP server made by the ApiServer class, which is looked up by name.
 * The app is pointed at it through the api.host property that ApiUtils.getHost reads. System.out
 * is captured during the test, so smsCode can read back the codes the server prints. The helpers
 * drive screens through their fields and buttons, and idleUntil runs the main looper until a
 * condition holds.
 */
package com.bririlin.bibicargo.bibi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs each test against a fresh backend stand-in of stubs/server on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    /**
     * Holds everything printed to System.out during the test, including the server's SMS lines.
     */
    private final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        systemOut = System.out;
        // UTF-8 matches how smsCode decodes the captured bytes.
        System.setOut(new PrintStream(serverOutput, true, "UTF-8"));
        // 0 is passed as the port, and the port actually bound is read back from the server's
        // address.
        server = (HttpServer) Class.forName("ApiServer").getMethod("start", int.class).invoke(null, 0);
        System.setProperty("api.host", "http://localhost:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        // Stops with no delay for open exchanges, then restores the real System.out.
        server.stop(0);
        System.setOut(systemOut);
    }

    /** Runs the main looper, where Volley's replies arrive, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of about 10 ms each, so roughly five seconds, before the assert
        // fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The last code the stand-in "sent" by SMS to the number, or null. */
    String smsCode(String telephone) {
        Matcher matcher = Pattern.compile("SMS to " + telephone + ": (\\d+)")
                .matcher(serverOutput.toString(StandardCharsets.UTF_8));
        String code = null;
        // Keeps the last match, so the code from a later request for the same number wins over an
        // earlier one.
        while (matcher.find()) {
            code = matcher.group(1);
        }
        return code;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Registers through the register screen, with the code the stand-in sent. */
    UserRegisterActivity register(String telephone, String password) throws InterruptedException {
        UserRegisterActivity activity = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        type(activity, R.id.et_username, "小明");
        type(activity, R.id.et_telephone, telephone);
        click(activity, R.id.button_register_code);
        // Waits for the server to print the code before typing it.
        idleUntil(() -> smsCode(telephone) != null);
        type(activity, R.id.et_phone_code, smsCode(telephone));
        type(activity, R.id.et_new_password_one, password);
        type(activity, R.id.et_new_password_two, password);
        click(activity, R.id.bt_submit);
        // The register screen finishes on success, which shows that registration is done.
        idleUntil(activity::isFinishing);
        return activity;
    }

    /** Logs in through the login screen. */
    LoginActivity login(String telephone, String password) throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.et_telephone, telephone);
        type(activity, R.id.et_password, password);
        click(activity, R.id.button_login);
        // Returns without waiting, so callers choose what to wait for: the screen finishing, the
        // dialog closing or a toast.
        return activity;
    }
}
