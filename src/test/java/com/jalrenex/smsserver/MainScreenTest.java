package com.jalrenex.smsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final List<Integer> keys = new ArrayList<>();
    private MainActivity main;

    @Before
    public void logIn() {
        Gateway.pointAppAtIt();
        Gateway.prefs("SMSLogin").edit()
                .putString("username", "mainuser").putString("loginstatus", "Y").commit();
    }

    @After
    public void removeMessages() throws Exception {
        if (main != null) {
            main.stopTask();
        }
        for (int key : keys) {
            Gateway.sql("delete from tblsmsmessagedaily where keyno = ?", key);
        }
    }

    /** Adds a message due at the given date and time; answers its key. */
    private int message(String mobileno, String date, String time) throws Exception {
        int key = Integer.parseInt(Gateway.sql("insert into tblsmsmessagedaily"
                + "(mobileno, contractno, arname, message, willsenddate, willsendtime)"
                + " values (?, ?, ?, ?, ?, ?) returning keyno",
                mobileno, "C-" + mobileno, "Name " + mobileno, "Text to " + mobileno, date, time));
        keys.add(key);
        return key;
    }

    private static String status(int key) throws Exception {
        return Gateway.sql("select statusok || senduser from tblsmsmessagedaily where keyno = ?", key);
    }

    /** Lets the auto-send timer tick, idling the main looper as the host would, until the message is sent or 5 s pass. */
    private static String sentAfterTicks(int key) throws Exception {
        for (int i = 0; i < 50 && status(key).equals("N"); i++) {
            Thread.sleep(100);
            idle();
        }
        return status(key);
    }

    private void open() {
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

        assertEquals(2, main.listView.getAdapter().getCount());
        assertEquals("0800000001", shown(0, R.id.mobileno));
        assertEquals("Name 0800000001", shown(0, R.id.arname));
        assertEquals("C-0800000001", shown(0, R.id.contractno));
        assertEquals("Text to 0800000001", shown(0, R.id.text_message));
        assertEquals("01/01/2000", shown(0, R.id.senddate));
        assertEquals("00:00:01", shown(0, R.id.sendtime));
        assertEquals("0800000002", shown(1, R.id.mobileno));

        message("0800000000", "20000101", "00:00:00");
        main.cmd_reloads.performClick();
        confirm();
        assertEquals(3, main.listView.getAdapter().getCount());
        assertEquals("0800000000", shown(0, R.id.mobileno));
    }

    @Test
    public void checkAllTicksAndUnticksEveryRow() throws Exception {
        message("0800000001", "20000101", "00:00:01");
        message("0800000002", "20000101", "00:00:02");
        open();

        main.chk_all.performClick();
        assertFalse(tick(0).isChecked() || tick(1).isChecked());
        main.chk_all.performClick();
        assertTrue(tick(0).isChecked() && tick(1).isChecked());
    }

    @Test
    public void sendSendsTickedRowsAndMarksThemSent() throws Exception {
        int first = message("0800000001", "20000101", "00:00:01");
        int unticked = message("0800000002", "20000101", "00:00:02");
        int third = message("0800000003", "20000101", "00:00:03");
        open();
        tick(1).setChecked(false);

        main.cmd_saves.performClick();
        confirm();

        assertEquals("Ymainuser", status(first));
        assertEquals("Ymainuser", status(third));
        assertEquals("N", status(unticked));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("0800000003", sms.getDestinationAddress());
        assertEquals("Text to 0800000003", sms.getText());
        assertEquals(1, main.listView.getAdapter().getCount());
        assertTrue(ShadowToast.showedToast("No Select "));
    }

    @Test
    public void sendWithoutSimSaysSo() throws Exception {
        message("0800000001", "20000101", "00:00:01");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        open();

        main.cmd_saves.performClick();
        confirm();
        assertTrue(ShadowToast.showedToast("Cannot send SMS"));
    }

    @Test
    public void autoSendSendsEachDueMessageUntilStopped() throws Exception {
        int first = message("0800000001", "20000101", "00:00:01");
        int second = message("0800000002", "20000101", "00:00:02");
        open();
        main.gperiod = 500;

        main.cmd_sendauto.performClick();
        confirm();
        assertEquals(View.GONE, main.cmd_sendauto.getVisibility());
        assertEquals(View.GONE, main.cmd_saves.getVisibility());
        assertEquals(View.VISIBLE, main.cmd_stopauto.getVisibility());
        assertEquals("Ymainuser", sentAfterTicks(second));
        assertEquals("Ymainuser", status(first));

        main.cmd_stopauto.performClick();
        assertEquals(View.VISIBLE, main.cmd_sendauto.getVisibility());
        assertEquals(View.VISIBLE, main.cmd_saves.getVisibility());
        assertEquals(View.GONE, main.cmd_stopauto.getVisibility());
        int later = message("0800000003", "20000101", "00:00:03");
        assertEquals("N", sentAfterTicks(later));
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
        main.cmd_exits.performClick();
        assertTrue(main.isFinishing());
        int later = message("0800000001", "20000101", "00:00:01");
        assertEquals("N", sentAfterTicks(later));
    }

    @Test
    public void logoutForgetsTheLoginAndNextLaunchShowsLogin() {
        open();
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
