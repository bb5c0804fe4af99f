package com.evteza.hellokid.ui;

import android.os.Bundle;

import com.evteza.cloud.campus.R;
import com.evteza.hellokid.ui.base.FacePageActivity;

/**
 * Attendance by face for the rule in the "kqId" extra.
 */
public class FaceOneToNActivity extends FacePageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_one_to_n);
        initView();
    }
}
