/*
 * Lists connected heaters for one follow-up page, chosen by the filter id in the arguments, and
 * opens that page for the tapped heater. onStart rebuilds mHeaterList from the device manager
 * through addHeaterIfNeed, sorts it and refreshes the adapter. onDeviceUpdated and onDeviceDeleted
 * then keep the list in step as heaters connect, disconnect, are renamed or are removed. The
 * adapter reads mHeaterList directly, so each change to it is followed by notifyDataSetChanged.
 * Follow-up pages get the heater's address under "key.device.address", except feedback, which gets
 * the name and a version string.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.AbstractDeviceListFragment;
import com.zalrirel.android.app.base.app.FragmentFeedback;
import com.zalrirel.android.app.heater.service.Heater3;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.service.heater.Heater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Choose device for operations 
 */
public class FragmentChooseDevice extends AbstractDeviceListFragment implements View.OnClickListener {
	public static final String TAG = "FragmentChooseDevice";

	/**
	 * Values passed under KEY_FILTER; each decides which heaters are listed and which page a tap
	 * opens.
	 */
	public static final int FILTER_ID_TILT_SENSITIVITY = 0;
	public static final int FILTER_ID_CHANGE_PASSWORD = 1;
	public static final int FILTER_ID_RENAME = 2;
	public static final int FILTER_ID_Feedback = 3;
	
	public static final String KEY_FILTER = "key.filter";
	
	private List<Heater> mHeaterList = new ArrayList<Heater>();
	//Filter 
	private int mFilterId = -1;
	
