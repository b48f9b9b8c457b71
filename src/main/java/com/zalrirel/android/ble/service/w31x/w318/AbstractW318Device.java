/*
 * Adds W318 behaviour on top of the W31x device. Finished tasks update device state, and failed
 * tasks report fixed error codes. Handler messages are turned into queued tasks, and a predefined
 * task chain runs while connecting. Each entry in the chain map names the task that follows its
 * key: connect, discovery, password check, name, work mode, then the device-specific reads listed
 * in getAdditionalPredefinedTaskMap. While the chain is unfinished, results are applied silently
 * and errors are reported as fatal. A work mode equal to MODE_OTA changes how the chain finishes.
 * The two task handlers are created lazily and cached per connection state.
 */
package com.zalrirel.android.ble.service.w31x.w318;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.password.task.CloseEngineerModeIfNeedTask;
import com.zalrirel.android.ble.base.device.password.task.ReadNameTask;
import com.zalrirel.android.ble.base.device.task.ConnectTask;
import com.zalrirel.android.ble.base.device.task.DiscoverTask2;
import com.zalrirel.android.ble.base.device.task.ReadRssiTask;
import com.zalrirel.android.ble.base.device.task.Task;
import com.zalrirel.android.ble.base.device.task.TaskHandler;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.task.EnablePowerControlNotificationTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetChannelNamesTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetChannelValueTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetGroupNamesTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetGroupValuesTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetPresetConfigurationTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetPresetNamesTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetPresetValuesTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetSensorDataTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetTimerValuesTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.ReadBasicInformationTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.ReadWorkModeTask;
import com.zalrirel.android.ble.service.w31x.AbstractW31xDevice;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;
import com.zalrirel.android.ble.service.w31x.w318.task.ReadConfigTask;
import com.zalrirel.android.ble.service.w31x.w318.task.ResetTiltTask;
import com.zalrirel.android.ble.service.w31x.w318.task.SetBluetoothControlTask;
import com.zalrirel.android.ble.service.w31x.w318.task.SetIndicatorTask;
import com.zalrirel.android.ble.service.w31x.w318.task.SetTiltSensitivityTask;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.FirmwareUpdateTask;
import com.zalrirel.android.ble.service.w31x.w318.task.productinformation.ChangePasswordTask;
import com.zalrirel.android.ble.service.w31x.w318.task.productinformation.CheckPasswordTask;
import com.zalrirel.android.ble.service.w31x.w318.task.productinformation.CreateUserPasswordTask;
import com.zalrirel.android.ble.service.w31x.w318.task.productinformation.VerifyUserPasswordTask;
import com.zalrirel.android.util.Attachments;
import com.zalrirel.android.util.LogExt;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Concrete W318 models subclass this. It supplies task routing and the chain layout but leaves the
 * remaining abstract members to subclasses.
 */
public abstract class AbstractW318Device extends AbstractW31xDevice {

	public AbstractW318Device(Context context, BluetoothDevice bluetoothDevice, int rssi,
			boolean available, Looper looper,
			boolean quitLooperWhenDestroy) {
		super(context, bluetoothDevice, rssi, available, looper, quitLooperWhenDestroy);
	}

	public AbstractW318Device(Context context, String name, String address,
			Looper looper, boolean quitLooperWhenDestroy) {
		super(context, name, address, looper, quitLooperWhenDestroy);
	}

	@Override
	protected void updateNameInternal(String name, boolean silent) {

		// Only surrounding whitespace is removed, so "  Lamp " is stored as "Lamp". A null name
		// skips the trim and goes to the parent unchanged.
		if (name != null) {
			LogExt.d(getTag(), "trim name before update");
			name = name.trim();
		}
		
		super.updateNameInternal(name, silent);
	}

	@Override
	public boolean isBluetoothControl() {
		// Returns the cached flag. It is set from bit 5 of the config characteristic or of a
		// finished SetBluetoothControlTask, and it is never read from the device here.
		return mBluetoothControl;
	}

