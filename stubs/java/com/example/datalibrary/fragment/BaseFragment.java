// Stand-in for the Baidu face SDK companion library's BaseFragment (not served anywhere): a
// Fragment that inflates getContentLayout(), calls initView, and while shown hands the device's
// location updates to updateLocation.
package com.example.datalibrary.fragment;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.example.datalibrary.model.LivenessModel;

import java.util.List;

public abstract class BaseFragment extends Fragment implements LocationListener {

    public interface BaseFragmentListener {
        void onOpenNirCamera(TextureView textureView);
    }

    /**
     * A layout id.
     */
    protected abstract Object getContentLayout();

    protected void initView(View viewRoot) {
    }

    /**
     * The faces of one camera frame, on the engine's thread.
     */
    public void upLoad(List<LivenessModel> livenessModelList) {
    }

    public void updateLocation(double lat, double lon) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate((Integer) getContentLayout(), container, false);
        initView(view);
        return view;
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public void onResume() {
        super.onResume();
        LocationManager manager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, 1000, 0, this);
        }
    }

    @Override
    public void onPause() {
        ((LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onPause();
    }

    @Override
    public void onLocationChanged(Location location) {
        updateLocation(location.getLatitude(), location.getLongitude());
    }
}
