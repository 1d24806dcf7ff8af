package com.jalrenex.smsserver;

import android.content.Context;
import android.content.SharedPreferences;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.robolectric.RuntimeEnvironment;

/** The stand-in gateway that stubs/start serves: the app's settings pointed at it, and rows made through JDBC. */
final class Gateway {
    static final String HOST = "127.0.0.1:8443";
    static final String URL = "https://" + HOST + "/pgConnect.php";

    /** The app's settings of that name, as its screens open them (SMSConfig, SMSLogin). */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Saves the settings as the config screen does, pointed at the stand-in. */
    static void pointAppAtIt() {
        prefs("SMSConfig").edit()
                .putString("dbhostname", HOST).putString("dbname", "MotorDemo")
                .putString("dbusername", "sa").putString("dbpassword", "YOUR_DB_PASSWORD").commit();
    }

    /** Runs a statement with parameters; for a query, answers the first column of its first row, or null. */
    static String sql(String sql, Object... params) throws SQLException {
        try (Connection connection = DriverManager.getConnection(
                "jdbc:postgresql://127.0.0.1/MotorDemo", "sa", "YOUR_DB_PASSWORD");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            if (!statement.execute()) {
                return null;
            }
            try (ResultSet rows = statement.getResultSet()) {
                return rows.next() ? rows.getString(1) : null;
            }
        }
    }
}
