/*
 * Shows a list of pending SMS rows fetched from a remote database through WebService, lets the
 * user tick rows, and sends the ticked ones with the phone's SmsManager, reporting each handed-off
 * row back with an sp_sendsms call. onCreate asks for SEND_SMS, wires the buttons, then runs
 * LoadConfig, which builds gConfig and reads the stored login, and LoadData, which fills MyArrList
 * for ListAdapter to draw. MyArrList is the shared state: the adapter reads it, and the checkboxes
 * write each row's "sended" flag back into it. In automatic mode doTask schedules a TimerTask that
 * posts SendMessageauto to the main thread every gperiod ms, each tick sending the ticked row and
 * then fetching the next one, until stopTask cancels it.
 */
package com.jalrenex.smsserver;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
	public SharedPreferences sharedLogin;
	public SharedPreferences shareConfig;
	public ImageButton cmd_exits;
	public ImageButton cmd_logout;
	public ImageButton cmd_reloads;
	public ImageButton cmd_saves;
	public ImageButton cmd_sendauto;
	public ImageButton cmd_stopauto;
	public WebService webservice;
	public ListView listView;
	public CheckBox chk_all;

	/**
	 * One map per pending message, keyed mobileno, contractno, arname, message, senddate,
	 * sendtime, keyno and sended; "sended" is "Y" when the row is ticked to be sent, not when it
	 * has gone out. LoadData and LoadDataOne replace the whole list, so code must read it through
	 * this field rather than keep an old reference.
	 */
	public ArrayList<HashMap<String, String>> MyArrList;

	public SimpleAdapter sAdapdtl;
	public String gusername = "";
	public String gpassword = "";
	public String guserfullname = "";
	public String gloginstatus = "";
	public String gsendSave = "";

	public int gperiod = 2000; // Repeat interval of the automatic sending, in milliseconds.
	public int gi = 0; // Index of the row last sent automatically.
	
	/**
	 * Created while the activity is built on the main thread, so runnables posted to it run on the
	 * UI thread, where the views and MyArrList may be touched; the Timer below runs its tasks on
	 * its own background thread.
	 */
	Handler handler = new Handler();
	/**
	 * One timer thread serves every start and stop of automatic sending; stopTask cancels only the
	 * task, and the timer itself is cancelled in onDestroy.
	 */
	Timer timer = new Timer();
	/**
	 * The task scheduled by the latest doTask; it is null until automatic sending first starts,
	 * which stopTask checks.
	 */
	TimerTask timetask;
	/**
	 * Database settings sent with every webservice call; built in LoadConfig, so it is null until
	 * that has run.
	 */
	public HashMap<String, String> gConfig;
	public String dbhostName;
	public String dbName;
	public String dbusername;
	public String dbpassword;
	public String dbLicenseno;
	public String gwebhosting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// On API 23 and later SEND_SMS must be granted at run time; the request is asynchronous,
		// so onCreate carries on and loads data while the system dialog is shown.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
		    if (checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED) {
		       Log.d("permission", "permission denied to SEND_SMS - requesting it");
		       String[] permissions = {Manifest.permission.SEND_SMS};
		       requestPermissions(permissions, 1);
		    }
		  }
		  
		  //permission grant
		  if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {

			    // Asks only when the system says no rationale is due, such as on the first
			    // request; when a rationale is due, no request is made here.
			    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)) {
			        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 1);
			    }
			}
		  

		webservice = new WebService();
		cmd_exits = (ImageButton) findViewById(R.id.cmd_exits);
		cmd_logout = (ImageButton) findViewById(R.id.cmd_logout);
		cmd_reloads = (ImageButton) findViewById(R.id.cmd_reloads);
		cmd_saves = (ImageButton) findViewById(R.id.cmd_saves);
		cmd_sendauto = (ImageButton) findViewById(R.id.cmd_sendauto);
		cmd_stopauto = (ImageButton) findViewById(R.id.cmd_stopauto);

		// SMSLogin holds the login state (username, passwords, loginstatus) and SMSConfig holds
		// the database settings read by LoadConfig.
		sharedLogin = getSharedPreferences("SMSLogin", MODE_PRIVATE);
		shareConfig = getSharedPreferences("SMSConfig", MODE_PRIVATE);

		chk_all = (CheckBox) findViewById(R.id.chk_all);
		// The stop button shows only while automatic sending runs; sendauto and stopauto swap
		// visibility so just one of them is on screen.
		cmd_stopauto.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.listView1);

		chk_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CheckALL(chk_all.isChecked());
			}
		});

		cmd_exits.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancels the automatic sending task so no further sends are posted once the
				// activity is finishing.
				stopTask();
				finish();
			}
		});

		cmd_logout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
			adb.setTitle("ยืนยัน?");
			adb.setMessage("ต้องการออกจากระบบจริง");
			adb.setNegativeButton("ยกเลิก", null);
			adb.setPositiveButton("ตกลง", new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					// Blanks the stored credentials and sets loginstatus to "N"; commit writes
					// synchronously, so the change is stored before finish runs.
					sharedLogin = getSharedPreferences("SMSLogin", MODE_PRIVATE);
					SharedPreferences.Editor edit = sharedLogin.edit();
					edit.putString("username", "");
					edit.putString("passwords", "");
					edit.putString("loginstatus", "N");
					edit.commit();
					
					stopTask();
					finish();
				}
			});
			adb.show(); }
		});

		cmd_saves.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
				adb.setTitle("ยืนยัน?");
				adb.setMessage("ต้องการส่งข้อความจริง ? ");
				adb.setNegativeButton("ยกเลิก", null);
				adb.setPositiveButton("ตกลง", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						SendMessage();
					}
				});
				adb.show();
			}
		});

		cmd_sendauto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
				adb.setTitle("ยืนยัน?");
				adb.setMessage("ต้องการส่งข้อความแบบอัตโนมัติ จริง ? ");
				adb.setNegativeButton("ยกเลิก", null);
				adb.setPositiveButton("ตกลง", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						// Hiding the manual send and auto buttons keeps SendMessage from running
						// over the same list while the timer is sending.
						cmd_sendauto.setVisibility(View.GONE);
						cmd_saves.setVisibility(View.GONE);
						cmd_stopauto.setVisibility(View.VISIBLE);
						
						doTask();
					}
				});
				adb.show();
			}
		});

		cmd_stopauto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cmd_sendauto.setVisibility(View.VISIBLE);
				cmd_saves.setVisibility(View.VISIBLE);
				cmd_stopauto.setVisibility(View.GONE);
				stopTask();
			}
		});

		cmd_reloads.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
				adb.setTitle("ยืนยัน?");
				adb.setMessage("ต้องการดึงข้อความใหม่ ? ");
				adb.setNegativeButton("ยกเลิก", null);
				adb.setPositiveButton("ตกลง", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						LoadData();
					}
				});
				adb.show();
			}
		});
		

		// Order matters: LoadConfig sets gwebhosting and gConfig, which LoadData passes to every
		// webservice call.
		LoadConfig();
		LoadData();
	}

	/**
	 * Sets every row's "sended" flag and then notifies the adapter, so the visible checkboxes
	 * redraw from the data; the count comes from ListAdapter, which returns MyArrList.size().
	 */
	private void CheckALL(boolean checked) {
		int cnt = listView.getAdapter().getCount();
		for (int i = 0; i < cnt; i++) {
			try {
				MyArrList.get(i).put("sended", checked ? "Y" : "N");
			} catch (Exception e) {
				break;
			}
		}	
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Sends each ticked row and, only when sendSMS reports a handoff, calls sp_sendsms with the
	 * row's keyno and the user name. A failed report shows a toast but the loop goes on; each
	 * unticked row shows its own "No Select" toast. LoadData then refetches the pending list. An
	 * exception outside the inner try skips the reload.
	 */
	private void SendMessage() {
		int cnt = listView.getAdapter().getCount();
		try {
			for (int i = 0; i < cnt; i++) {
				if(MyArrList.get(i).get("sended").equals("Y")){
					if (sendSMS(MyArrList.get(i).get("mobileno"), MyArrList.get(i).get("message"))) {
						// Single quotes are doubled so an embedded quote stays inside the SQL
						// literal, e.g. O'Neil becomes 'O''Neil'.
						try { webservice.Execute(gwebhosting,gConfig,"execute","select sp_sendsms('"+MyArrList.get(i).get("keyno").replace("'", "''")+"','"+gusername.replace("'", "''")+"');"); 
						} catch (Exception ex) { Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show(); }
					}
				} else
					Toast.makeText(getBaseContext(), "No Select ", Toast.LENGTH_LONG).show();
			}
			LoadData();
			
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs on the main thread at every timer tick. After LoadDataOne the list holds at most one
	 * row, so a tick usually sends one message. A row the user unticks is only skipped for that
	 * tick, since LoadDataOne rebuilds it with "Y". When sendSMS returns false no exception is
	 * raised, so the same row is fetched and tried again on the next tick.
	 */
	private void SendMessageauto() {
		int cnt = listView.getAdapter().getCount();
		try {
			for (int i = 0; i < cnt; i++) {
				if(MyArrList.get(i).get("sended").equals("Y")){
					gi = i;
					if (sendSMS(MyArrList.get(i).get("mobileno"), MyArrList.get(i).get("message")))
						webservice.Execute(gwebhosting,gConfig,"execute","select sp_sendsms('"+MyArrList.get(gi).get("keyno").replace("'", "''")+"','"+gusername.replace("'", "''")+"');");
				}
			}
			// Replaces the list with the next oldest pending row, ready for the following tick.
			LoadDataOne();
		} catch (Exception e) {
			// The row may have gone out but is not marked sent: stop, or each tick would send it again
			cmd_stopauto.performClick();
			Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}



	/**
	 * Reads each setting with a default. gwebhosting falls back to the host name wrapped in an
	 * https URL ending in pgConnect.php only when no dbwebhosting value is stored.
	 */
	public void LoadConfig() {
		try {
			dbhostName = shareConfig.getString("dbhostname","www.sms-host.example");
			dbName = shareConfig.getString("dbname", "MotorDemo");
			dbusername = shareConfig.getString("dbusername", "sa");
			dbpassword = shareConfig.getString("dbpassword", "DB_PASSWORD_PLACEHOLDER");
			dbLicenseno = shareConfig.getString("dblicenseno", "Free");
			gwebhosting = shareConfig.getString("dbwebhosting", "https://"+dbhostName+"/pgConnect.php");
			
			gConfig = new HashMap<String, String>();
			gConfig.put("DBhostname", dbhostName);
			gConfig.put("DBname", dbName);
			gConfig.put("DBusername", dbusername);
			gConfig.put("DBpassword", dbpassword);
			gConfig.put("DBlicenseno", dbLicenseno);
		
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(),"System error : "+shareConfig.getString("hostName", ""), Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor edit = sharedLogin.edit();
			edit.putString("username", "");
			edit.putString("passwords", "");
			edit.putString("loginstatus", "");
			edit.commit();
			finish();
		} catch (Error er) {
			Toast.makeText(getApplicationContext(),"System error : "+shareConfig.getString("hostName", ""), Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor edit = sharedLogin.edit();
			edit.putString("username", "");
			edit.putString("passwords", "");
			edit.putString("loginstatus", "");
			edit.commit();
			finish();
		}
		

		// These reads still run after the catch blocks, because finish does not return early;
		// gusername is the name sent with every sp_sendsms call.
		gusername = sharedLogin.getString("username", "sa");
		gpassword = sharedLogin.getString("passwords", "sa");
		gloginstatus = sharedLogin.getString("loginstatus", "N");
		guserfullname = gusername;
	}

	
	
	/**
	 * Fetches up to 300 pending rows, oldest first: statusok "N" or empty, no senddate, and a
	 * scheduled date and time not later than now. The date and time are joined and compared as
	 * text, so the order holds only when both are stored in a fixed-width, most-significant-first
	 * form.
	 */
	public void LoadData() {
		String sql = "select toscreendate(willsenddate) as willsenddte,* from tblsmsmessagedaily where statusok in ('N','') and senddate = '' and willsenddate||willsendtime  <= (togetdate()||togettime()) ";
		sql += " order by willsenddate,willsendtime limit 300;";

		// Replaced before the request; with the empty catch, a network, JSON or missing-column
		// error leaves an empty list, or keeps only the rows added before the failing one.
		MyArrList = new ArrayList<>();
		try {
			String data = webservice.Execute(gwebhosting,gConfig,"select",sql);
			JSONArray Rs = new JSONArray(data);

			for (int irows = 0; irows < Rs.length(); ++irows) {
				final JSONObject rows = Rs.getJSONObject(irows);
				HashMap<String, String>  map;
				map = new HashMap<>();
				map.put("mobileno", rows.getString("mobileno"));
				map.put("contractno", rows.getString("contractno"));
				map.put("arname", rows.getString("arname"));
				map.put("message", rows.getString("message"));
				// Takes the display date from the willsenddte alias made by toscreendate; the raw
				// willsenddate is not kept.
				map.put("senddate", rows.getString("willsenddte")); 
				map.put("sendtime", rows.getString("willsendtime")); 
				map.put("keyno", rows.getString("keyno")); 
				// Every fetched row starts ticked, so sending right after a load sends them all.
				map.put("sended", "Y");
				
				MyArrList.add(map);
			}

		} catch (Exception ex) {
		}

		listView.setAdapter(new ListAdapter(MainActivity.this));
	}

	/**
	 * Same query as LoadData but limited to the single oldest pending row, so each automatic tick
	 * handles at most one message.
	 */
	public void LoadDataOne() {
		String sql = "select toscreendate(willsenddate) as willsenddte,* from tblsmsmessagedaily where statusok in ('N','') and senddate = '' and willsenddate||willsendtime  <= (togetdate()||togettime()) ";
		sql += " order by willsenddate,willsendtime limit 1;";

		MyArrList = new ArrayList<>();
		try {
			String data = webservice.Execute(gwebhosting,gConfig,"select",sql);
			JSONArray Rs = new JSONArray(data);

			for (int irows = 0; irows < Rs.length(); ++irows) {
				final JSONObject rows = Rs.getJSONObject(irows);
				HashMap<String, String>  map;
				map = new HashMap<>();
				map.put("mobileno", rows.getString("mobileno"));
				map.put("contractno", rows.getString("contractno"));
				map.put("arname", rows.getString("arname"));
				map.put("message", rows.getString("message"));
				map.put("senddate", rows.getString("willsenddte")); 
				map.put("sendtime", rows.getString("willsendtime")); 
				map.put("keyno", rows.getString("keyno")); 
				map.put("sended", "Y");
				
				MyArrList.add(map);
			}

		} catch (Exception ex) {
		}

		listView.setAdapter(new ListAdapter(MainActivity.this));
	}


	/**
	 * Reads the MyArrList field on each call, so it shows whatever list is current; getItem
	 * returns the position, not the row map.
	 */
	public class ListAdapter extends BaseAdapter {
		private Context context;

		public ListAdapter(Context c) {
			context = c;
		}

		@Override
		public int getCount() {
			return MyArrList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_mainlist, null);
			}

			TextView tmobileno;
			TextView tarname;
			TextView tcontractno;
			TextView tmessage;
			TextView tsenddate;
			TextView tsendtime;
			CheckBox chksend;
			tmobileno = (TextView) convertView.findViewById(R.id.mobileno);
			tmobileno.setText(MyArrList.get(position).get("mobileno"));
			tarname = (TextView) convertView.findViewById(R.id.arname);
			tarname.setText(MyArrList.get(position).get("arname"));
			tcontractno = (TextView) convertView.findViewById(R.id.contractno);
			tcontractno.setText(MyArrList.get(position).get("contractno"));
			tmessage = (TextView) convertView.findViewById(R.id.text_message);
			tmessage.setText(MyArrList.get(position).get("message"));
			tsenddate = (TextView) convertView.findViewById(R.id.senddate);
			tsenddate.setText(MyArrList.get(position).get("senddate"));
			tsendtime = (TextView) convertView.findViewById(R.id.sendtime);
			tsendtime.setText(MyArrList.get(position).get("sendtime"));
			chksend = (CheckBox) convertView.findViewById(R.id.chk_send);
			// The tick is kept in the row's data, as the view is reused for other rows when the list scrolls
			final HashMap<String, String> row = MyArrList.get(position);
			// The state is set before the new listener is attached, and the listener is replaced
			// at each bind, so a recycled view writes only into the row it now shows.
			chksend.setChecked(row.get("sended").equals("Y"));
			chksend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					row.put("sended", ((CheckBox) v).isChecked() ? "Y" : "N");
				}
			});

			return convertView;
		}
	}
	
	/**
	 * Delegates to sendToSms; true means the message was handed to SmsManager.
	 */
	private boolean sendSMS(String phoneNumber, String message)
	{

		return sendToSms(phoneNumber,message);
	     }
	
	 /**
	  * Loads one row first so it shows before the first tick. A delay of 0 sends at once, then
	  * every gperiod ms: with 2000, at most one message about every 2 seconds. Each run posts to
	  * handler, so SendMessageauto runs on the main thread.
	  */
	 public void doTask() {
		 
		 LoadDataOne();

	        // Auto Repeat Save
	        timetask = new TimerTask() {
	            @Override
	            public void run() {
	                handler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                    	SendMessageauto();
	                        // This 100 ms sleep blocks the main thread after each send.
	                        try { Thread.sleep(100); } catch (InterruptedException e) { }
	                    }
	                });
	            }
	        };

	        // schedule with a period uses fixed delay: a late tick pushes the next one back rather
	        // than bunching runs together.
	        timer.schedule(timetask, 0, gperiod); //The repeated task starts running
	        Toast.makeText(getApplicationContext(),"กำลังส่งข้อความ ... ", Toast.LENGTH_SHORT).show();
	    }

	    /**
	     * Cancelling stops future runs; a runnable already posted to the handler still runs once.
	     */
	    public void stopTask() {
	        if (timetask != null) {
	        	 timetask.cancel();
	        }
	    }

	    @Override
	    protected void onDestroy() {
	        // Ends the timer thread; the timer cannot schedule again, which is fine since the
	        // activity is gone.
	        timer.cancel();
	        super.onDestroy();
	    }

	    /** 
	 * Send a SMS. 
	 * @param phoneno 
	 * The receiver number. 
	 * @param msg 
	 * The message text. 
	 * @return true when the message was handed to the system to send.
	 */ 
	private boolean sendToSms(String  phoneno, String msg) { 
		// Sends only when isSimExists reports a ready SIM. divideMessage splits long text into
		// SMS-sized parts sent as one multipart message. With null intents there is no sent or
		// delivery callback, so true means handed over, not delivered.
		if (isSimExists()) { 
			try { 
				SmsManager smsMgr = SmsManager.getDefault(); 
				smsMgr.sendMultipartTextMessage(phoneno, null, smsMgr.divideMessage(msg), null, null); 
				return true;
			} catch (Exception e) { 
				Toast.makeText(this, e.getMessage()+"!\nFailed to send SMS", Toast.LENGTH_LONG).show(); 
				e.printStackTrace(); 
			} 
		} else { 
			Toast.makeText(this, "Cannot send SMS", Toast.LENGTH_LONG).show(); 
		} 
		return false;
	}

	/** 
	 * Check if any SIM in the device. 
	 * @return true when the SIM is ready. 
	 */ 
	public boolean isSimExists() { 
		// Only SIM_STATE_READY gives true; any other state, such as a locked SIM, leaves the flag
		// false.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		int simState = telephonyManager.getSimState(); 

		boolean flag = false; 
		switch (simState) { 
		case TelephonyManager.SIM_STATE_ABSENT: flag = false; break;
		case TelephonyManager.SIM_STATE_READY: flag = true; break;
		case TelephonyManager.SIM_STATE_UNKNOWN: flag = false; break;
		} 

		return flag; 
	}

	 @Override
	 public void onBackPressed() { 
	 // Back is swallowed with a toast instead of calling super, so the activity closes only
	 // through the exit or logout buttons.
	 Toast.makeText(getApplicationContext()," คุณไม่สามารถออกจากระบบ จากปุ่มนี้ ", Toast.LENGTH_SHORT).show(); 
	 }

}
