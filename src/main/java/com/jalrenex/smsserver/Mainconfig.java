/*
 * Lets an operator view and edit the connection and device settings kept in the SMSConfig
 * preferences. On creation it wires three buttons and calls initConfig, which reads the stored
 * values into fields and text views and builds the gConfig map. Reload asks the server for the
 * settings tied to the entered licence and puts them into the views. Save writes the views back to
 * preferences and then logs the licence, device id and coordinates on the server. Server calls go
 * through WebService synchronously on the UI thread and need gConfig, so initConfig must run
 * before reload or save.
 */
package com.jalrenex.smsserver;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mainconfig extends Activity {

    protected LocationManager locationManager;

    static final int REQUEST_LOCATION = 1;

    public TextView  dbLincense,Hostname, DataBase, UserName, PassWord,
            Macno, Mobileno,Second,saUser;

    public ImageButton cmd_exit, cmd_reload, cmd_save;

    public String gmacno = "", gmobileno = "", gLicenseno = "", gwebhosting = "",
            gsound = "", gpicture = "", gwebpicture = "", gbluetoothno = "",
            gsql = "", gdbname = "", gloginstatus = "", ghostName = "",
            greportfollowname = "" , greportreceiptname = "", gusername = "", gpassword = "",
            gbluetoothprinter  = "";

    /**
     * True only when the stored dbphone value is exactly "Y"; set in initConfig.
     */
    public boolean gmobile = false;

    /**
     * Built-in connection values: initConfig copies the last four into gConfig, and webconfig is
     * the endpoint that both LoadConfig and Savelicenseno post to.
     */
    public String webconfig   = "http://sms-host.example/pgConnect.php",
                  dbconfig    = "MotorDemo",
                  userconfig  = "sa",
                  passwordconfig = "YOUR_DB_PASSWORD",
                  hostconfig  = "sms-host.example";


    /**
     * Coordinates written into the licence log by Savelicenseno; they start at zero.
     */
    public Double glatiude = 0.0 , glongtitude = 0.0;

    /**
     * Connection parameters sent with every WebService request from this screen; null until
     * initConfig builds it.
     */
    public HashMap<String, String> gConfig;
    public SharedPreferences  shareConfig, sharedLogin ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Lifting the thread policy lets the blocking WebService calls in LoadConfig and
        // Savelicenseno run on the UI thread, which Android would otherwise reject as network
        // access on the main thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainconfig);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        dbLincense         = (TextView) findViewById(R.id.dbLincense);
        Hostname           = (TextView) findViewById(R.id.HostName);
        DataBase           = (TextView) findViewById(R.id.DataBase);
        UserName           = (TextView) findViewById(R.id.UserName);
        PassWord           = (TextView) findViewById(R.id.PassWord);
        Macno              = (TextView) findViewById(R.id.Macno);
        Mobileno           = (TextView) findViewById(R.id.Mobileno);
        Second              = (TextView) findViewById(R.id.Second);

        cmd_exit = (ImageButton) findViewById(R.id.cmd_exit);
        cmd_reload = (ImageButton) findViewById(R.id.cmd_reload);
        cmd_save = (ImageButton) findViewById(R.id.cmd_save);

        // Both stores must be open before initConfig runs, since it reads SMSConfig and its error
        // path writes SMSLogin.
        sharedLogin = getSharedPreferences("SMSLogin", MODE_PRIVATE);
        shareConfig = getSharedPreferences("SMSConfig", MODE_PRIVATE);


        cmd_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });

        cmd_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               LoadConfig();
            }
        });

        cmd_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               SaveConfig();
            }
        });

            // Runs after the views are found because initConfig writes the loaded values into
            // them.
            initConfig(); // Load var

    }


    /**
     * Reads stored settings, with built-in defaults for missing keys, into fields and shows them
     * in the text views. Any exception or error while loading shows a toast, blanks the stored
     * login status so Mainlogin will not skip straight to the main screen, and closes the screen.
     */
    public void initConfig(){
        try {
            ghostName = shareConfig.getString("dbhostname", "sms-host.example");
            gdbname = shareConfig.getString("dbname", "MotorDemo");
            gusername = shareConfig.getString("dbusername", "sa");
            gpassword = shareConfig.getString("dbpassword", "YOUR_DB_PASSWORD");
            gLicenseno = shareConfig.getString("dblicenseno", "FREE");

            // The map takes the built-in connection fields, not the values just read from
            // preferences; only the licence number comes from storage.
            gConfig = new HashMap<>();
            gConfig.put("DBhostname", hostconfig  );
            gConfig.put("DBname", dbconfig );
            gConfig.put("DBusername", userconfig );
            gConfig.put("DBpassword", passwordconfig );
            gConfig.put("DBlicenseno", gLicenseno);

            gwebhosting = shareConfig.getString("dbwebhosting", "http://www.sms-host.example/pgConnect.php");
            gmobileno = shareConfig.getString("dbmobileno", "N");
            gmacno = shareConfig.getString("dbmacno", "00:00:00:00:00:00");
            // For example "Y" gives true, while "N", "y" or "yes" all give false.
            gmobile = StringToboolean(shareConfig.getString("dbphone", "N"));

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "System error : " + shareConfig.getString("dbhostName", ""), Toast.LENGTH_SHORT).show();
            SharedPreferences.Editor editor = sharedLogin.edit();
            editor.putString("dbusername", "");
            editor.putString("dbpassword", "");
            editor.putString("loginstatus", "");
            editor.commit();

            finish();

        } catch (Error e) {
            Toast.makeText(getApplicationContext(), "System error : " + shareConfig.getString("dbhostName", ""), Toast.LENGTH_SHORT).show();
            SharedPreferences.Editor editor = sharedLogin.edit();
            editor.putString("dbusername", "");
            editor.putString("dbpasswords", "");
            editor.putString("loginstatus", "");
            editor.commit();
            finish();
        }

        gloginstatus = sharedLogin.getString("loginstatus", "N");


        dbLincense.setText(gLicenseno);
        Hostname.setText(ghostName);
        DataBase.setText(gdbname);
        UserName.setText(gusername);
        PassWord.setText(gpassword);

        Macno.setText(gmacno);
        Mobileno.setText(gmobileno);
        // The polling interval is shown straight from storage and not kept in a field; it defaults
        // to "60".
        Second.setText(shareConfig.getString("dbsecond", "60"));


    }

    /**
     * Looks up the entered licence in tblloadconfig on the server and copies the returned
     * connection and device values into the text views. Nothing is stored until the user taps
     * save.
     */
    public void LoadConfig() {

        // Quotes are doubled so the licence text stays inside the SQL literal
        String sql = "select * from tblloadconfig where dblicenseno ='" + dbLincense.getText().toString().replace("'", "''") + "';";

        try {
            WebService webservice = new WebService();
            String data = webservice.Execute(webconfig,gConfig, "select" ,sql) ;
            // A response body of exactly "null" is treated as no matching licence, and a not-found
            // message is shown.
            if (data.toString().equals("null")) {
                Toast.makeText(getApplicationContext(),"    ไม่พบสิทธิ์การใช้งานนี้    ",Toast.LENGTH_SHORT).show();
            } else {
                JSONArray Rs = new JSONArray(data);
                // Each row overwrites the same views, so with several matching rows the last one's
                // values remain.
                for (int irows = 0; irows < Rs.length(); irows++) {
                    JSONObject rows = Rs.getJSONObject(irows);

                    // The licence and interval fields are left as they are.
                    Hostname.setText(rows.getString("dbhostname"));
                    DataBase.setText(rows.getString("dbname"));
                    UserName.setText(rows.getString("dbusername"));
                    PassWord.setText(rows.getString("dbpassword"));

                    Macno.setText(rows.getString("dbmacno"));
                    Mobileno.setText(rows.getString("dbmobileno"));

                }

            }
        } catch (Exception e) {
            // Network failures, unparsable JSON and missing columns all end here as a short toast.
            Toast.makeText(getApplicationContext(), "ปัญหา : " + e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes every text view into SMSConfig, then records the save on the server.
     */
    public void SaveConfig(){
        try {

            SharedPreferences.Editor editconfig ;
            editconfig = shareConfig.edit();

            editconfig.putString("dbhostname", Hostname.getText().toString());
            editconfig.putString("dbname", DataBase.getText().toString());
            editconfig.putString("dbusername", UserName.getText().toString());
            editconfig.putString("dbpassword", PassWord.getText().toString());
            editconfig.putString("dblicenseno", dbLincense.getText().toString());
            editconfig.putString("dbmacno",Macno.getText().toString());
            editconfig.putString("dbmobileno",Mobileno.getText().toString());
            editconfig.putString("dbsecond",Second.getText().toString());

            // commit writes synchronously before the server call, so the local settings are kept
            // even if the log request fails.
            editconfig.commit();

            // Savelicenseno catches its own errors, so the success toast still appears when the
            // server log fails.
            Savelicenseno();

            Toast.makeText(getApplicationContext()," จัดเก็บเป็นที่เรียบร้อย ...", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),"ปัญหา : " + e.getMessage(),Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Inserts a row into tblloadconfigdtl with the licence, this device's ANDROID_ID and the
     * current coordinates; the date and time come from the server-side functions in the statement.
     */
    public void Savelicenseno(){

        // The coordinates go into the SQL unquoted, so grouping commas must be removed: 1234.5
        // formats as "1,234.50000000000" and becomes "1234.50000000000".
        String latitude = TonString(ToStringformats(glatiude));
        String longtitude = TonString(ToStringformats(glongtitude));

        String m_androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String sql = "insert into tblloadconfigdtl(dblicenseno,androidid,whenupdate,timeupdate,longtitude,latitude) values('";
        sql = sql + dbLincense.getText().toString().replace("'", "''") + "','" + m_androidId +  "',togetdate(),togettime()," + longtitude + "," + latitude + ");";

        try {
            WebService webservice = new WebService();
            // The server's response is not read.
            webservice.Execute(webconfig,gConfig, "execute" ,sql);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "ปัญหา : " + e.getMessage(),Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Always gives eleven decimal places and groups the integer digits in threes; the separator
     * characters follow the device's default locale.
     */
    public String ToStringformats(double amt)
    {
        DecimalFormat df;
        String formattedPrice;

        df = new DecimalFormat("##,##0.00000000000");
        formattedPrice = df.format(amt).toString();
        // Convert To String Type
        return formattedPrice;
    }
    /**
     * An empty string becomes "0", and every comma is removed, so "1,234.5" becomes "1234.5".
     */
    public String TonString(String samt){
        String formattedPrice ;
        formattedPrice  =   samt.length() == 0 ? "0" : samt;
        // Edit , to ""
        formattedPrice = (formattedPrice.replace(",","") );
        // return Type String
        return formattedPrice   ;
    }

    public boolean StringToboolean(String sboolean){

        boolean result = false;
        if (sboolean.equals("Y")){
            result = true;
        }

        return result;
    }

    /**
     * true gives "Y" and false gives "N", the same flags StringToboolean reads.
     */
    public String booleanToString(boolean sboolean){

        String result = "N";
        if (sboolean==true){
            result = "Y";
        }

        return result;
    }

    /**
     * Back is disabled on this screen and only shows a message, so the exit button is the way out.
     */
    @Override
    public void onBackPressed()
    {
        Toast.makeText(getApplicationContext() , " คุณไม่สามารถออกจากระบบ จากปุ่มนี้ ", Toast.LENGTH_SHORT).show();
    }
}
