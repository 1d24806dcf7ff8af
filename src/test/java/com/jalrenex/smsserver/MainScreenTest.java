/*
 * Tests the main screen (MainActivity), which lists due rows of tblsmsmessagedaily through the
 * gateway. It sends the ticked rows as SMS, marks them sent with the user's name, and can also
 * send on a timer. Each test starts logged in as mainuser with gateway settings saved and an isms
 * binder registered, then adds its rows through message(). After each test any auto-send task is
 * stopped and those rows are deleted by key. idle() runs queued main-looper work, confirm()
 * accepts the latest dialog, and the auto-send tests shorten gperiod and poll the database through
 * tickUntil().
 */
package com.jalrenex.smsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Keys of the rows this test added, so the after step deletes only those rows.
     */
    private final List<Integer> keys = new ArrayList<>();
    private MainActivity main;

    @Before
    public void logIn() {
        Gateway.pointAppAtIt();
        // A saved user name with loginstatus Y lets the screen act as mainuser, whose name ends up
        // in the status of each row it sends.
        Gateway.prefs("SMSLogin").edit()
                .putString("username", "mainuser").putString("loginstatus", "Y").commit();
        // The phone's SMS service, which SmsManager asks for the subscription to split messages for
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? new Binder() : method.getReturnType() == int.class ? 1
                                : method.getReturnType() == boolean.class ? false : null));
    }

    @After
    public void removeMessages() throws Exception {
        // main stays null when a test never opened the screen. Stopping the task before deleting
        // keeps the timer from sending or marking rows that are being removed.
        if (main != null) {
            main.stopTask();
        }
        for (int key : keys) {
            Gateway.sql("delete from tblsmsmessagedaily where keyno = ?", key);
        }
    }

    /** Adds a message due at the given date and time; answers its key. */
    private int message(String mobileno, String date, String time) throws Exception {
        // The insert returns the generated keyno, which Gateway.sql gives back as text to be
        // parsed; statusok is left to the table, and the tests expect a new row to read N.
        int key = Integer.parseInt(Gateway.sql("insert into tblsmsmessagedaily"
                + "(mobileno, contractno, arname, message, willsenddate, willsendtime)"
                + " values (?, ?, ?, ?, ?, ?) returning keyno",
                mobileno, "C-" + mobileno, "Name " + mobileno, "Text to " + mobileno, date, time));
        keys.add(key);
        return key;
    }

    private static String status(int key) throws Exception {
        // Joins statusok and senduser, so an unsent row reads N and a row sent by mainuser reads
        // Ymainuser.
        return Gateway.sql("select statusok || senduser from tblsmsmessagedaily where keyno = ?", key);
    }

    /** Lets the auto-send timer tick, idling the main looper as the host would, until done or 5 s pass. */
    private static void tickUntil(Callable<Boolean> done) throws Exception {
        // Runs at most 50 rounds of 100 ms, about 5 s. Each round sleeps in real time so the timer
        // can fire, then idles the main looper. It returns without failing when time runs out, so
        // the caller asserts afterwards.
        for (int i = 0; i < 50 && !done.call(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    /** Ticks until the message is sent or 5 s pass; answers its status. */
    private static String sentAfterTicks(int key) throws Exception {
        // Waits while the status is N; when nothing is sent within 5 s, the N returned is what the
        // tests that expect no send assert.
        tickUntil(() -> !status(key).equals("N"));
        return status(key);
    }

    private void open() {
        // Idling after setup runs work queued on the main looper during start, so the list is
        // filled before any assertion.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String shown(int row, int id) {
        // getChildAt counts only rows currently laid out, so the row index is relative to the
        // first visible row.
        return ((TextView) main.listView.getChildAt(row).findViewById(id)).getText().toString();
    }

    private CheckBox tick(int row) {
        return (CheckBox) main.listView.getChildAt(row).findViewById(R.id.chk_send);
    }

    @Test
    public void listsMessagesDueOldestFirstAndReloads() throws Exception {
        message("0800000002", "20000101", "00:00:02");
        message("0800000001", "20000101", "00:00:01");
        message("0800000003", "29991231", "00:00:00");
        Gateway.sql("update tblsmsmessagedaily set statusok = 'Y' where keyno = ?", message("0800000004", "20000101", "00:00:00"));
        open();

        // Of the four rows, the one due in 2999 and the one already marked Y are left out. The
        // other two are listed by due time, 00:00:01 before 00:00:02, and date 20000101 shows as
        // 01/01/2000.
        assertEquals(2, main.listView.getAdapter().getCount());
        assertEquals("0800000001", shown(0, R.id.mobileno));
        assertEquals("Name 0800000001", shown(0, R.id.arname));
        assertEquals("C-0800000001", shown(0, R.id.contractno));
        assertEquals("Text to 0800000001", shown(0, R.id.text_message));
        assertEquals("01/01/2000", shown(0, R.id.senddate));
        assertEquals("00:00:01", shown(0, R.id.sendtime));
        assertEquals("0800000002", shown(1, R.id.mobileno));

        // A row due earlier than both is added after opening; a confirmed reload must fetch it and
        // list it first.
        message("0800000000", "20000101", "00:00:00");
        main.cmd_reloads.performClick();
        confirm();
        assertEquals(3, main.listView.getAdapter().getCount());
        assertEquals("0800000000", shown(0, R.id.mobileno));
    }

    @Test
    public void checkAllAndTicksHoldForEveryRowOfALongScrolledList() throws Exception {
        // Thirty rows with seconds 10 to 39 are more than fit on screen, so scrolling reuses row
        // views.
        for (int second = 10; second < 40; second++) {
            message("08000000" + second, "20000101", "00:00:" + second);
        }
        open();
        // Rows start ticked, so check-all unticks them here, and the last row reads unticked after
        // scrolling.
        main.chk_all.performClick();
        main.listView.setSelection(29);
        idle();
        // After scrolling to index 29, the last laid-out child is the last row, 0800000039.
        int last = main.listView.getChildCount() - 1;
        assertEquals("0800000039", shown(last, R.id.mobileno));
        assertFalse(tick(last).isChecked());
        tick(last).performClick();

        // Only the re-ticked thirtieth row may be sent, and every other row stays N. This shows
        // that ticks are kept per row and not per reused view.
        main.cmd_saves.performClick();
        confirm();
        for (int i = 0; i < keys.size(); i++) {
            assertEquals(i == 29 ? "Ymainuser" : "N", status(keys.get(i)));
        }
    }

    @Test
    public void sendSendsTickedRowsAndMarksThemSent() throws Exception {
        int first = message("0800000001", "20000101", "00:00:01");
        int unticked = message("0800000002", "20000101", "00:00:02");
        int third = message("0800000003", "20000101", "00:00:03");
        // Thai text repeated three times must go out as a multipart SMS of two parts that join
        // back to the full text.
        String longThai = "กรุณาชำระค่างวดภายในวันที่กำหนด ".repeat(3);
        Gateway.sql("update tblsmsmessagedaily set message = ? where keyno = ?", longThai, third);
        open();
        // Unticks the second row, so it alone stays unsent.
        tick(1).performClick();

        main.cmd_saves.performClick();
        confirm();

        assertEquals("Ymainuser", status(first));
        assertEquals("Ymainuser", status(third));
        assertEquals("N", status(unticked));
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("0800000003", sms.getDestinationAddress());
        assertEquals(2, sms.getParts().size());
        assertEquals(longThai, String.join("", sms.getParts()));
        // Sent rows leave the list and only the unticked one remains; the toast No Select has also
        // been shown.
        assertEquals(1, main.listView.getAdapter().getCount());
        assertTrue(ShadowToast.showedToast("No Select "));
    }

    @Test
    public void sendWithoutSimSaysSoAndLeavesTheMessageUnsent() throws Exception {
        int key = message("0800000001", "20000101", "00:00:01");
        // With the SIM marked absent, sending shows a toast and the row stays N.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        open();

        main.cmd_saves.performClick();
        confirm();
        assertTrue(ShadowToast.showedToast("Cannot send SMS"));
        assertEquals("N", status(key));
    }

    @Test
    public void autoSendSendsEachDueMessageUntilStopped() throws Exception {
        int first = message("0800000001", "20000101", "00:00:01");
        int second = message("0800000002", "20000101", "00:00:02");
        open();
        // Shortens the timer period so that several ticks fit in the 5 s wait of tickUntil.
        main.gperiod = 500;

        main.cmd_sendauto.performClick();
        confirm();
        // While auto-send runs, start and manual send are hidden and stop is shown; stop reverses
        // this.
        assertEquals(View.GONE, main.cmd_sendauto.getVisibility());
        assertEquals(View.GONE, main.cmd_saves.getVisibility());
        assertEquals(View.VISIBLE, main.cmd_stopauto.getVisibility());
        // Waiting for the later-due row and then checking the earlier one shows that the timer
        // sent both.
        assertEquals("Ymainuser", sentAfterTicks(second));
        assertEquals("Ymainuser", status(first));

        main.cmd_stopauto.performClick();
        assertEquals(View.VISIBLE, main.cmd_sendauto.getVisibility());
        assertEquals(View.VISIBLE, main.cmd_saves.getVisibility());
        assertEquals(View.GONE, main.cmd_stopauto.getVisibility());
        int later = message("0800000003", "20000101", "00:00:03");
        // A row added after stop stays N through the full 5 s wait.
        assertEquals("N", sentAfterTicks(later));
    }

    @Test
    public void autoSendStopsWhenItCannotMarkASentMessage() throws Exception {
        open();
        main.gperiod = 500;
        main.cmd_sendauto.performClick();
        confirm();
        int key = message("0800000001", "20000101", "00:00:01");
        // Waits until the timer has loaded the new row into MyArrList before pointing gwebhosting
        // at port 1. The SMS still goes out, but the row cannot be marked sent.
        tickUntil(() -> !main.MyArrList.isEmpty());
        main.gwebhosting = "https://127.0.0.1:1/pgConnect.php"; // the row is loaded; marking it sent fails
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentMultipartTextMessageParams();
        // After the failed marking the timer must have stopped: no further SMS within 5 s, the row
        // still N, and the start button visible again.
        tickUntil(() -> sms.getLastSentMultipartTextMessageParams() != null);

        sms.clearLastSentMultipartTextMessageParams();
        assertEquals("N", sentAfterTicks(key));
        assertNull(sms.getLastSentMultipartTextMessageParams());
        assertEquals(View.VISIBLE, main.cmd_sendauto.getVisibility());
    }

    @Test
    public void destroyStopsAutoSend() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        main.gperiod = 500;
        main.cmd_sendauto.performClick();
        confirm();
        // Destroying the activity must end the timer, so a row added afterwards stays unsent.
        screen.destroy();
        assertEquals("N", sentAfterTicks(message("0800000001", "20000101", "00:00:01")));
    }

    @Test
    public void withoutSavedSettingsAsksTheDefaultHostOverHttps() {
        open();
        // Clearing SMSConfig and then calling LoadConfig directly shows the default host and the
        // URL built from it with https and /pgConnect.php.
        Gateway.prefs("SMSConfig").edit().clear().commit();
        main.LoadConfig();
        assertEquals("https://www.sms-host.example/pgConnect.php", main.gwebhosting);
    }

    @Test
    public void exitStopsAutoSendAndClosesBackOnlyWarns() throws Exception {
        open();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(" คุณไม่สามารถออกจากระบบ จากปุ่มนี้ ", ShadowToast.getTextOfLatestToast());

        main.gperiod = 500;
        main.cmd_sendauto.performClick();
        confirm();
        // Exit during auto-send finishes the screen and ends the timer, so the row added later
        // stays N.
        main.cmd_exits.performClick();
        assertTrue(main.isFinishing());
        int later = message("0800000001", "20000101", "00:00:01");
        assertEquals("N", sentAfterTicks(later));
    }

    @Test
    public void logoutForgetsTheLoginAndNextLaunchShowsLogin() {
        open();
        // A confirmed logout blanks the saved name and password, sets loginstatus to N and
        // finishes the screen. The next login screen then stays open instead of forwarding.
        main.cmd_logout.performClick();
        confirm();

        SharedPreferences login = Gateway.prefs("SMSLogin");
        assertEquals("", login.getString("username", null));
        assertEquals("", login.getString("passwords", null));
        assertEquals("N", login.getString("loginstatus", null));
        assertTrue(main.isFinishing());
        assertFalse(Robolectric.buildActivity(Mainlogin.class).setup().get().isFinishing());
    }
}
