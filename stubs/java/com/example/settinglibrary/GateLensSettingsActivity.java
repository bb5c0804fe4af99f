// Stand-in for the Baidu face SDK companion library's camera settings screen (not served
// anywhere): shows the camera settings it was started with.
package com.example.settinglibrary;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GateLensSettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(key).append(": ").append(extras.get(key)).append('\n');
            }
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
