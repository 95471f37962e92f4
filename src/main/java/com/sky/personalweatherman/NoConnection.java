/*
 * Shown when there is no internet. Its refresh button checks the connection again and, only when
 * one is available, relaunches the app from its launcher activity; otherwise the tap does nothing.
 */
package com.sky.personalweatherman;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class NoConnection extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_connection);

        ImageView btnRefresh = findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(CheckConnection.checkConnection(getApplicationContext())){
                    Context context = getBaseContext();
                    // The launch intent gets CLEAR_TOP and CLEAR_TASK so the existing task, this
                    // screen included, is replaced by a fresh start of the launcher activity
                    // instead of stacking on top of it.
                    Intent i = context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }
            }
        });
    }
}
