/*
 * Shows a feedback form with the device name, the phone model and OS release, the app label and
 * version, and device version detail when present. It also has a checkbox for attaching the log
 * file. The checkbox is shown and pre-checked only when a non-empty log file exists. Send switches
 * off log capture and builds the mail body from these fields plus the user's description. It then
 * starts an ACTION_SEND email Intent, attaching the log through a FileProvider URI when the box is
 * checked. After a send, Back returns to the feedback menu; before one, it goes back a single
 * step.
 */
package com.zalrirel.android.app.base.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.io.File;
import java.util.Date;

public class FragmentFeedback extends AbstractDeviceFragment implements View.OnClickListener {
    public static final String TAG = "FragmentFeedback";

    public final static String KEY_DEVICE_TITLE = "key.device.title";
    public final static String KEY_DEVICE_DETAIL = "key.device.detail";

    private String mPhoneVersion;
    private String mAppVersion;
    private String mCurrentVersion;

    private String mDeviceName;
    /**
     * This is set on Send and decides how far Back unwinds the back stack.
     */
    private boolean mSentDone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_feedback, container, false);
        // This must run before the text views below are filled, because they read the fields it
        // sets.
        initInfo();
        result.findViewById(R.id.back).setOnClickListener(this);
        ((TextView)result.findViewById(R.id.title)).setText(R.string.feedback);
        ((TextView)result.findViewById(R.id.action)).setText(R.string.send);
        result.findViewById(R.id.action).setOnClickListener(this);

        ((TextView)result.findViewById(R.id.device_name)).setText(mDeviceName);
        ((TextView)result.findViewById(R.id.phone_version)).setText(mPhoneVersion);
        ((TextView)result.findViewById(R.id.app_version)).setText(mAppVersion);
        TextView currentView = (TextView) result.findViewById(R.id.device_version);
        // An empty detail, as passed when no device was chosen, hides the version row.
        if (TextUtils.isEmpty(mCurrentVersion)) {
            currentView.setVisibility(View.GONE);
        } else {
            currentView.setVisibility(View.VISIBLE);
            currentView.setText(mCurrentVersion);
        }

        initAttachLogCheckBox(result);
        return result;
    }

    private void initAttachLogCheckBox(View result) {
        CheckBox checkBox = (CheckBox) result.findViewById(R.id.attach_log);

        File logFile = LogExt.getLogFile();
        // The log counts only when it is a regular file with at least one byte. The checkbox label
        // then includes its last-modified time.
        if (logFile.isFile() && logFile.length() > 0) {
            checkBox.setChecked(true);
            checkBox.setText(getString(R.string.attach_log_file, DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(logFile.lastModified()))));
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setChecked(false);
            checkBox.setVisibility(View.GONE);
        }
    }

    private void initInfo() {
        mAppVersion = getAppVersionName();
        // The model name and the Android release, joined by one space.
        mPhoneVersion = Build.MODEL + " " + Build.VERSION.RELEASE;
        mCurrentVersion = getArguments().getString(KEY_DEVICE_DETAIL);
        mDeviceName = getArguments().getString(KEY_DEVICE_TITLE);
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            hideKeyboard();

            if (mSentDone) {
                // This pops up to and including the transaction named FragmentFeedbackMenu.TAG,
                // which is the menu-to-Q1 step, so the menu screen comes back.
                getFragmentManager().popBackStack(FragmentFeedbackMenu.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                getFragmentManager().popBackStack();
            }
        } else if (id == R.id.action) {
            // Any capture started from the menu is turned off when the mail is composed.
            if (LogExt.isLogToFileEnabled()) {
                LogExt.logToFile(false);
            }

            sendMail(getDetail());
            hideKeyboard();
            // This is set even when no mail client was found, because sendMail reports no outcome.
            mSentDone = true;
        }
    }

    /**
     * When no device was chosen, mCurrentVersion is empty, which leaves a blank line before the
     * description heading.
     */
    private String getDetail() {
        return getString(R.string.basic_info) + "\n" +
                mDeviceName + "\n" +
                mPhoneVersion + "\n" +
                mAppVersion + "\n" +
                mCurrentVersion + "\n\n" +
                getString(R.string.problem_description) + "\n" +
                getTextOfEditText(R.id.detail);
    }

    private String getTextOfEditText(int id) {
        // The description field is found through the Activity's view tree, unlike sendMail, which
        // uses getView().
        EditText editText = (EditText) getActivity().findViewById(id);
        return editText.getText().toString();
    }

    public void sendMail(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.mail_to)});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title));
        intent.putExtra(Intent.EXTRA_TEXT, text);

        // With no view, the checkbox cannot be read, so the method returns without sending.
        if (getView() == null) {
            return;
        }

        CheckBox checkBox = getView().findViewById(R.id.attach_log);
        if (checkBox.isChecked()) {
            File file = LogExt.getLogFile();
            if (file.isFile() && file.length() > 0) {
                // The authority is the package name plus ".fileprovider" and must match the
                // provider declared for the app. The read-grant flag lets the receiving app open
                // the URI.
                Uri uri = FileProvider.getUriForFile(getContext(), getActivity().getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        }

        // A null result means no installed app handles the Intent, so a toast is shown instead of
        // starting it.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Utils.showToast(getContext(), R.string.no_email_client);
        }
    }

    /**
     * Returns the label and versionName joined by a space, or "" when versionName is empty. If
     * getPackageInfo throws, both parts stay "" and the result is a single space.
     */
    public String getAppVersionName() {
        String name = "";
        String appName = "";

        try {
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            ApplicationInfo ai = pm.getApplicationInfo(getActivity().getPackageName(), 0);
            name = pi.versionName;
            appName = (String) pm.getApplicationLabel(ai);

            if (TextUtils.isEmpty(name)) {
                return "";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return appName + " " + name;
    }

    /**
     * Device events do not affect this form.
     */
    @Override
    public void onDeviceAdded(BleDevice device) {

    }

    @Override
    public void onDeviceUpdated(BleDevice device, int what, Object param) {

    }

    @Override
    public void onDeviceDeleted(BleDevice device) {

    }
}
