package com.bririlin.bibicargo.bibi;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Base of the screens: the title bar of R.layout.title_bar, a wait dialog and a request queue.
 */
public class BaseActivity extends AppCompatActivity {

    private ProgressDialog waitDialog;
    private RequestQueue requestQueue;

    public void setTopTitle(String title) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }

    /**
     * Shows the title bar's back button, which closes the screen.
     */
    public void setBackButtonVISIBLE() {
        View back = findViewById(R.id.iv_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void showWait(boolean show) {
        if (waitDialog == null) {
            waitDialog = new ProgressDialog(this);
            waitDialog.setMessage("請稍候...");
        }
        if (show) {
            waitDialog.show();
        } else {
            waitDialog.dismiss();
        }
    }

    /**
     * The screen's one request queue, made at its first request and stopped when the screen goes.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }
}
