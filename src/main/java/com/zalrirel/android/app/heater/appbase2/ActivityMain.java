/*
 * Runs the app's start-up sequence and its Bluetooth scan on top of AbstractMainActivity. A
 * welcome fragment shows first; when onWelcomeTimeout fires, the main fragment replaces it, and on
 * first run the setup wizard is added above it. Once welcome and wizard are both done, scanning
 * starts if permission is held, and explainPermission is called if it is not. onStart and onStop
 * restart and stop the scan as the activity becomes visible or hidden.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zalrirel.android.app.base.app.AbstractMainActivity;
import com.zalrirel.android.app.base.app.DeviceManager;
import com.zalrirel.android.app.heater.appbase.HeaterManager;
import com.zalrirel.android.app.heater.service.HeaterService;

/**
 *   Main Activity
 */
public class ActivityMain extends AbstractMainActivity
        implements FragmentWizard.WizardDoneListener{

    /**
     * Set in onWelcomeTimeout from the stored Config flag, or in onWizardDone. Together with
     * mWelcomeDone it decides whether onStart restarts scanning.
     */
    private boolean mWizardDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    protected DeviceManager createDeviceManager(AppCompatActivity activity) {

        return new HeaterManager(activity);

    }

    @Override
    protected void showWelcomeFragment() {

        Fragment fragment = new FragmentWelcome();

        String tag = "FragmentWelcome";

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_main_container, fragment, tag)
                .commit();

    }

    @Override
    protected void showMainFragment() {

        Fragment fragment = new FragmentMain();

        String tag = "FragmentMain";

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_main_container, fragment, tag)
                .commit();

    }

    @Override
    protected Class getServiceClass() {

        return HeaterService.class;

    }




    /**
     * When the wizard is already done, this takes the same permission path as onWizardDone: record
     * the permission on the device manager, offer to enable Bluetooth, then scan.
     */
    @Override   //override definition in parent class
    public void onWelcomeTimeout(){

        mWelcomeDone = true;

        showMainFragment();

        if(Config.isWizardDone(this)){

            mWizardDone = true;

            if(hasPermission()){

                mDeviceManager.setHasPermission(true);

                launchEnableBluetoothDialogIfNeed();

                getDeviceManager().startScan();

            }
            else {

                explainPermission();

            }

        }
        else{

            showWizardFragment();

        }

    }

    /**
     * Uses add rather than replace, so FragmentMain stays in the container underneath. The tag
     * must match the lookup in onWizardDone that removes this fragment.
     */
    public void showWizardFragment(){

        Fragment fragment = new FragmentWizard();
        String tag = "FragmentWizard";

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.activity_main_container, fragment, tag)
                .commit();

    }

    /**
     * Restarts scanning when the activity comes back to the foreground, but only after welcome and
     * wizard are both finished and permission is held. onStop stops the scan each time.
     */
    @Override
    public void onStart(){

        super.onStart();

        if(mWelcomeDone && mWizardDone){

            if(hasPermission()) {

                getDeviceManager().startScan();

            }

        }

    }

    @Override
    public void onStop(){

        super.onStop();

        getDeviceManager().stopScan();

    }

    @Override
    public void onWizardDone(){ //implemented in FragmentWizard.WizardDoneListener

        mWizardDone = true;

        // Saving the flag makes each later onWelcomeTimeout skip the wizard.
        Config.setWizardDone(this);

        getSupportFragmentManager()
                .beginTransaction()
                .remove(getSupportFragmentManager().findFragmentByTag("FragmentWizard"))
                .commit();

        if(hasPermission()){

            getDeviceManager().setHasPermission(true);

            launchEnableBluetoothDialogIfNeed();

            getDeviceManager().startScan();

        }
        else{

            explainPermission();

        }

    }

    @Override
    protected void executeAfterPermissionGranted() {

        launchEnableBluetoothDialogIfNeed();

        getDeviceManager().startScan();


    }

    @Override
    protected boolean hasWelcomeFragment() {

             return true;
    }

}