	@Override
	protected void handleTaskOnDone(TaskHandler handler, Task task) {
		
		// While the predefined chain is still running, silent is true: results are stored but the
		// listener is not told. After it finishes, updates reach the listener.
		boolean silent = !handler.isPredefinedTaskOver();
		
		if (task instanceof ReadConfigTask) {
			
			// One config read refreshes every capability flag together with the indicator state
			// and the tilt sensitivity.
			updateConfigInternal(
					((ReadConfigTask) task).getResult(), 
					silent);
			
		} else if (task instanceof SetIndicatorTask) {
			
			updateIndicatorInternal(
					((SetIndicatorTask) task).getResult().isIndicatorOn(), 
					silent);
			
		} else if (task instanceof ResetTiltTask) {
			
			// The reset task's result is not used; after success the tilt state is set to false.
			updateTiltInternal(false, silent);
			
		} else if (task instanceof SetTiltSensitivityTask) {
			
			updateTiltSensitivityInternal(
					((SetTiltSensitivityTask) task).getResult().getTiltSensitivity(), 
					silent);
			
		} else if (task instanceof ChangePasswordTask) {
			
			updatePasswordInternal(
					((ChangePasswordTask) task).getResult(), 
					silent);
			
		} else if (task instanceof SetBluetoothControlTask) {
			
			// Bit 5 of the task's result is treated as the Bluetooth-control flag, the same bit
			// used by updateConfigInternal.
			updateBluetoothControlInternal(
					((SetBluetoothControlTask) task).getResult().getBit5(), 
					silent);
			
		} else {
			// Task types not listed above, including the chain's read tasks, are handled by the
			// parent.
			super.handleTaskOnDone(handler, task);
		}
	}

	/**
	 * The five support flags and mBluetoothControl are assigned directly, so no listener hears
	 * about them even when silent is false. Only the indicator and tilt sensitivity go through
	 * update methods that honour silent.
	 */
	private void updateConfigInternal(ConfigCharacteristic configCharacteristic, boolean silent) {
		
		LogExt.d(getTag(), "updateConfigInternal(., " + silent + ")");

		// 摆动、侧倾、彩灯、扬声器、指示灯支持  直接读取
		mSwingSupported = configCharacteristic.isSwingSupported();
		mTiltSupported = configCharacteristic.isTiltSupported();
		mColorLedSupported = configCharacteristic.isColorLedSupported();
		mSpeakerSupported = configCharacteristic.isSpeakerSupported();
		mIndicatorSupported = configCharacteristic.isIndicatorSupported();
		
		mBluetoothControl = configCharacteristic.getBit5();
		updateIndicatorInternal(configCharacteristic.isIndicatorOn(), silent);
		
		// A negative sensitivity is taken to mean no value and leaves the current setting alone.
		// For example, -1 is skipped while 0 is applied.
		if (configCharacteristic.getTiltSensitivity() >= 0) {
			updateTiltSensitivityInternal(configCharacteristic.getTiltSensitivity(), silent);
		}
	}
	
	@Override
	protected void handleTaskOnError(TaskHandler handler, Task task,
			int errorCode) {
		
		// A failure while the predefined chain is still running is passed to notifyError as fatal;
		// after the chain is over the same failures are non-fatal.
		boolean fatal = !handler.isPredefinedTaskOver();
		
		// Each task type here reports its own fixed error code. All other tasks use the parent's
		// handling, which receives errorCode.
		if (task instanceof SetIndicatorTask) {
			notifyError(AbstractW31xDevice.Error.SET_INDICATOR_FAIL, fatal);
		} else if (task instanceof ResetTiltTask) {
			notifyError(AbstractW31xDevice.Error.RESET_TILT_FAIL, fatal);
		} else if (task instanceof SetTiltSensitivityTask) {
			notifyError(AbstractW31xDevice.Error.SET_TILT_SENSITIVITY_FAIL, fatal);
		} else if (task instanceof FirmwareUpdateTask) {
			// Firmware update failures use the base device error code rather than a W31x one.
			notifyError(BleDevice.Error.FIRMWARE_UPDATE_FAIL, fatal);
		} else if (task instanceof SetBluetoothControlTask) {
			notifyError(AbstractW31xDevice.Error.SET_BLUETOOTH_CONTROL_FAIL, fatal);
		} else {
			super.handleTaskOnError(handler, task, errorCode);
		}
	}
	
