/*
 * Dialog that shows the three conditions the device search relies on: Bluetooth enabled, location
 * permission granted and a location provider active. Each row reads on or off in a colour and
 * shows its warning view only when the condition is off. The states are read once, while the view
 * is built. Its one action, cancel, dismisses it.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zalrirel.android.app.base.app.AbstractDialogFragment;

public class DialogFailToFindDevice extends AbstractDialogFragment implements View.OnClickListener{

    static final String TAG = "DialogFailToFindDevice";

    @Override
    protected String getLogTag(){

        return TAG;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The superclass's returned view is discarded; this layout is returned instead.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_fail_to_find_device, container, false);

        view.findViewById(R.id.action_cancel).setOnClickListener(this);

        TextView bluetoothState = (TextView)view.findViewById(R.id.bluetooth_state);

        View bluetoothWarning = view.findViewById(R.id.bluetooth_warning);

        if(isBleEnabled(getContext())){

            bluetoothState.setText(R.string.on);

            bluetoothState.setTextColor(Color.GREEN);

            bluetoothWarning.setVisibility(View.GONE);

        }
        else{

            bluetoothState.setText(R.string.off);

            bluetoothState.setTextColor(Color.RED);

            bluetoothWarning.setVisibility(View.VISIBLE);

        }

        TextView permState = (TextView)view.findViewById(R.id.location_permission_state);

        View permWarning = view.findViewById(R.id.location_permission_warning);

        // From Android 12 (API S) the permission row always reads on; the permission check runs
        // only on older releases.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){

            if(!isLocationPermissionEnabled()){

                permState.setText(R.string.off);

                permState.setTextColor(Color.RED);

                permWarning.setVisibility(View.VISIBLE);

            }
            else{

                permState.setText(R.string.on);

                permState.setTextColor(Color.GREEN);

                permWarning.setVisibility(View.GONE);

            }

        }
        else{

            permState.setText(R.string.on);

            permState.setTextColor(Color.GREEN);

            permWarning.setVisibility(View.GONE);

        }

        TextView serviceState = (TextView)view.findViewById(R.id.location_service_state);

        View serviceWarning = view.findViewById(R.id.location_service_warning);

        if(isLocationServiceEnabled()){

            serviceState.setText(R.string.on);

            serviceState.setTextColor(Color.GREEN);

            serviceWarning.setVisibility(View.GONE);

        }
        else{

            serviceState.setText(R.string.off);

            // A disabled location service shows in orange, where the other off states use red.
            serviceState.setTextColor(getResources().getColor(R.color.orange));

            serviceWarning.setVisibility(View.VISIBLE);

        }

        return view;

    }

    /**
     * Reads the adapter's enabled state from the system BluetoothManager.
     */
    private boolean isBleEnabled(Context context){

        return ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter()
                .isEnabled();

    }

    private boolean isLocationPermissionEnabled(){

        // Below Android 10 (API Q) coarse location is checked, and from Q on fine location. For
        // example, API 28 checks ACCESS_COARSE_LOCATION and API 30 checks ACCESS_FINE_LOCATION.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
                : ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;

    }

    private boolean isLocationServiceEnabled(){

        LocationManager locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);

        // The service counts as on if either the network or the GPS provider is enabled.
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

    }

    @Override
    public void onClick(View view){

        if(view.getId() == R.id.action_cancel){

            dismiss();

        }

    }





}
