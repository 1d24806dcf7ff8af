/*
 * Drives the config screen (Mainconfig) under Robolectric against the gateway at Gateway.URL and
 * its database. It checks what the screen's eight fields show on open, what reload and save do,
 * and how exit and back behave. Each test opens a fresh screen through open() and reads the fields
 * in one fixed order through fields(), so two screens are compared as one joined string. Rows
 * under licence LIC-TEST are deleted after every test, so each test starts without that licence.
 */
package com.jalrenex.smsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigScreenTest {

    /**
     * Clears both config tables of the test licence after each test, including one that fails
     * midway; each save adds a detail row.
     */
    @After
    public void removeRows() throws Exception {
        Gateway.sql("delete from tblloadconfig where dblicenseno = ?", "LIC-TEST");
        Gateway.sql("delete from tblloadconfigdtl where dblicenseno = ?", "LIC-TEST");
    }

    private static Mainconfig open() {
        // setup() runs create, start and resume, so the fields already hold the loaded settings
        // before webconfig is replaced; only later clicks use Gateway.URL.
        Mainconfig config = Robolectric.buildActivity(Mainconfig.class).setup().get();
        config.webconfig = Gateway.URL;
        return config;
    }

    private static String[] fields(Mainconfig config) {
        // This order must match the joined expected strings in the tests, with the licence first
        // and the seconds last.
        TextView[] views = {config.dbLincense, config.Hostname, config.DataBase, config.UserName,
                config.PassWord, config.Macno, config.Mobileno, config.Second};
        String[] texts = new String[views.length];
        for (int i = 0; i < views.length; i++) {
            texts[i] = views[i].getText().toString();
        }
        return texts;
    }

    @Test
    public void showsSavedSettingsOrDefaults() {
        // With no saved settings the defaults show; once a licence and 30 seconds are saved, those
        // values replace them and the host comes from pointAppAtIt.
        assertEquals(String.join("|", "FREE", "sms-host.example", "MotorDemo", "sa", "YOUR_DB_PASSWORD",
                "00:00:00:00:00:00", "N", "60"), String.join("|", fields(open())));

        Gateway.pointAppAtIt();
        Gateway.prefs("SMSConfig").edit().putString("dblicenseno", "LIC-TEST").putString("dbsecond", "30").commit();
        assertEquals(String.join("|", "LIC-TEST", Gateway.HOST, "MotorDemo", "sa", "YOUR_DB_PASSWORD",
                "00:00:00:00:00:00", "N", "30"), String.join("|", fields(open())));
    }

    @Test
    public void reloadFillsFieldsFromTheLicenceOrSaysItIsUnknown() throws Exception {
        Gateway.sql("insert into tblloadconfig values (?, ?, ?, ?, ?, ?, ?)",
                "LIC-TEST", "db.example:81", "Shop", "shopuser", "shoppass", "AA:BB:CC:DD:EE:FF", "0899999999");
        Mainconfig config = open();

        // An unknown licence must show the toast and leave all eight fields as they were.
        config.dbLincense.setText("LIC-UNKNOWN");
        String[] before = fields(config);
        config.cmd_reload.performClick();
        assertEquals("    ไม่พบสิทธิ์การใช้งานนี้    ", ShadowToast.getTextOfLatestToast());
        assertEquals(String.join("|", before), String.join("|", fields(config)));

        config.dbLincense.setText("LIC-TEST");
        config.cmd_reload.performClick();
        // Reload fills seven fields from the licence's row but keeps Second at its default of 60,
        // since the inserted row has no value for seconds.
        assertEquals(String.join("|", "LIC-TEST", "db.example:81", "Shop", "shopuser", "shoppass",
                "AA:BB:CC:DD:EE:FF", "0899999999", "60"), String.join("|", fields(config)));
    }

    @Test
    public void saveKeepsEveryFieldForTheOtherScreensAndRecordsTheDevice() throws Exception {
        Mainconfig config = open();
        config.dbLincense.setText("LIC-TEST");
        config.Hostname.setText(Gateway.HOST);
        config.Second.setText("45");
        config.cmd_save.performClick();

        assertEquals(" จัดเก็บเป็นที่เรียบร้อย ...", ShadowToast.getTextOfLatestToast());
        // Save records the device once in tblloadconfigdtl, dated by the database's togetdate()
        // and with longtitude 0.
        assertEquals("1", Gateway.sql("select count(*) from tblloadconfigdtl"
                + " where dblicenseno = ? and whenupdate = togetdate() and longtitude = 0", "LIC-TEST"));
        assertEquals(String.join("|", fields(config)), String.join("|", fields(open())));
        assertEquals("45", Gateway.prefs("SMSConfig").getString("dbsecond", ""));

        // The login screen reads the same saved settings: its gConfig holds the licence, and its
        // gwebhosting is the URL built from the saved host.
        Mainlogin login = Robolectric.buildActivity(Mainlogin.class).setup().get();
        assertEquals("LIC-TEST", login.gConfig.get("DBlicenseno"));
        assertEquals(Gateway.URL, login.gwebhosting);
    }

    @Test
    public void exitClosesBackOnlyWarns() {
        Mainconfig config = open();
        // Back shows a toast and leaves the screen open, while exit finishes it.
        config.onBackPressed();
        assertFalse(config.isFinishing());
        assertEquals(" คุณไม่สามารถออกจากระบบ จากปุ่มนี้ ", ShadowToast.getTextOfLatestToast());
        config.cmd_exit.performClick();
        assertTrue(config.isFinishing());
    }
}