	@Override
	protected String getLogTag() {
		return TAG;
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_choose_device, container, false);
        view.findViewById(R.id.back).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.title)).setText(R.string.choose_device);
        return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setListAdapter(new ListAdapter(this.getActivity()));
		//Get the filter id
		mFilterId = getArguments().getInt(KEY_FILTER, -1);
	}
	
	@Override public void onStart(){
		super.onStart();
		
		// Clearing first keeps repeated onStart calls from listing a heater twice.
		mHeaterList.clear();
		
		for(BleDevice d : mDeviceManager.getDeviceMap().values()){
			// Every device in the manager's map is cast to Heater, so the map must hold only
			// Heater instances.
			this.addHeaterIfNeed((Heater)d);
		}
		//Sort the device list
		Collections.sort(mHeaterList, sDeviceListComparator);
		((ListAdapter)this.getListAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Returns true only when the heater was newly added, and callers refresh the adapter only
	 * then. A heater that is not connected, already listed, or not accepted by the current filter
	 * gives false.
	 */
	private boolean addHeaterIfNeed(Heater heater){
		if(heater.getState() != BleDevice.State.CONNECTED){
			return false;
		}
		switch(mFilterId){
		case FILTER_ID_TILT_SENSITIVITY:
			// Tilt needs tilt support and no OTA mode; the duplicate check runs before the OTA
			// check.
			if(heater.isTiltSupported() && !mHeaterList.contains(heater)){
				if(Heater3.isDeviceInOtaMode(heater)){
					//Can NOT update heater which is in OTA mode.
					return false;
				}
				mHeaterList.add(heater);
				return true;
			}
			break;
		case FILTER_ID_CHANGE_PASSWORD:
		case FILTER_ID_RENAME:
			if(!mHeaterList.contains(heater)){
				// Password change and rename accept any connected heater except one in OTA mode.
				if(Heater3.isDeviceInOtaMode(heater)){
					//Can NOT update heater which is in OTA mode.
					return false;
				}
				mHeaterList.add(heater);
				return true;
			}
			break;
		case FILTER_ID_Feedback:
			// Feedback does not exclude OTA heaters, so its list can be longer than the others.
			if(!mHeaterList.contains(heater)){
				mHeaterList.add(heater);
				return true;
			}
			break;
		}
		return false;
	}
	
	@Override public void onDeviceAdded(BleDevice device){
	}
	
	@Override public void onDeviceDeleted(BleDevice device){
		// remove reports whether the device was listed, so the adapter refreshes only when
		// something left the list.
		if(mHeaterList.remove(device)){
			((ListAdapter)this.getListAdapter()).notifyDataSetChanged();
		}
	}
	
	@Override public void onDeviceUpdated(BleDevice device, int what, Object obj){
		switch(what){
		case BleDevice.UpdateType.STATE:
			// A connected heater is appended at the end without sorting, and keeps that place
			// until the next NAME update or onStart.
			if(device.getState() == BleDevice.State.CONNECTED){
				//addHeaterIfNeed will return false for OTA heater too
				if(addHeaterIfNeed((Heater)device)){
					((ListAdapter)this.getListAdapter()).notifyDataSetChanged();
				}
			}else if(mHeaterList.remove(device)){
				((ListAdapter)this.getListAdapter()).notifyDataSetChanged();
			}
			break;
		case BleDevice.UpdateType.NAME:
			// Re-sorts on every name change, even of a heater that is not listed.
			Collections.sort(mHeaterList, sDeviceListComparator);
			((ListAdapter)this.getListAdapter()).notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	
	//Handle the ui element click event
	@Override public void onClick(View v)
	{
		if(v.getId() == R.id.back)
		{
			this.getFragmentManager().popBackStack();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes the same mHeaterList the adapter shows, so both must be changed
		// together.
		Heater h = mHeaterList.get(position);
		switch(mFilterId){
		case FILTER_ID_TILT_SENSITIVITY:
			this.showTiltSensitivityFragment(h);
			break;
		case FILTER_ID_CHANGE_PASSWORD:
			this.showChangePasswordFragment(h);
			break;
		case FILTER_ID_RENAME:
			this.showRenameFragment(h);
			break;
		case FILTER_ID_Feedback: 
			showFeedbackFragment(h);
			break;
		}
	}
	
	private void showFeedbackFragment(Heater heater) {
		FragmentFeedback fragment = new FragmentFeedback();
		Bundle arguments = new Bundle();

		// The detail string is the firmware_version text filled with hardware, firmware and
		// software versions, in that order.
		String detail = this.getString(R.string.firmware_version,
			heater.getProfile().getDeviceRevision().getHardwareVersion(),
			heater.getProfile().getDeviceRevision().getFirmwareVersion(),
			heater.getProfile().getDeviceRevision().getSoftwareVersion());
		String title = heater.getName();
		//put the detailed information
		arguments.putString("key.device.detail", detail);
		arguments.putString("key.device.title", title);

		fragment.setArguments(arguments);

		// Each page replaces this one in setting_content_container and is put on the back stack,
		// so back returns to this list.
		this.getFragmentManager().beginTransaction()
			.replace(R.id.setting_content_container, fragment, "FragmentFeedback")
			.addToBackStack("FragmentFeedback")
			.commit();
	}
	
	private void showRenameFragment(Heater heater){
		//Change the fragment 
		FragmentRename fragment = new FragmentRename();
		Bundle arguments = new Bundle();
		arguments.putString("key.device.address", heater.getAddress());
		fragment.setArguments(arguments);
		
		this.getFragmentManager().beginTransaction()
			.replace(R.id.setting_content_container, fragment, "FragmentRename")
			.addToBackStack("FragmentRename")
			.commit();
	}
	
	private void showChangePasswordFragment(Heater heater){
		//Change the fragment 
		FragmentChangePassword fragment = new FragmentChangePassword();
		Bundle arguments = new Bundle();
		arguments.putString("key.device.address", heater.getAddress());
		fragment.setArguments(arguments);
		
		this.getFragmentManager().beginTransaction()
			.replace(R.id.setting_content_container, fragment, FragmentChangePassword.TAG)
			.addToBackStack(FragmentChangePassword.TAG)
			.commit();
	}

	private void showTiltSensitivityFragment(Heater heater){
		//Change the fragment 
		FragmentTiltSensitivity fragment = new FragmentTiltSensitivity();
		Bundle arguments = new Bundle();
		arguments.putString("key.device.address", heater.getAddress());
		fragment.setArguments(arguments);
		
		this.getFragmentManager().beginTransaction()
			.replace(R.id.setting_content_container, fragment, "FragmentTiltSensitivity")
			.addToBackStack("FragmentTiltSensitivity")
			.commit();
	}
	
	private class ListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		public ListAdapter(Context context)
		{
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			// The id is just the row position, so it changes whenever the list is re-sorted.
			return position;
		}
		
		@Override public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if(view == null)
			{
				// Inflated with a null parent, which is the built-in single-text row used to show
				// the heater name.
				view = mInflater.inflate(android.R.layout.simple_list_item_1, null);
			}
			//update each element
			Heater heater = mHeaterList.get(position);
			((TextView)view.findViewById(android.R.id.text1)).setText(heater.getName());
			
			return view;
		}
	}
}
