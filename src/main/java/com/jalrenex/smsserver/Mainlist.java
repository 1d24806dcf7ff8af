/*
 * Shows the activity_mainlist layout and holds no state or handlers.
 */
package com.jalrenex.smsserver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Mainlist extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainlist);
    }
}
