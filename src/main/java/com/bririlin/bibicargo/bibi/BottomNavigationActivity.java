package com.bririlin.bibicargo.bibi;

import android.os.Bundle;

import com.bririlin.bibicargo.bibi.ui.dashboard.DashboardFragment;

/**
 * The main screen after login. It shows the news list, its only tab in this code.
 */
public class BottomNavigationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new DashboardFragment()).commit();
        }
    }
}
