/*
 * Tests the login screen (Mainlogin) against the user table through the gateway. A right password
 * opens the main screen and saves the login in the SMSLogin settings, while a wrong or empty one
 * stays on the screen with a toast. A saved login skips the screen, and the tests also cover
 * clear, exit, back and the admin code with a header tap. Before each test the gateway settings
 * are saved and user logintest is added, with a quote in its password; the user is deleted
 * afterwards.
 */
package com.jalrenex.smsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The exact text the screen toasts for a failed login, compared with its surrounding spaces.
     */
    private static final String WRONG = "  รหัสผู้ใช้งาน หรือ รหัสผ่านไม่ถูกต้อง  ";

    @Before
    public void addUser() throws Exception {
        Gateway.pointAppAtIt();
        // The quote in the password checks that such a character still matches when the user logs
        // in.
        Gateway.sql("insert into tblusername(username, passwords, usrfullname) values (?, ?, ?)",
                "logintest", "pass'1", "Somchai Test");
    }

    @After
    public void removeUser() throws Exception {
        Gateway.sql("delete from tblusername where username = ?", "logintest");
    }

    private static Mainlogin open() {
        return Robolectric.buildActivity(Mainlogin.class).setup().get();
    }

    private static Mainlogin logIn(String user, String password) {
        Mainlogin login = open();
        login.UserName.setText(user);
        login.PassWord.setText(password);
        // cmd_save acts as the login button.
        login.cmd_save.performClick();
        return login;
    }

    @Test
    public void rightPasswordOpensMainScreenAndKeepsTheLogin() {
        Mainlogin login = logIn("logintest", "pass'1");

        // A right login starts MainActivity, finishes the login screen and writes all four
        // SMSLogin entries, with loginstatus set to Y.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("logintest", Gateway.prefs("SMSLogin").getString("username", ""));
        assertEquals("pass'1", Gateway.prefs("SMSLogin").getString("passwords", ""));
        assertEquals("Somchai Test", Gateway.prefs("SMSLogin").getString("fullname", ""));
        assertEquals("Y", Gateway.prefs("SMSLogin").getString("loginstatus", ""));
    }

    @Test
    public void wrongPasswordOrEmptyFieldsStayOnLoginScreen() {
        // A wrong password and empty fields must give the same toast; reading loginstatus with a
        // default of N accepts either N or an absent entry.
        for (String[] tried : new String[][] {{"logintest", "pass"}, {"", ""}}) {
            Mainlogin login = logIn(tried[0], tried[1]);
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(login.isFinishing());
            assertEquals(WRONG, ShadowToast.getTextOfLatestToast());
            assertEquals("N", Gateway.prefs("SMSLogin").getString("loginstatus", "N"));
        }
    }

    @Test
    public void clearEmptiesBothFieldsExitClosesBackOnlyWarns() {
        Mainlogin login = open();
        login.UserName.setText("someone");
        login.PassWord.setText("secret");
        login.cmd_clear.performClick();
        assertEquals("", login.UserName.getText().toString());
        assertEquals("", login.PassWord.getText().toString());

        login.onBackPressed();
        assertFalse(login.isFinishing());
        assertEquals(" คุณไม่สามารถออกจากระบบ จากปุ่มนี้ ", ShadowToast.getTextOfLatestToast());

        login.cmd_exit.performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void launchWhileLoggedInGoesStraightToMainScreen() {
        // Only loginstatus is set here, so the forward depends on that flag alone and not on a
        // stored name or password.
        Gateway.prefs("SMSLogin").edit().putString("loginstatus", "Y").commit();
        Mainlogin login = open();
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void adminCodeAndHeaderTapOpenConfigScreen() {
        Mainlogin login = open();
        login.PassWord.setText("pass'1");
        // A header tap with an ordinary password starts nothing; only the admin code in the
        // password field opens the config screen.
        login.layout_Top.performClick();
        assertNull(shadowOf(login).getNextStartedActivity());

        login.PassWord.setText("YOUR_ADMIN_CODE");
        login.layout_Top.performClick();
        assertEquals(Mainconfig.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