	@Override
	protected LinkedHashMap<Class, Class> getAdditionalPredefinedTaskMap() {

		// LinkedHashMap keeps insertion order, so ReadConfigTask, the first key, becomes the entry
		// point that ConnectingTaskHandler links after ReadWorkModeTask.
		LinkedHashMap<Class, Class> taskMap = new LinkedHashMap<Class, Class>();
		
		// 设备特定的预定义任务链
		taskMap.put(ReadConfigTask.class, CloseEngineerModeIfNeedTask.class); 
		taskMap.put(CloseEngineerModeIfNeedTask.class, EnablePowerControlNotificationTask.class);
		taskMap.put(EnablePowerControlNotificationTask.class, ReadBasicInformationTask.class);
		taskMap.put(ReadBasicInformationTask.class, GetChannelValueTask.class);
		taskMap.put(GetChannelValueTask.class, GetChannelNamesTask.class);
		taskMap.put(GetChannelNamesTask.class, GetPresetConfigurationTask.class);
		taskMap.put(GetPresetConfigurationTask.class, GetPresetValuesTask.class);
		taskMap.put(GetPresetValuesTask.class, GetPresetNamesTask.class);
		taskMap.put(GetPresetNamesTask.class, GetGroupValuesTask.class);
		taskMap.put(GetGroupValuesTask.class, GetGroupNamesTask.class);
		taskMap.put(GetGroupNamesTask.class, GetTimerValuesTask.class);
		// GetSensorDataTask appears only as a value and never as a key, so it is the last link
		// listed in this chain.
		taskMap.put(GetTimerValuesTask.class, GetSensorDataTask.class);
				
		return taskMap;
	}
	
	@Override
	protected TaskHandler getTaskHandlerOfConnectingState() {
		// Built on first use, and the same instance is returned on later calls.
		if (mConnectingTaskHandler == null) {
			mConnectingTaskHandler = new ConnectingTaskHandler(this);
		}
		return mConnectingTaskHandler;
	}
	
	@Override
	protected TaskHandler getTaskHandlerOfConnectedState() {
		if (mConnectedTaskHandler == null) {
			mConnectedTaskHandler = new ConnectedTaskHandler(this);
		}
		return mConnectedTaskHandler;
	}

	/**
	 * 预定义任务处理
	 */
	private class ConnectingTaskHandler extends AbstractPowerControlDevice.ConnectingTaskHandler {

		private final static String TAG = "AbstractW318Device.ConnectingTaskHandler";

		ConnectingTaskHandler(BleDevice device) {
			super(device);
		}
		
		@Override
		protected LinkedHashMap<Class, Class> getPredefinedTaskMap() {

			// The outer map is rebuilt on each call, so the merged chain always reflects the
			// current override.
			LinkedHashMap<Class, Class> additionalTaskMap = getAdditionalPredefinedTaskMap();
			
			// When the additional map is empty, nextTask stays null and ReadWorkModeTask is mapped
			// to null.
			Class nextTask = null;
			if (!additionalTaskMap.isEmpty()) {
				
				// first key
				nextTask = additionalTaskMap.keySet().iterator().next();
			}
			
			LinkedHashMap<Class, Class> taskMap = new LinkedHashMap<Class, Class>();
			// Insertion order fixes the base sequence; ConnectTask is the first key.
			taskMap.put(ConnectTask.class, DiscoverTask2.class);
			taskMap.put(DiscoverTask2.class, CheckPasswordTask.class);
			taskMap.put(CheckPasswordTask.class, ReadNameTask.class);
			// Both password tasks appear only as keys, never as values in this map, so they are
			// reached some other way than this chain. Either one leads back to ReadNameTask, just
			// as CheckPasswordTask does.
			taskMap.put(CreateUserPasswordTask.class, ReadNameTask.class);
			taskMap.put(VerifyUserPasswordTask.class, ReadNameTask.class);
			taskMap.put(ReadNameTask.class, ReadWorkModeTask.class);
			taskMap.put(ReadWorkModeTask.class, nextTask);
			// Added after the base entries. A key already present in the base map would have its
			// successor replaced by the additional map's value. With this class's map the result
			// is ReadWorkModeTask, then ReadConfigTask, and so on through GetSensorDataTask.
			taskMap.putAll(additionalTaskMap);

			return taskMap;
		}
		
		@Override
		protected LinkedHashMap<Class, Class> getAdditionalPredefinedTaskMap() {
			// Routes to the outer method, so a W318 subclass that overrides it changes this
			// handler's chain too.
			return AbstractW318Device.this.getAdditionalPredefinedTaskMap();
		}
		
