/*
 * Drives the launcher, login, register and password-reset screens through Robolectric against
 * ServerTestCase's local test server. It checks what each screen shows, saves and opens next.
 * Tests type into fields and click buttons as a user would, then run the main looper until a
 * server reply has been handled. The validation tests need only the screens, while the flow tests
 * register a user first, because each test gets a fresh server.
 */
package com.bririlin.bibicargo.bibi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class AccountTest extends ServerTestCase {

    /**
     * Reads the same private preferences file, "jrdr.setting", that the app saves the login in and
     * that BaseFragment.clearCache empties.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jrdr.setting", Context.MODE_PRIVATE);
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so each started screen is read once.
     * The call fails with a NullPointerException when no screen was started.
     */
    private static String nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Clicks submit before each field is filled in turn (steps: text typed, toast expected): each click
     * shows one toast, the check that fails first.
     */
    private static void assertChecksInOrder(Activity screen, int submit, int[] fields, String[][] steps) {
        for (int i = 0; i < steps.length; i++) {
            // Step 0 clicks with the fields as set up, and step i first types steps[i][0] into
            // field i - 1. For the reset screen, step 0 finds the phone blank and expects the
            // phone toast; step 1 types 91234567 and expects the code toast.
            if (i > 0) {
                type(screen, fields[i - 1], steps[i][0]);
            }
            // Counting toasts before the click catches a click that shows two toasts or none,
            // which the latest-text check alone would miss.
            int toasts = ShadowToast.shownToastCount();
            click(screen, submit);
            assertEquals(steps[i][1], ShadowToast.getTextOfLatestToast());
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void launcherOpensLoginAndFinishes() {
        // The launcher must hand off to login and finish within its own onCreate, which is seen
        // right after setup.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextActivity(launcher));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void loginWithAnEmptyFieldOnlyToasts() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Only the telephone is filled, so the empty-field toast must show and no screen may be
        // started.
        type(login, R.id.et_telephone, "91234567");
        click(login, R.id.button_login);
        assertEquals("手機號碼或密碼不能為空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerCountsTheCodeButtonDownAndCloses() throws Exception {
        UserRegisterActivity register = register("91234567", "secret");
        assertTrue(ShadowToast.showedToast("註冊成功"));
        Button codeButton = register.findViewById(R.id.button_register_code);
        // Right after registering, the code button shows a seconds countdown and cannot be
        // clicked.
        assertTrue(codeButton.getText().toString().matches("\\d+秒"));
        assertFalse(codeButton.isClickable());
        // Running 91 seconds of main-looper time must run the countdown out, so it lasts at most
        // that long. Then the button shows its retry label and can be clicked again.
        ShadowLooper.idleMainLooper(91, TimeUnit.SECONDS);
        assertEquals("重新獲取", codeButton.getText().toString());
        assertTrue(codeButton.isClickable());
    }

    @Test
    public void loginSavesTheLoginAndOpensTheMainScreen() throws Exception {
        register("91234567", "secret");
        LoginActivity login = login("91234567", "secret");
        // The wait dialog is up while the login request is in flight, and idleUntil runs the
        // looper until the reply finishes the screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleUntil(login::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(BottomNavigationActivity.class.getName(), nextActivity(login));
        assertTrue(ShadowToast.showedToast("登錄成功"));
        // The login is saved under userId, nickname, telephone and token. The nickname is the name
        // that the register helper types, and the id 1 comes from this being the fresh server's
        // first account.
        SharedPreferences settings = settings();
        assertEquals("1", settings.getString("userId", ""));
        assertEquals("小明", settings.getString("nickname", ""));
        assertEquals("91234567", settings.getString("telephone", ""));
        assertFalse(settings.getString("token", "").isEmpty());
    }

    @Test
    public void savedLoginSkipsTheLoginScreen() {
        // A saved token and telephone are enough for the login screen to skip itself and go to the
        // main screen, with the saved number placed in its field.
        settings().edit().putString("token", "t").putString("telephone", "91234567").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(BottomNavigationActivity.class.getName(), nextActivity(login));
        assertTrue(login.isFinishing());
        assertEquals("91234567", ((EditText) login.findViewById(R.id.et_telephone)).getText().toString());
    }

    @Test
    public void loginLinksAndBackKey() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_forget_password);
        assertEquals(ForgetPwdActivity.class.getName(), nextActivity(login));
        click(login, R.id.button_to_register);
        assertEquals(UserRegisterActivity.class.getName(), nextActivity(login));
        // The back key on the login screen does not just close it: it starts the launcher with
        // FLAG_ACTIVITY_CLEAR_TOP as the only flag, then finishes.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent launcher = shadowOf(login).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, launcher.getFlags());
        assertTrue(login.isFinishing());
    }

    @Test
    public void resetPasswordThenTheNewOneLogsIn() throws Exception {
        register("91234567", "secret");
        ForgetPwdActivity reset = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        type(reset, R.id.et_telephone, "91234567");
        click(reset, R.id.button_phone_code);
        // The code button turning into a seconds countdown shows the server accepted the request,
        // so by then smsCode can read the code.
        idleUntil(() -> ((Button) reset.findViewById(R.id.button_phone_code)).getText().toString().endsWith("秒"));
        type(reset, R.id.et_phone_code, smsCode("91234567"));
        type(reset, R.id.new_password_one, "newer");
        type(reset, R.id.new_password_two, "newer");
        click(reset, R.id.button_update);
        idleUntil(reset::isFinishing);
        assertTrue(ShadowToast.showedToast("密碼已重設，請重新登錄"));
        LoginActivity login = login("91234567", "newer");
        // Logging in with the new password must reach the main screen, which shows that the reset
        // took effect on the server.
        idleUntil(login::isFinishing);
    }

    @Test
    public void titleBarShowsTheTitleAndItsBackCloses() {
        // Checks BaseActivity's title bar through the reset screen: the text that setTopTitle set,
        // and the back button that setBackButtonVISIBLE shows and wires to finish.
        ForgetPwdActivity reset = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        assertEquals("找回密碼", ((TextView) reset.findViewById(R.id.tv_title)).getText().toString());
        View back = reset.findViewById(R.id.iv_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(reset.isFinishing());
    }

    @Test
    public void resetChecksItsFieldsInOrder() {
        ForgetPwdActivity reset = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        // The reset screen checks the phone, then the code, new password, repeat and match. The
        // last step types "b" into the repeat field against "a", so only the mismatch is left.
        String[][] steps = {{"", "請輸入手機號碼"}, {"91234567", "請輸入驗證碼."}, {"123456", "請輸入新密碼"},
                {"a", "請再次輸入密碼"}, {"b", "輸入兩次密碼不一致"}};
        int[] fields = {R.id.et_telephone, R.id.et_phone_code, R.id.new_password_one, R.id.new_password_two};
        assertChecksInOrder(reset, R.id.button_update, fields, steps);
    }

    @Test
    public void registerChecksItsFieldsInOrder() {
        UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        // With every field empty, the code button checks only the telephone, not the name that
        // submit checks first.
        click(register, R.id.button_register_code);
        assertEquals("請輸入手機號碼", ShadowToast.getTextOfLatestToast());
        String[][] steps = {{"", "請輸入姓名/稱呼"}, {"小明", "請輸入手機號碼"}, {"91234567", "請輸入驗證碼."},
                {"123456", "請輸入密碼"}, {"a", "請再次輸入密碼"}, {"b", "輸入兩次密碼不一致"}};
        int[] fields = {R.id.et_username, R.id.et_telephone, R.id.et_phone_code, R.id.et_new_password_one,
                R.id.et_new_password_two};
        assertChecksInOrder(register, R.id.bt_submit, fields, steps);
    }

    @Test
    public void serverRefusalsKeepTheScreenOpen() throws Exception {
        // Three refusals in one test: a wrong password, a code asked for a number already
        // registered, and a submit with a code never requested for that number. Each one must
        // toast and leave the screen open.
        register("91234567", "secret");
        LoginActivity login = login("91234567", "wrong");
        // The dialog closing marks that the reply has been handled.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.showedToast("手機號碼或密碼錯誤"));
        assertFalse(login.isFinishing());
        // A refused login must save no token.
        assertEquals("", settings().getString("token", ""));

        UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        type(register, R.id.et_telephone, "91234567");
        click(register, R.id.button_register_code);
        idleUntil(() -> ShadowToast.showedToast("該手機號碼已註冊"));
        // The code button keeps its first label, so a refusal starts no countdown.
        assertEquals("獲取驗證碼", ((Button) register.findViewById(R.id.button_register_code)).getText().toString());

        // Earlier toasts are cleared so the wait below sees only what the submit shows.
        ShadowToast.reset();
        type(register, R.id.et_username, "小華");
        type(register, R.id.et_telephone, "97654321");
        // No code was ever requested for 97654321, so this code must be refused.
        type(register, R.id.et_phone_code, "000000");
        type(register, R.id.et_new_password_one, "pw");
        type(register, R.id.et_new_password_two, "pw");
        click(register, R.id.bt_submit);
        idleUntil(() -> ShadowToast.showedToast("驗證碼錯誤"));
        assertFalse(register.isFinishing());
    }

    @Test
    public void noServerListeningToastsNetworkError() throws Exception {
        // Overrides the host that ServerTestCase set and points the app at port 1, where the test
        // expects no listener, so the login request fails.
        System.setProperty("api.host", "http://localhost:1");
        login("91234567", "secret");
        idleUntil(() -> ShadowToast.showedToast("請求失敗，網絡超時"));
    }
}
