/*
 * Abstract screen base that places an AttendanceFragment in the faceContent container and passes
 * it the kqId intent extra. It forwards liveness results to that fragment, and the fragment's NIR
 * camera requests to the FaceUiActivity base it extends.
 */
package com.evteza.hellokid.ui.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.example.datalibrary.fragment.BaseFragment;
import com.example.datalibrary.model.LivenessModel;
import com.evteza.cloud.campus.R;
import com.evteza.hellokid.ui.AttendanceFragment;

import java.util.List;

public abstract class FacePageActivity extends FaceUiActivity implements View.OnClickListener, BaseFragment.BaseFragmentListener {
    private TextView preText;
    protected BaseFragment preFragment;

    @Override
    protected void initView() {
        super.initView();
        // A missing extra yields 0, and that 0 is still handed to the fragment.
        int kqId = getIntent().getIntExtra("kqId", 0);
        findViewById(R.id.btn_back).setOnClickListener(this);
        preText = findViewById(R.id.preview_text);
        preText.setOnClickListener(this);
        preText.setTextColor(Color.parseColor("#000000"));
        preFragment = new AttendanceFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("kqId", kqId);
        preFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.faceContent, preFragment).commit();
    }

    /**
     * preFragment is only set in initView, so this must not run before initView. The batch is
     * stored here as well as passed on to the fragment.
     */
    protected void upLoad(List<LivenessModel> models) {
        this.lastModels = models;
        preFragment.upLoad(models);
    }


    @Override
    public void onClick(View view) {
        // Only the back button is acted on; clicks on the preview text reach this method and are
        // ignored.
        if (view.getId() == R.id.btn_back) {
            this.finish();
        }
    }

    @Override
    public void onOpenNirCamera(TextureView textureView) {
        openNirCamera(textureView);
    }
}