		@Override
		public void onDone() {
			
			// Checked before super.onDone so the work-mode task is already changed when the parent
			// processes its completion.
			if (mTask instanceof ReadWorkModeTask) {
				int workMode = ((ReadWorkModeTask) mTask).getResult().getWorkMode();
				// 工作模式 1 为 OTA
				if (workMode == AbstractPowerControlDevice.MODE_OTA) {
					LogExt.d(getTag(), "work mode is ota, stop reading other values");
					// OTA模式下不再读取其他值
					mTask.init(AbstractW318Device.this, this, null);
				}
			}
			
			super.onDone();
		}
		
		@Override
		protected void beforeFirePredefinedTasksOver() {
			
			// In OTA mode the parent's pre-completion step is skipped entirely.
			if (AbstractW318Device.this.getWorkMode() == AbstractPowerControlDevice.MODE_OTA) {
				return;
			}
			
			super.beforeFirePredefinedTasksOver();
		}
	}

	/**
	 * 按需启动任务处理
	 */
	protected class ConnectedTaskHandler extends AbstractPowerControlDevice.ConnectedTaskHandler {

		ConnectedTaskHandler(BleDevice device) {
			super(device);
		}

		@Override
		public boolean consumeMessage(Message msg) {

			// 这些消息在父类之前处理
			switch (msg.what) {
			
			case AbstractBleDevice.MSG_FIRMWARE_UPDATE: {
				// The firmware file path is read as a String under the string attachment key. A
				// missing or differently typed value fails at this cast or inside the task.
				String path = (String) ((Attachments) msg.obj).get("attachments.key.string");

				addTask(new FirmwareUpdateTask(path));
				return true;
			}
			case AbstractPasswordBleDevice.MSG_CHANGE_PASSWORD: {
				Attachments attachments = (Attachments) msg.obj;
				
				String oldPassword = (String) attachments.get("attachment.password");
				String newPassword = (String) attachments.get("attachment.password.new");
				addTask(new ChangePasswordTask(oldPassword, newPassword));
				return true;
			}
			case AbstractW31xDevice.MSG_SET_BLUETOOTH_CONTROL: {
				// Unboxing the Boolean throws if the attachment is absent.
				boolean bluetoothControl = (Boolean) ((Attachments) msg.obj).get("attachments.key.boolean");
				SetBluetoothControlTask task = new SetBluetoothControlTask();
				task.setData(bluetoothControl);
				addTask(task);
				return true;
			}
			default:
				break;
			}

			// The parent gets the message next; the switch below only runs for messages the parent
			// leaves unconsumed.
			if (super.consumeMessage(msg)) {
				return true;
			}

			switch (msg.what) {
			
			case AbstractW31xDevice.MSG_SET_INDICATOR: {
				boolean isOn = (Boolean) ((Attachments) msg.obj).get("attachments.key.boolean");

				SetIndicatorTask task = new SetIndicatorTask();
				task.setData(isOn);

				addTask(task);
				return true;
			}
			case AbstractW31xDevice.MSG_REFRESH_SIGNAL:
				addTask(new ReadRssiTask());
				return true;
			case AbstractW31xDevice.MSG_RESET_TILT: {
				addTask(new ResetTiltTask());
				return true;
			}
			case AbstractW31xDevice.MSG_SET_TILT_SENSITIVITY: {
				// Sensitivity is passed through as given, with no range check here.
				int sensitivity = (Integer) ((Attachments) msg.obj).get("attachments.key.integer");

				SetTiltSensitivityTask task = new SetTiltSensitivityTask();
				task.setData(sensitivity);

				addTask(task);
				return true;
			}
			default:
				// Returning false leaves the message to the caller.
				return false;
			}
		}

		/**
		 * 移除固件升级任务
		 */
		@Override
		public void removeFirmwareUpdateTask() {
			LogExt.d(getTag(), "removeFirmwareUpdateTask()");

			// The iterator's remove is used because removing through mTaskList during iteration
			// would throw ConcurrentModificationException.
			Iterator<Task> iterator = mTaskList.iterator();
			while (iterator.hasNext()) {
				if (iterator.next() instanceof FirmwareUpdateTask) {
					iterator.remove();
				}
			}

			// A firmware update that is already running is cancelled and cleared. Then
			// executeNormalTaskIfNeed is called so the handler can move on to queued work.
			if (mTask != null) {
				if (mTask instanceof FirmwareUpdateTask) {
					mTask.cancel();
					mTask = null;

					executeNormalTaskIfNeed();
				}
			}
		}
	}

	@Override
	public boolean isBluetoothControlSupported() {
		// Every W318 device reports Bluetooth-control support unless a subclass overrides this.
		return true;
	}
}
