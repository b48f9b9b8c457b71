/*
 * Shows each connected heater with its hardware, firmware and software versions and an update
 * button that opens a firmware update dialog for it. onStart rebuilds mHeaterList from the device
 * manager, state updates add or remove heaters as they connect or drop, and the adapter reads the
 * list directly after each notifyDataSetChanged. Whether a row's button is enabled is decided in
 * getView from the support_firmware_update resource and FirmwareUpdateHelper, so it is checked
 * again each time the row is bound.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrirel.android.app.base.app.AbstractDeviceListFragment;
import com.zalrirel.android.app.base.app.DialogFirmwareUpdate;
import com.zalrirel.android.app.base.service.ble.FirmwareUpdateHelper;
import com.zalrirel.android.app.heater.service.Heater3;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.service.heater.Heater;
import com.zalrirel.android.util.LogExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the connected devices and their firmware versions. From here, you can
 * initiate a new firmware update.
 * 
 */
public class FragmentFirmwareUpdate extends AbstractDeviceListFragment implements View.OnClickListener {
	public static final String TAG = "FragmentFirmwareUpdate";

	private List<Heater> mHeaterList = new ArrayList<Heater>();
	/**
	 * Read once from resources in onActivityCreated; false disables every update button.
	 */
	private boolean mSupportFirmwareUpdate;
	
	@Override
	protected String getLogTag() {
		return TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_firmware_update, container, false);
        view.findViewById(R.id.back).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.title)).setText(R.string.firmware_update);
        return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setListAdapter(new ListAdapter(this.getActivity()));
		mSupportFirmwareUpdate = this.getActivity().getResources().getBoolean(R.bool.support_firmware_update);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		mHeaterList.clear();
		
		for(BleDevice d : mDeviceManager.getDeviceMap().values()){
			// Unlike the choose-device list, OTA heaters are kept, since they may need a forced
			// update; each device is cast to Heater.
			if(d.getState() == BleDevice.State.CONNECTED){
				mHeaterList.add((Heater)d);
			}
		}
		//Sort the device list
		Collections.sort(mHeaterList, sDeviceListComparator);
		((ListAdapter)this.getListAdapter()).notifyDataSetChanged();
	}
	
	@Override public void onDeviceAdded(BleDevice device){
	}
	
	@Override public void onDeviceDeleted(BleDevice device){
		if(mHeaterList.remove(device)){
			((ListAdapter)this.getListAdapter()).notifyDataSetChanged();
		}
	}
	
	@Override public void onDeviceUpdated(BleDevice device, int what, Object obj){
		switch(what){
		case BleDevice.UpdateType.STATE:
			if(device.getState() == BleDevice.State.CONNECTED){
				// The contains check prevents duplicates, and the list is re-sorted after each
				// addition.
				if(!mHeaterList.contains(device)){
					mHeaterList.add((Heater)device);
					Collections.sort(mHeaterList, sDeviceListComparator);
					((ListAdapter)this.getListAdapter()).notifyDataSetChanged();
				}
			}else if(mHeaterList.remove(device)){
				((ListAdapter)this.getListAdapter()).notifyDataSetChanged();
			}
			break;
		}
	}
	
	private void showFirmwareUpdateDialog(Heater device){
		DialogFragment dialog;
		// Heater3 devices get DialogFirmwareUpdate2 and all others DialogFirmwareUpdate; both
		// receive the address and use the same tag.
		if(device instanceof Heater3){
			dialog = new DialogFirmwareUpdate2();
		}else{
			dialog = new DialogFirmwareUpdate();
		}

		Bundle arguments = new Bundle();
		arguments.putString("key.device.address", device.getAddress());
		dialog.setArguments(arguments);
		dialog.show(getFragmentManager(), "DialogFirmwareUpdate");
	}
	
	@Override public void onClick(View v)
	{
		if(v.getId() == R.id.back)
		{
			this.getFragmentManager().popBackStack();
		}
	}
	
	private class ListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		public ListAdapter(Activity activity)
		{
			mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override public int getCount()
		{
			return mHeaterList.size();
		}
		
		@Override public Object getItem(int position)
		{
			return mHeaterList.get(position);
		}
		
		@Override public long getItemId(int position)
		{
			return position;
		}
		
		@Override public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if(view == null)
			{
				// Inflated with the parent but not attached, so the row layout's parameters apply.
				view = mInflater.inflate(R.layout.list_item_firmware_update, parent, false);
			}
			//Update each element
			final Heater heater = mHeaterList.get(position);
			((TextView)view.findViewById(R.id.update_name)).setText(heater.getName());
			((TextView)view.findViewById(R.id.update_version)).setText(
				FragmentFirmwareUpdate.this.getString(R.string.firmware_version, 
				heater.getProfile().getDeviceRevision().getHardwareVersion(),
				heater.getProfile().getDeviceRevision().getFirmwareVersion(),
				heater.getProfile().getDeviceRevision().getSoftwareVersion()));
			Button button = (Button)view.findViewById(R.id.button_update);
			/*
			The firmware update can be switched off by the value: support_firmware_update.
			When enabled, a device can be updated if it has an update, or if it is in
			OTA mode and can be force-updated.
			*/
			if(mSupportFirmwareUpdate 
				&& (FirmwareUpdateHelper.hasUpdate(heater) 
					|| (Heater3.isDeviceInOtaMode(heater) && FirmwareUpdateHelper.canForceUpdate(heater)) 
				)){
				// A recycled row may keep an older listener, but a disabled button cannot be
				// clicked, so a stale listener does not fire.
				button.setEnabled(true);
				button.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						LogExt.d(TAG, "onClick()");
						showFirmwareUpdateDialog(heater);
					}
				});
			}else{
				button.setEnabled(false);
			}
			
			return view;
		}	
	}
}
