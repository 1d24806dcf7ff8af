/*
 * Checks under Robolectric that the manifest's launcher entry resolves to the login screen and
 * starts it. It also checks that each screen inflates its views with the expected widget types.
 */
package com.jalrenex.smsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Starts the activity that the manifest's MAIN/LAUNCHER entry resolves to, as the host does. */
    @Test
    public void launcherStartsTheLoginScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher through the package manager instead of naming the class, so the
        // assertion follows whatever the manifest declares.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Mainlogin.class.getName(), launch.getComponent().getClassName());

        // The class is loaded from the resolved name and started with the launch intent, as it
        // would be from the home screen.
        Activity login = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertViews(login, LinearLayout.class, R.id.LayoutTop);
        assertViews(login, EditText.class, R.id.UserName, R.id.PassWord);
        assertViews(login, ImageButton.class, R.id.cmd_iexit, R.id.cmd_iclear, R.id.cmd_isave);
        // With no login saved, the login screen stays open instead of forwarding.
        assertFalse(login.isFinishing());
    }

    @Test
    public void eachScreenOpensWithItsViews() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertViews(main, ImageButton.class, R.id.cmd_exits, R.id.cmd_logout, R.id.cmd_reloads,
                R.id.cmd_saves, R.id.cmd_sendauto, R.id.cmd_stopauto);
        assertViews(main, CheckBox.class, R.id.chk_all);
        assertViews(main, ListView.class, R.id.listView1);

        Activity config = Robolectric.buildActivity(Mainconfig.class).setup().get();
        assertViews(config, EditText.class, R.id.dbLincense, R.id.HostName, R.id.DataBase, R.id.UserName,
                R.id.PassWord, R.id.Macno, R.id.Mobileno, R.id.Second);
        assertViews(config, ImageButton.class, R.id.cmd_exit, R.id.cmd_reload, R.id.cmd_save);

        Activity row = Robolectric.buildActivity(Mainlist.class).setup().get();
        assertViews(row, TextView.class, R.id.mobileno, R.id.arname, R.id.contractno, R.id.text_message,
                R.id.senddate, R.id.sendtime);
        // The send box in the row layout starts ticked.
        assertTrue(((CheckBox) row.findViewById(R.id.chk_send)).isChecked());
    }

    /**
     * Fails on the first id whose view is missing or of another type, because isInstance is false
     * for null. The message is the id's resource entry name, so it names the failing view.
     */
    private static void assertViews(Activity activity, Class<?> type, int... ids) {
        for (int id : ids) {
            assertTrue(activity.getResources().getResourceEntryName(id), type.isInstance(activity.findViewById(id)));
        }
    }
}
