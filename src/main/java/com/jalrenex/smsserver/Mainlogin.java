/*
 * Signs a user in against the tblusername table through WebService and keeps the session in the
 * SMSLogin preferences. onCreate loads the connection settings from SMSConfig, builds the gConfig
 * map and the https endpoint, and wires the buttons. If a previous login left loginstatus at "Y",
 * it then goes straight to MainActivity. Tapping save runs LoginOK, which on a match stores the
 * user and marks the session as logged in; the header also offers a path into Mainconfig.
 */
package com.jalrenex.smsserver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mainlogin extends Activity {

    public String gloginstatus = "", gsauser = "", gwebhosting = "", ghostName = "",
        gdbname = "", gusername = "", gpassword = "", gLicenseno = "";

    /**
     * Connection parameters sent with every login query; built once in onCreate from stored
     * settings, so changes saved in Mainconfig take effect the next time this screen is created.
     */
    public   HashMap<String, String> gConfig;

    public SharedPreferences sharedLogin, shareConfig;

    public TextView UserName, PassWord ;
    public LinearLayout layout_Top;
    public ImageButton cmd_exit,cmd_clear, cmd_save;
    /**
     * Replaced with a new instance on each LoginOK call.
     */
    public WebService webservice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lets the blocking login request in LoginOK run on the UI thread without Android
        // rejecting the network access.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainlogin);

        sharedLogin = getSharedPreferences("SMSLogin", MODE_PRIVATE);
        shareConfig = getSharedPreferences("SMSConfig", MODE_PRIVATE);

        // Missing status reads as "N", so a first run always shows the login form.
        gloginstatus = sharedLogin.getString("loginstatus", "N"); // check login

        UserName = (TextView) findViewById(R.id.UserName);
        PassWord = (TextView) findViewById(R.id.PassWord);

        ghostName = shareConfig.getString("dbhostname", "sms-host.example");
        gdbname = shareConfig.getString("dbname", "MotorDemo");
        gusername = shareConfig.getString("dbusername", "sa");
        gpassword = shareConfig.getString("dbpassword", "YOUR_DB_PASSWORD");
        gLicenseno = shareConfig.getString("dblicenseno", "FREE");
        gwebhosting = "https://" + ghostName + "/pgConnect.php" ;
        gsauser = shareConfig.getString("dbsauser", "YOUR_ADMIN_CODE");

        gConfig = new HashMap<>();
        gConfig.put("DBhostname", ghostName);
        gConfig.put("DBname", gdbname);
        gConfig.put("DBusername", gusername);
        gConfig.put("DBpassword", gpassword);
        gConfig.put("DBlicenseno", gLicenseno);

        layout_Top  = (LinearLayout) findViewById(R.id.LayoutTop);
        cmd_exit    = (ImageButton) findViewById(R.id.cmd_iexit);
        cmd_clear   = (ImageButton) findViewById(R.id.cmd_iclear);
        cmd_save    = (ImageButton) findViewById(R.id.cmd_isave);

        cmd_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Entering the admin code as password and tapping the header opens the config screen
        layout_Top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparison is exact and case-sensitive, and the user name field is ignored.
                if (PassWord.getText().toString().equals(gsauser)){
                    Intent iNew = new Intent(getApplicationContext(), Mainconfig.class);
                    startActivity(iNew);

                }
            }
        });

        cmd_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserName.setText("");
                PassWord.setText("");
            }
        });

        cmd_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (LoginOK()) {
                    Intent iNew = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(iNew);
                    // Finishing removes the login screen from the back stack.
                    finish();
                }

            }
        });



        // Checked after the listeners are wired; when it matches, the screen opens MainActivity
        // and closes without waiting for input.
        if (gloginstatus.equals("Y")) {

            Intent iNewA = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(iNewA);
            finish();

        }



    }

    /**
     * Returns true when the server finds a row for the entered user name and password, after
     * saving the user, full name and a "Y" login status to SMSLogin. A "null" response or any
     * failure shows a toast and returns false.
     */
    public Boolean LoginOK() {

        // Quotes are doubled so user input stays inside the SQL literals
        String  sql = "select * from tblusername where username ='" + UserName.getText().toString().replace("'", "''") + "' and passwords = '";
                sql = sql + PassWord.getText().toString().replace("'", "''") + "';";
        Boolean bres = false;

        try {
            webservice = new WebService();
            String data = webservice.Execute(gwebhosting,gConfig, "select" ,sql) ;

            // The server answers with the text "null" when no row matches.
            if(data.equals("null")){
                Toast.makeText(getApplicationContext(),"  รหัสผู้ใช้งาน หรือ รหัสผ่านไม่ถูกต้อง  ",Toast.LENGTH_SHORT).show();
                bres = false;
            }else{

                String usrfullname = "";
                JSONArray Rs = new JSONArray(data);

                // Only the last row's full name is kept.
                for (int irows = 0; irows < Rs.length(); irows++) {
                    JSONObject rows = Rs.getJSONObject(irows);
                    usrfullname = rows.getString("usrfullname");

                }

                        sharedLogin = getSharedPreferences("SMSLogin", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedLogin.edit();
                        editor.putString("username", UserName.getText().toString());
                        editor.putString("passwords", PassWord.getText().toString());
                        editor.putString("fullname", usrfullname );
                        editor.putString("loginstatus","Y");

                        // commit blocks until the values are written, so loginstatus is stored
                        // before MainActivity starts.
                        editor.apply();
                        editor.commit();

                bres = true;
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),"ปัญหา : " + e.getMessage(),Toast.LENGTH_SHORT).show();
            bres = false;
        }


        return bres;

    }



    /**
     * Back is disabled here; the exit button closes the screen.
     */
    @Override
    public void onBackPressed()
    {
        Toast.makeText(getApplicationContext() , " คุณไม่สามารถออกจากระบบ จากปุ่มนี้ ", Toast.LENGTH_SHORT).show();
    }
}
