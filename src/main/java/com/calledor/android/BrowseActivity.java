package com.calledor.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown to a user who declined the privacy terms: nothing that needs consent runs here. Asking to
 * read the terms again returns RESULT_OK, and SplashActivity shows them again.
 */
public class BrowseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(0xFFFFFFFF);

        TextView tip = new TextView(this);
        tip.setText("您需要同意隐私政策后才能使用" + getString(R.string.app_name) + "的全部服务");
        tip.setTextColor(0xFF444444);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(48, 0, 48, 48);
        layout.addView(tip);

        TextView agree = new TextView(this);
        agree.setText("查看隐私政策");
        agree.setTextColor(0xFFFFFFFF);
        agree.setBackgroundColor(0xFF1E6FD9);
        agree.setGravity(Gravity.CENTER);
        agree.setPadding(48, 24, 48, 24);
        agree.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        layout.addView(agree);
        setContentView(layout);
    }
}
