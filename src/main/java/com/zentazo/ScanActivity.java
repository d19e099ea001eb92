/*
 * Drives a remote panel for a Bluetooth LE device whose advertised name contains PPU. The user
 * enters or picks a numeric id, a 10-second LE scan looks for the matching device, and BLEService
 * connects to it. Once services are discovered, connectDevice resolves the RX and TX
 * characteristics, gives mHandleBLE to the service and writes the start-data and set-RTC commands;
 * each received packet then goes to setDataOnPPULED, which rebuilds one of four text rows and, for
 * the first row, the two indicator icons. Key presses become command packets written to RX through
 * sendCommand, and long presses repeat them with a rising speed value. Favourites are kept as a
 * JSON array in SharedDataManager, an optional Chinese mode translates row text through
 * CommandPacketsPPU.getProperty with per-row caches, and a disconnect, Bluetooth turning off or a
 * confirmed logout returns the screen to the login view.
 */
package com.zentazo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentazo.adapter.PPUInfoAdapter;
import com.zentazo.models.FavouriteItem;
import com.zentazo.models.PPUModel;
import com.zentazo.others.BaseActivity;
import com.zentazo.others.DialogWithInputField;
import com.zentazo.others.FavouriteListDialog;
import com.zentazo.others.SelectedLanguageDialog;
import com.zentazo.utils.CommandPacketsPPU;
import com.zentazo.utils.SharedDataManager;
import com.zentazo.utils.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the touch and click listeners for its own views and the callback interfaces of the
 * favourites, name-entry and language dialogs, so each of those dialogs calls back into this
 * activity through login, delete, onSave and done.
 */
public class ScanActivity extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener, FavouriteListDialog.FavouriteListAdapterInterface,
		DialogWithInputField.DialogWithInputFieldInterface, SelectedLanguageDialog.SelectedLanguageInterface {

	/**
	 * Request code for the enable-Bluetooth system dialog; onActivityResult matches on it and, on
	 * RESULT_OK, runs validation again and starts the scan.
	 */
	public static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Scan timeout in milliseconds: scanLeDevice posts runnable after 10000 ms, and that runnable
	 * stops the scan and reports the device as not found if no match was made.
	 */
	private static final long SCAN_PERIOD = 10000;
	/**
	 * Hold time in milliseconds that separates a tap from a long press: onTouch posts the repeat
	 * action after 800 ms, and ACTION_UP sends the single command only when the press was shorter
	 * than this.
	 */
	private static final long LONG_PRESS_TIME = 800;

	/**
	 * Repost delays of the blink runnables. Each runnable shows frame 0, then frame 1, then spends
	 * a tick resetting its index, so one cycle takes three ticks: 540 ms at 180 ms, 120 ms at 40
	 * ms.
	 */
	private static final long DATA_INTERVAL_2HZ = 180;
	private static final long DATA_INTERVAL_15HZ = 40;

	/**
	 * Static, so the Chinese-mode choice is shared by every instance and outlives this activity
	 * while the process lives; it selects the translation path in setDataOnPPULED and the text of
	 * tvChinese.
	 */
	public static boolean isLanguageChinese = false;
	
	/**
	 * Request code for the location settings screen opened by showDialogGPS; onActivityResult
	 * hands this code on to the superclass.
	 */
	public static final int REQUEST_ENABLE_GPS = 2;
	
	private Button btLogin, btFav;
	/**
	 * firstDialog is the bottom sheet with the LOC plus and LOC minus combinations; secondDialog
	 * is the sheet with logout, language help and the Chinese toggle. Both are built once from
	 * initilizePPU and reused.
	 */
	private Dialog firstDialog, secondDialog;

	/**
	 * The ten panel keys get onTouch; the power, triangle and reload buttons only show state
	 * images set by the connection and LED code.
	 */
	private ImageButton imgButtonEsc, imgButtonLoc, imgButtonEnter,
			imgButtonPrevious, imgButtonNext, imgButtonPlus, imgButtonMinus,
			imgButtonKeyRunRight, imgButtonKeyRunLeft, imgButtonStepReset,
			imgButtonFirstOption, imgButtonSecondOption, imgButtonPower,
			imgButtonTriangle, imgButtonReload;
	/**
	 * mActivity and mContext both hold this activity and are passed to helpers that ask for one or
	 * the other.
	 */
	private Activity mActivity;
	private Context mContext;
	/**
	 * Main-thread handler that carries the scan timeout runnable; a successful match in onLeScan
	 * and onDestroy remove it.
	 */
	private Handler mHandler;

	private TextView tvVersion, tvChinese, tvLocPlus, tvLocMinus;

	/**
	 * Bound service instance, set in onServiceConnected; it stays null until the bind completes,
	 * which is why sendCommand checks it before writing.
	 */
	private BLEService mBluetoothLeService;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Resolved once per connection in connectDevice and cleared by resetAndExit and logout.
	 * sendCommand reports a missing service while gattService is null; commands go to
	 * RX_gattCharac and notifications are enabled on TX_gattCharac.
	 */
	private BluetoothGattService gattService = null;
	private BluetoothGattCharacteristic RX_gattCharac = null;
	private BluetoothGattCharacteristic TX_gattCharac = null;
	/**
	 * Address of the matched device, set by the scan callback or the timeout search and used for
	 * the connect call and for every write.
	 */
	private String deviceAddress = "";
	/**
	 * One grid per display row; each cell shows one PPUModel character, and the column count is
	 * widened to the character count for rows longer than 20.
	 */
	private GridView firstPPUInfoGridView, secondPPUInfoGridView,
			thirdPPUInfoGridView, fourthPPUInfoGridView;
	/**
	 * Mode flags for the red and green icons. They let the LED methods act only when the mode
	 * changes, so a status byte repeated in every packet does not restart the blink runnables.
	 */
	private boolean mScanning,
	LEDRunning2Hz = false, LEDRunning15Hz = false, LEDRunningContinue = false,

	GreenLEDRunning2Hz = false, GreenLEDRunning15Hz = false,
			GreenLEDRunningContinue = false;
	/**
	 * Holds the device id typed or picked by the user; scan matching, favourites and the
	 * last-connected id all read its trimmed text.
	 */
	private EditText etPpuId;

	/**
	 * Two frames per icon: index 0 is the unlit image and index 1 the lit one, which is how the
	 * LED methods pick them for the off and steady states.
	 */
	int[] redImages = new int[] { R.drawable.triangle, R.drawable.triangle_red, };
	int[] greenImages = new int[] { R.drawable.reload, R.drawable.reload_green, };
	/**
	 * Current frame indexes of the green and red blink runnables; each steps 0, 1, then wraps to 0
	 * on the next tick.
	 */
	int gIndex = 0, rIndex = 0;
	/**
	 * RTC confirmation state for setDataOnPPULED: rtcCounter counts unconfirmed packets since the
	 * last set-RTC write and rtcRetryCounter counts attempts starting at 1; resetAndExit restores
	 * both.
	 */
	int rtcRetryCounter = 1, rtcCounter = 0;
	private SharedDataManager sharedDataManager;
	/**
	 * Created on the main thread together with the activity, so the blink runnables posted to them
	 * run there and may change the icon views.
	 */
	Handler freqHandler = new Handler();
	Handler gfreqHandler = new Handler();
	/**
	 * Non-null only while a repeating key is held; onTouch uses it to ignore a second ACTION_DOWN
	 * and sets it back to null on ACTION_UP.
	 */
	Handler handler = null;
	/**
	 * Each adapter wraps the list of the same rank below, so the lists are changed in place and
	 * then announced with notifyDataSetChanged.
	 */
	private PPUInfoAdapter firstPPUInfoAdapter;
	private PPUInfoAdapter secondPPUInfoAdapter;
	private PPUInfoAdapter thirdPPUInfoAdapter;
	private PPUInfoAdapter fourthPPUInfoAdapter;

	/**
	 * Backing lists of the four rows, cleared and rebuilt for each packet that carries that row.
	 */
	private ArrayList<PPUModel> firstPPUInfoList = new ArrayList<>();
	private ArrayList<PPUModel> secondPPUInfoList = new ArrayList<>();
	private ArrayList<PPUModel> thirdPPUInfoList = new ArrayList<>();
	private ArrayList<PPUModel> fourthPPUInfoList = new ArrayList<>();
	/**
	 * Character positions, in the row being built, whose attribute has bit 0x04 set; the
	 * non-Chinese path marks those cells as animated.
	 */
	private List<Integer> blinkList1 = new ArrayList<>();
	private List<Integer> blinkList2 = new ArrayList<>();
	private List<Integer> blinkList3 = new ArrayList<>();
	private List<Integer> blinkList4 = new ArrayList<>();

	private RelativeLayout rlPPU, rlLogin;
	private Intent intent;

	/**
	 * Speed value passed to the key command builders: 0 for a tap, and for a held key 0, 1, 2 and
	 * so on, one more per repeat, until ACTION_UP resets it.
	 */
	int keyInputSpeed = 0;

	/**
	 * Progress dialog shown while scanning and connecting; a new one is created for each attempt,
	 * and the scan callback, the timeout and the GATT receiver cancel or reuse it.
	 */
	private ProgressDialog scandialog;

	/**
	 * Application object cast to Utility; it holds the connected flag that connectDevice checks
	 * before writing the start commands.
	 */
	private Utility utility;

	/**
	 * Requested at runtime by isValid on Lollipop and later before a scan may start.
	 */
	private String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, };

	/**
	 * Request code passed with the permission request in isValid.
	 */
	private int PERMISSION_ALL = 1;
	/**
	 * isCursor holds the cursor's blink phase across packets. isUserLogout marks a user logout,
	 * so resetAndExit skips the disconnect toast.
	 */
	private boolean isCursor = false, isRTCSet = false, isUserLogout = false;
	/**
	 * Per-row translation cache for Chinese mode: the Receive string is the last untranslated text
	 * of that row and the ChString its translated output. When a packet rebuilds the same text,
	 * the cached output is shown and getProperty is not called; the Chinese toggle and done clear
	 * all eight.
	 */
	private String  preFirstLineReceive = "", preFirstLineChString = "", preSecondLineReceive = "", preSecondLineChString = "",
			preThirdLineReceive = "", preThirdLineChString = "", preFourthLineReceive = "",
			preFourthLineChString = "";

	/**
	 * Checks BLE support, binds BLEService and registers the GATT receiver, then obtains the
	 * adapter and asks the user to enable Bluetooth if it is off. initilizePPU runs only when an
	 * adapter exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_activity);
		mContext = this;
		mActivity = this;
		mHandler = new Handler();
		// Registers keyboard visibility callbacks on the root view; onShowKeyboard and
		// onHideKeyboard at the end of the class switch the version label.
		attachKeyboardListeners(findViewById(R.id.activity_main));
		sharedDataManager = SharedDataManager.getInstance(mContext);

		// Use this check to determine whether BLE is supported on the device.
		// Then
		// you can selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			// finish does not return early, so the bind and the receiver registration below still
			// happen and are undone in onDestroy.
			Toast.makeText(this, getString(R.string.ble_not_supported),
					Toast.LENGTH_SHORT).show();
			finish();
		}
		// BIND_AUTO_CREATE starts the service if needed; mBluetoothLeService is only set later, in
		// onServiceConnected.
		intent = new Intent(this, BLEService.class);
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		// The receiver stays registered for the activity's whole life and is unregistered in
		// onDestroy.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

		// Initializes Bluetooth adapter.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Ensures Bluetooth is available on the device and it is enabled. If
		// not,
		// displays a dialog requesting user permission to enable Bluetooth.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth_not_supported", Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The user's answer comes back through onActivityResult with REQUEST_ENABLE_BT.
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
			// Runs even while the enable dialog is open, so the login view is ready when the user
			// returns.
			initilizePPU();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides the soft keyboard each time the activity comes to the front.
		CommandPacketsPPU.closeSoftKeyboard(mContext, (Activity) mContext);
	}

	/**
	 * For the enable-Bluetooth request, RESULT_OK validates again and starts the scan with a
	 * non-cancelable dialog, as the login button does, and RESULT_CANCELED does nothing; every
	 * other combination, including REQUEST_ENABLE_GPS, goes to the superclass.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
		} else if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
			// isValid can itself start another enable or permission request and then return false,
			// in which case no scan starts here.
			if (isValid()) {
				scandialog = new ProgressDialog(ScanActivity.this);
				scandialog.setMessage("Connecting, please wait....");
				scandialog.setCancelable(false);
				scandialog.show();
				scanLeDevice(true);
			}
		} else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Stops an active scan and cancels its dialog when the activity leaves the foreground;
	 * scanLeDevice(false) does not remove the posted timeout runnable.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mScanning) {
			if (scandialog != null && scandialog.isShowing()) {
				scandialog.cancel();
			}
			scanLeDevice(false);
		}
	}

	/**
	 * Stops any scan and removes the pending timeout, then undoes the receiver registration and
	 * service bind made in onCreate; these two calls must stay paired with onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mScanning) {
			if (scandialog != null && scandialog.isShowing()) {
				scandialog.cancel();
			}
			scanLeDevice(false);
		}
		mHandler.removeCallbacks(runnable);
		CommandPacketsPPU.closeSoftKeyboard(mContext, mActivity);
		unregisterReceiver(mGattUpdateReceiver);
		unbindService(mServiceConnection);
	}

	/**
	 * Device scan callback.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		// Called for each advertisement while scanning. The work moves to the main thread because
		// it reads the text field and changes the progress dialog.
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only unbonded LE devices whose name contains PPU are considered; the digits
					// of the name are then compared with the entered id.
					if(device != null && device.getName() != null && device.getName().contains("PPU")
							&& device.getBondState() != BluetoothDevice.BOND_BONDED && device.getType() == BluetoothDevice.DEVICE_TYPE_LE){
						// Keeps only the digits of the name: a name like PPU-0123 gives 0123.
						String bluetoothDeviceNumber = device.getName().replaceAll("[^0-9]","");
						// Exact match against the trimmed field text, so 0123 matches an entry of
						// 0123 but not 123 at this step.
						if(bluetoothDeviceNumber.equals(etPpuId.getText().toString().trim())){
							bluetoothDevices.add(device);
							deviceAddress = device.getAddress();
							// On a match the timeout is removed and the scan stopped, so runnable
							// will not report the device as missing; the connection then starts
							// and the same dialog shows the connecting message until the GATT
							// receiver closes it.
							mHandler.removeCallbacks(runnable);
							if (scandialog != null && scandialog.isShowing()) {
								scandialog.cancel();
							}
							mScanning = false;
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
							scanLeDevice(false);
							mBluetoothLeService.connect(deviceAddress);
							scandialog.setMessage(getString(R.string.connecting_msg));
							scandialog.show();
							// Emptied right after adding, so a matched device does not stay behind
							// for the timeout search.
							bluetoothDevices.clear();
						}else{
							// Retries with leading zeros stripped from the entered id one at a
							// time, keeping at least one character. For an entry of 007 and a
							// device named PPU7 the candidates are 07, then 7, which matches; a
							// device whose own digits start with zeros matches only an entry with
							// at least as many leading zeros.
							String ppuIdString = etPpuId.getText().toString().trim();
							do {
								if (ppuIdString.length() > 1
										&& ppuIdString.charAt(0) == '0') {
									ppuIdString = ppuIdString.substring(1);
									if(bluetoothDeviceNumber.equals(ppuIdString)){
										bluetoothDevices.add(device);
										deviceAddress = device.getAddress();
										mHandler.removeCallbacks(runnable);
										if (scandialog != null && scandialog.isShowing()) {
											scandialog.cancel();
										}
										mScanning = false;
										mBluetoothAdapter.stopLeScan(mLeScanCallback);
										scanLeDevice(false);
										mBluetoothLeService.connect(deviceAddress);
										scandialog.setMessage(getString(R.string.connecting_msg));
										scandialog.show();
										bluetoothDevices.clear();
										// break leaves the loop after connecting; continue on a
										// miss goes back to the length and first-character test.
										break;
									}else{
										continue;
									}
								} else {
									break;
								}
							} while (true);

						}
					}
				}
			});
		}
	};

	/**
	 * Collects matched devices for the timeout search in runnable; the scan callback empties it
	 * after each match.
	 */
	List<BluetoothDevice> bluetoothDevices = new ArrayList<>();

	/**
	 * Scan timeout posted by scanLeDevice(true). It closes the dialog, stops the scan and searches
	 * bluetoothDevices with the same name and leading-zero rule as onLeScan. A match connects;
	 * otherwise, or with an empty list, the not-found toast is shown, and the list is emptied at
	 * the end either way.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (scandialog != null && scandialog.isShowing()) {
				scandialog.cancel();
			}
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			if(bluetoothDevices.size() > 0){
				boolean isDeviceFound = false;
				// Cleared first so a failed search does not leave an address from an earlier
				// attempt.
				deviceAddress = "";
				for(int i = 0; i < bluetoothDevices.size(); i++){
					if(bluetoothDevices.get(i).getName() != null && bluetoothDevices.get(i).getName().contains("PPU")
							&& bluetoothDevices.get(i).getBondState() != BluetoothDevice.BOND_BONDED && bluetoothDevices.get(i)
							.getType() == BluetoothDevice.DEVICE_TYPE_LE){
						String bluetoothDeviceNumber = bluetoothDevices.get(i).getName().replaceAll("[^0-9]","");
						if(bluetoothDeviceNumber.equals(etPpuId.getText().toString().trim())){
							isDeviceFound = true;
							deviceAddress = bluetoothDevices.get(i).getAddress();
							break;
						}else{
							String ppuIdString = etPpuId.getText().toString().trim();
							do {
								if (ppuIdString.length() > 1
										&& ppuIdString.charAt(0) == '0') {
									ppuIdString = ppuIdString.substring(1);
									if(bluetoothDeviceNumber.equals(ppuIdString)){
										isDeviceFound = true;
										deviceAddress = bluetoothDevices.get(i).getAddress();
										break;
									}else{
										continue;
									}
								} else {
									break;
								}
							} while (true);

						}
					}else{
						continue;
					}
				}

				// Connects to the address found in the loop and shows the connecting message in
				// the dialog that was closed above.
				if(isDeviceFound){
					scanLeDevice(false);
					mBluetoothLeService.connect(deviceAddress);
					scandialog.setMessage(getString(R.string.connecting_msg));
					scandialog.show();
				}else{
					Utility.showToast(mContext, getString(R.string.ppu_device_either_in_use_or_not_found));
				}
			}else{
				Utility.showToast(mContext, getString(R.string.ppu_device_either_in_use_or_not_found));
			}
			bluetoothDevices.clear();
		}
	};

	/**
	 * Starting posts the timeout before the LE scan begins, so each started scan ends after
	 * SCAN_PERIOD even without a result. Stopping does not remove a pending timeout; onLeScan and
	 * onDestroy remove it themselves.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(runnable, SCAN_PERIOD);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Returns the screen to the login view when the link is lost or never completes; the GATT
	 * receiver calls it on disconnect and when Bluetooth turns off. It dismisses both sheets,
	 * stops the blink runnables, restores the icons, drops the GATT handles and resets the RTC
	 * retry state so the next connection starts fresh.
	 */
	public void resetAndExit() {
		// The field is cleared only when the panel was showing; a failed connect from the login
		// view keeps the entered id for another try.
		if (rlLogin.getVisibility() == View.GONE) {
			etPpuId.setText("");
		}
		// Chinese mode is switched off on every reset, so the toggle label always ends with its
		// Turn On text.
		isLanguageChinese = false;
		if (isLanguageChinese) {
			isLanguageChinese = true;
			tvChinese.setText("Turn Off - Chinese Language");
		} else {
			isLanguageChinese = false;
			tvChinese.setText("Turn On - Chinese Language");
		}
		if (firstDialog != null && firstDialog.isShowing()) {
			firstDialog.dismiss();
		}
		if (secondDialog != null && secondDialog.isShowing()) {
			secondDialog.dismiss();
		}
		freqHandler.removeCallbacks(run2HZ);
		freqHandler.removeCallbacks(run15HZ);
		gfreqHandler.removeCallbacks(run2HZGreen);
		gfreqHandler.removeCallbacks(run15HZGreen);

		imgButtonReload.setBackgroundResource(R.drawable.reload);
		imgButtonTriangle.setBackgroundResource(R.drawable.triangle);
		imgButtonPower.setBackgroundResource(R.drawable.power);

		// connectDevice reads this flag before writing the start commands, and sendCommand reports
		// a missing service while gattService is null.
		utility.setBleConnected(false);
		gattService = null;
		RX_gattCharac = null;
		TX_gattCharac = null;
		isRTCSet = false;
		// Back to the starting values, so the next connection again gets up to two set-RTC
		// resends.
		rtcRetryCounter = 1;
		rtcCounter = 0;
		// Empties row data and blink positions; the panel that shows them is hidden below.
		firstPPUInfoList.clear();
		secondPPUInfoList.clear();
		thirdPPUInfoList.clear();
		fourthPPUInfoList.clear();
		blinkList1.clear();
		blinkList2.clear();
		blinkList3.clear();
		blinkList4.clear();

		// isUserLogout is true only after a user logout, which skips the toast. Otherwise the
		// message depends on whether the panel was showing (connection lost) or not (connection
		// never completed). The flag is reset in both cases.
		if (!isUserLogout) {
			if (rlPPU.getVisibility() == View.VISIBLE) {
				Utility.showToast(mContext, getString(R.string.unforunetly_ppu_disconnected));
			} else {
				Utility.showToast(mContext, getString(R.string.unable_to_connect));
			}
			isUserLogout = false;
		} else {
			isUserLogout = false;
		}
		// Shows the login view and the version label again.
		rlPPU.setVisibility(View.GONE);
		rlLogin.setVisibility(View.VISIBLE);
		tvVersion.setVisibility(View.VISIBLE);

		// Cleared so the LED methods start a mode afresh on the next connection instead of
		// treating it as already running.
		GreenLEDRunning2Hz = GreenLEDRunning15Hz = GreenLEDRunningContinue = false;
		LEDRunning2Hz = LEDRunning15Hz = LEDRunningContinue = false;
	}

	/**
	 * Connect to device and connect to serial gattService.
	 * 
	 * @param address
	 *            Address of BLE device.
	 */
	private void connectDevice(final String address) {
		// Called once services are discovered. It resolves the service and characteristics the
		// first time per connection, enables TX notifications, switches to the panel, registers
		// mHandleBLE for incoming packets and, while the connected flag is set, writes the start
		// commands. The address parameter is used only for the notification call.
		try {
			// gattService is null after resetAndExit or a logout, so this block runs once per
			// connection.
			if (gattService == null) {
				// Connect to gattService.
				gattService = mBluetoothLeService
						.getService(BLEService.DONGLE_SERVICE);
				Utility.showToast(this, getString(R.string.connecting_ppu));
				RX_gattCharac = gattService
						.getCharacteristic(BLEService.STDONGLE_RX_CHARACTERISTIC);
				TX_gattCharac = gattService
						.getCharacteristic(BLEService.STDONGLE_TX_CHARACTERISTIC);
				// Notifications are requested on TX, while sendCommand writes every command to RX.
				mBluetoothLeService.setCharacteristicNotification(address,TX_gattCharac, true);
			}
			if (scandialog != null && scandialog.isShowing()) {
				scandialog.dismiss();
			}
			rlPPU.setVisibility(View.VISIBLE);
			rlLogin.setVisibility(View.GONE);
			tvVersion.setVisibility(View.GONE);
			if (mBluetoothLeService != null) {
				// Incoming packets reach setDataOnPPULED through this handler, so it is set before
				// the start-data command is written below.
				mBluetoothLeService.SetHandler(mHandleBLE);
			}
			try {
				if (utility.isBLEConnected()) {
					// Waits one second on the calling thread, the main thread for this receiver
					// path, then turns the power icon green and writes the start commands.
					Thread.sleep(1000);
					imgButtonPower.setBackgroundResource(R.drawable.power_green);
					// Writes start-data and then set-RTC; setDataOnPPULED resends set-RTC while
					// packets keep arriving without the confirmation bit.
					InitializeBLECharacteristics();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Only failures in the waiting and writing step show the connection-issue toast;
				// failures while resolving the service are printed by the outer catch.
				Utility.showToast(this,getString(R.string.issue_in_connection));
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Code to manage Service lifecycle.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		// Keeps the service instance for connect, disconnect and writes; if it cannot initialize
		// Bluetooth the activity finishes.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BLEService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(getClass().getName(), "Unable to initialize Bluetooth");
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

		}
	};

	/**
	 * Handles various events fired by the Service.
	 * ACTION_GATT_CONNECTED: connected to a GATT gattService.
	 * ACTION_GATT_DISCONNECTED: disconnected from a GATT gattService.
	 * ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	 * ACTION_DATA_AVAILABLE: received data from the device. This can be a
	 * result of read or notification operations.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Each broadcast first closes the progress dialog, so a disconnect or a service discovery
		// ends the connecting wait. Disconnect resets to login; service discovery stores the id as
		// last connected, sets the connected flag and calls connectDevice; Bluetooth turning off
		// resets only while the panel is showing.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (scandialog != null && scandialog.isShowing()) {
				scandialog.cancel();
			}
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				resetAndExit();
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// Each new connection starts in English mode.
				isLanguageChinese = false;
				if (isLanguageChinese) {
					isLanguageChinese = true;
					tvChinese.setText("Turn Off - Chinese Language");
				} else {
					isLanguageChinese = false;
					tvChinese.setText("Turn On - Chinese Language");
				}
				// Saved before connecting so initializeFavouriteList offers this id as the
				// Last-Connected entry next time.
				sharedDataManager.putLastConnectedDataId(etPpuId
						.getText().toString().trim());
				// Set before connectDevice, which writes the start commands only while this flag
				// is true.
				utility.setBleConnected(true);
				connectDevice(deviceAddress);
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// ERROR is the fallback when the extra is missing; it matches neither case below,
				// so nothing happens.
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				// Both the off and the turning-off states reset the session, but only while the
				// login view is hidden, so the login screen is left alone.
				case BluetoothAdapter.STATE_OFF:
					if(rlLogin.getVisibility() == View.GONE){
						resetAndExit();
					}
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					if(rlLogin.getVisibility() == View.GONE){
						resetAndExit();
					}
					break;
				}
			}
		}
	};

	/**
	 * Lists the service's connection broadcasts and the adapter state change; onReceive must test
	 * the same action strings.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.EXTRA_DATA");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}

	/**
	 * Looks up the views, builds both sheets, attaches listeners and adapters and shows the login
	 * view. The order matters: initializeFavouriteList runs before the text watcher can query
	 * favourites, and prePareActionSheet assigns tvChinese before the label is set at the end.
	 */
	private void initilizePPU() {

		tvVersion = findViewById(R.id.tv_version);
		tvVersion.setVisibility(View.VISIBLE);
		// Fills the version label from the app version name.
		tvVersion.setText(String.format(getResources().getString(R.string.version), CommandPacketsPPU.getAppVersionName(mContext)));
		rlPPU = findViewById(R.id.rl_ppu);
		rlLogin = findViewById(R.id.rl_login);

		rlPPU.setVisibility(View.GONE);
		rlLogin.setVisibility(View.VISIBLE);
		initializeFavouriteList();
		etPpuId = findViewById(R.id.et_ppu_id);
		// Shows the star icon only for a non-empty id not yet saved as a favourite; ivFav is
		// null-checked because it is assigned after the watcher is added.
		etPpuId.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.length() > 0) {
					// The lookup is by id and skips the Last-Connected entry, so an id known only
					// as last connected still shows the star.
					if (!isPPUAlreadyInFavouriteList(null, editable.toString())) {
						if (ivFav != null) {
							ivFav.setVisibility(View.VISIBLE);
						}
					} else {
						if (ivFav != null) {
							ivFav.setVisibility(View.GONE);
						}
					}
				} else {
					if (ivFav != null) {
						ivFav.setVisibility(View.GONE);
					}
				}
			}
		});
		ivFav = findViewById(R.id.iv_fav);
		ivFav.setOnClickListener(this);
		btLogin = findViewById(R.id.bt_login);
		btLogin.setOnClickListener(this);
		btFav = findViewById(R.id.bt_fav);
		btFav.setOnClickListener(this);
		imgButtonEnter = findViewById(R.id.imgOn);
		// The layout ids and fields pair as imgUpPower to imgButtonStepReset, imgLeftPower to
		// imgButtonPrevious and imgRightPower to imgButtonNext; onTouch switches on the layout
		// ids.
		imgButtonStepReset = findViewById(R.id.imgUpPower);
		imgButtonPrevious = findViewById(R.id.imgLeftPower);
		imgButtonNext = findViewById(R.id.imgRightPower);
		imgButtonPlus = findViewById(R.id.imgUp);
		imgButtonKeyRunRight = findViewById(R.id.imgRight);
		imgButtonKeyRunLeft = findViewById(R.id.imgLeft);
		imgButtonMinus = findViewById(R.id.imgDown);
		imgButtonEsc = findViewById(R.id.imgEscape);
		imgButtonLoc = findViewById(R.id.imgLoc);
		imgButtonPower = findViewById(R.id.imgPower);
		imgButtonTriangle = findViewById(R.id.imgTriangle);
		imgButtonReload = findViewById(R.id.imgSymbol);
		firstPPUInfoGridView = findViewById(R.id.firstPPUInfoGridView);
		firstPPUInfoAdapter = new PPUInfoAdapter(mContext, firstPPUInfoList);
		firstPPUInfoGridView.setAdapter(firstPPUInfoAdapter);
		secondPPUInfoGridView = findViewById(R.id.secondPPUInfoGridView);
		secondPPUInfoAdapter = new PPUInfoAdapter(mContext, secondPPUInfoList);
		secondPPUInfoGridView.setAdapter(secondPPUInfoAdapter);
		thirdPPUInfoGridView = findViewById(R.id.thirdPPUInfoGridView);
		thirdPPUInfoAdapter = new PPUInfoAdapter(mContext, thirdPPUInfoList);
		thirdPPUInfoGridView.setAdapter(thirdPPUInfoAdapter);
		fourthPPUInfoGridView = findViewById(R.id.fourthPPUInfoGridView);
		fourthPPUInfoAdapter = new PPUInfoAdapter(mContext, fourthPPUInfoList);
		fourthPPUInfoGridView.setAdapter(fourthPPUInfoAdapter);
		imgButtonSecondOption = findViewById(R.id.secondOption);
		imgButtonFirstOption = findViewById(R.id.firstOption);
		// Builds both bottom sheets once; later taps only show or dismiss them.
		prePareActionSheet();
		prePareKeyCombinationOptionSheet();
		// The ten keys use onTouch rather than onClick so the press duration can separate a tap
		// from a repeating long press.
		imgButtonEsc.setOnTouchListener(this);
		imgButtonLoc.setOnTouchListener(this);
		imgButtonEnter.setOnTouchListener(this);
		imgButtonPrevious.setOnTouchListener(this);
		imgButtonNext.setOnTouchListener(this);
		imgButtonPlus.setOnTouchListener(this);
		imgButtonMinus.setOnTouchListener(this);
		imgButtonKeyRunRight.setOnTouchListener(this);
		imgButtonKeyRunLeft.setOnTouchListener(this);
		imgButtonStepReset.setOnTouchListener(this);
		// getApplication must return the Utility application class for this cast to succeed.
		utility = (Utility) getApplication();
		utility.setBleConnected(true);

		// Each option button toggles its sheet: a tap while the sheet is showing dismisses it.
		imgButtonSecondOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (secondDialog != null && secondDialog.isShowing()) {
					secondDialog.dismiss();
				} else {
					showActionSheet();
				}
			}
		});
		imgButtonFirstOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (firstDialog != null && firstDialog.isShowing()) {
					firstDialog.dismiss();
				} else {
					showKeyCombinationOptionSheet();
				}
			}
		});

		// Sets the Chinese toggle label from the static flag, which can still be true from an
		// earlier instance.
		if (isLanguageChinese) {
			isLanguageChinese = true;
			tvChinese.setText("Turn Off - Chinese Language");
		} else {
			isLanguageChinese = false;
			tvChinese.setText("Turn On - Chinese Language");
		}
	}

	private ImageView  ivFav;

	/**
	 * Rebuilds favouriteItems from storage. The stored last-connected id, unless missing or the
	 * text null, comes first under the name Last-Connected; then each object of the stored JSON
	 * array adds its name and its id parsed from a string. A JSON error stops the loop and keeps
	 * the items added so far.
	 */
	public void initializeFavouriteList() {
		favouriteItems = new ArrayList<>();
		String favouriteList = sharedDataManager.getFavouriteListData();
		if(sharedDataManager.getLastConnectedDataId() != null && !sharedDataManager.getLastConnectedDataId().equals("null")){
			FavouriteItem favouriteItem = new FavouriteItem();
			favouriteItem.setName("Last-Connected");
			// Ids are held as long values, so a stored 0042 becomes 42.
			favouriteItem.setId(Long.parseLong(sharedDataManager.getLastConnectedDataId()));
			favouriteItems.add(favouriteItem);
		}
		if (favouriteList != null) {
			try {
				JSONArray jsonArray = new JSONArray(favouriteList);
				if(jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						FavouriteItem favouriteItem = new FavouriteItem();
						favouriteItem.setSelected(false);
						favouriteItem.setName(jsonArray.getJSONObject(i).getString("name"));
						favouriteItem.setId(Long.parseLong(jsonArray.getJSONObject(i).getString("id")));
						favouriteItems.add(favouriteItem);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * ACTION_DOWN darkens the button and, for repeating keys, schedules the repeat action after
	 * LONG_PRESS_TIME; the motor keys act at once or after a confirmation. ACTION_UP clears the
	 * tint, sends the single command for a short press, cancels any repeat and resets the speed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ImageButton view = (ImageButton) v;
			// 0x77000000 is black at about 47 percent alpha drawn over the background, giving a
			// pressed look until ACTION_UP clears it.
			view.getBackground().setColorFilter(0x77000000,PorterDuff.Mode.SRC_ATOP);
			v.invalidate();
			switch (v.getId()) {
			// A second ACTION_DOWN while a repeat is already scheduled is consumed without
			// scheduling another.
			case R.id.imgOn:
				if(handler != null){
					return true;
				}
				handler = new Handler();
				handler.postDelayed(onAction, LONG_PRESS_TIME);
				break;
			case R.id.imgEscape:
				if(handler != null){
					return true;
				}
				handler = new Handler();
				handler.postDelayed(escapeAction, LONG_PRESS_TIME);
				break;
			// Step-reset key. Unless motorKeyState is 2 the reset is sent at once; at 2 the user
			// must first confirm stopping the motor. This key has no tap or repeat path on
			// ACTION_UP.
			case R.id.imgUpPower:
				if (2 != motorKeyState) {
					SELECTED_OPTIONS = Options.RESET;
					sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_STPReset(0)));
					return true;
				} else {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setCancelable(true);
					builder.setMessage("Do you want to stop motor?");
					builder.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							});

					builder.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									SELECTED_OPTIONS = Options.RESET;
									sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_STPReset(0)));
								}
							});
					builder.show();
				}
				break;
			// Previous key as a motor command: ignored while motorKeyState is 0, otherwise the
			// run-left command at speed 0 is sent after the user confirms.
			case R.id.imgLeftPower:
				if (motorKeyState == 0) {
					return true;
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setCancelable(true);
					builder.setMessage("Do you want to run motor?");
					builder.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							});

					builder.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									SELECTED_OPTIONS = Options.REVERSE;
									sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_RunLeft(0)));
								}
							});
					builder.show();

				}

				break;
			// Next key as a motor command: ignored while motorKeyState is 0, otherwise the
			// run-right command at speed 0 is sent after the user confirms.
			case R.id.imgRightPower:
				if (motorKeyState == 0) {
					return true;
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setCancelable(true);
					builder.setMessage("Do you want to run motor?");
					builder.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							});

					builder.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									SELECTED_OPTIONS = Options.FORWARD;
									sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_RunRight(0)));
								}
							});

					builder.show();
				}
				break;
			case R.id.imgUp:
				if(handler != null){
					return true;
				}
				handler = new Handler();
				handler.postDelayed(upAction, LONG_PRESS_TIME);
				break;
			case R.id.imgRight:
				if(handler != null){
					return true;
				}
				handler = new Handler();
				handler.postDelayed(rightAction, LONG_PRESS_TIME);
				break;
			case R.id.imgLeft:
				if(handler != null){
					return true;
				}
				handler = new Handler();
				handler.postDelayed(leftAction, LONG_PRESS_TIME);
				break;
			case R.id.imgDown:
				if(handler != null){
					return true;
				}
				handler = new Handler();
				handler.postDelayed(downAction, LONG_PRESS_TIME);
				break;
			case R.id.imgLoc:
				if(handler != null){
					return true;
				}
				handler = new Handler();
				handler.postDelayed(locAction, LONG_PRESS_TIME);
				break;
			}
			break;

		// Restores the look and decides between tap and hold from the event's own down time.
		case MotionEvent.ACTION_UP:
			view = (ImageButton) v;
			view.getBackground().clearColorFilter();
			view.invalidate();

			// Example: a press held 500 ms is under 800, so the pending repeat never ran and the
			// single command with speed 0 is sent here; a press of 1200 ms already ran the repeat
			// action, so nothing extra is sent.
			long pressDuration = event.getEventTime() - event.getDownTime();
			if (pressDuration < LONG_PRESS_TIME) {
				// Do single key operation.
				switch (v.getId()) {
				case R.id.imgOn:
					sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_KeyEnter(0)));
					break;
				case R.id.imgEscape:
					sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_KeyEsc(0)));
					break;
				case R.id.imgUp:
					sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_KeyPlus(0)));
					break;
				case R.id.imgRight:
					sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_KeyNext(0)));
					break;
				case R.id.imgLeft:
					sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_KeyPrev(0)));
					break;
				case R.id.imgDown:
					sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_KeyMinus(0)));
					break;
				case R.id.imgLoc:
					sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_KeyToggle(0)));
					break;
				}
			}
			// No repeat was scheduled, as for the motor keys, so there is nothing to cancel.
			if(handler == null){
				return true;
			}
			// Removes every repeat action, whichever key scheduled it, then resets the speed and
			// clears handler so the next ACTION_DOWN can schedule again.
			handler.removeCallbacks(onAction);
			handler.removeCallbacks(upPowerAction);
			handler.removeCallbacks(leftPowerAction);
			handler.removeCallbacks(rightPowerAction);
			handler.removeCallbacks(upAction);
			handler.removeCallbacks(rightAction);
			handler.removeCallbacks(leftAction);
			handler.removeCallbacks(downAction);
			handler.removeCallbacks(escapeAction);
			handler.removeCallbacks(locAction);

			keyInputSpeed = 0;
			handler = null;
			break;
		}
		return false;
	}

	/**
	 * Repeat action for a held Enter key: sends the command with the current speed, increments it
	 * and reposts itself with no delay, so commands go out back to back until ACTION_UP removes
	 * it. The repeat actions below work the same way with their own command builder.
	 */
	Runnable onAction = new Runnable() {
		@Override
		public void run() {
			sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_KeyEnter(keyInputSpeed)));

			++keyInputSpeed;
			handler.post(this);
		}
	};

	/**
	 * Same repeating pattern with the step-reset command.
	 */
	Runnable upPowerAction = new Runnable() {
		@Override
		public void run() {
			sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_STPReset(keyInputSpeed)));

			++keyInputSpeed;
			handler.post(this);
		}
	};

	/**
	 * Same repeating pattern with the run-left command.
	 */
	Runnable leftPowerAction = new Runnable() {
		@Override
		public void run() {
			sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_RunLeft(keyInputSpeed)));

			++keyInputSpeed;
			handler.post(this);
		}
	};

	/**
	 * Same repeating pattern with the run-right command.
	 */
	Runnable rightPowerAction = new Runnable() {
		@Override
		public void run() {
			sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_RunRight(keyInputSpeed)));
			++keyInputSpeed;
			handler.post(this);
		}
	};

	/**
	 * Repeat action for a held plus key, scheduled by onTouch for imgUp.
	 */
	Runnable upAction = new Runnable() {
		@Override
		public void run() {
			sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_KeyPlus(keyInputSpeed)));

			++keyInputSpeed;
			handler.post(this);
		}
	};

	/**
	 * Repeat action for a held next key, scheduled for imgRight.
	 */
	Runnable rightAction = new Runnable() {
		@Override
		public void run() {
			sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_KeyNext(keyInputSpeed)));

			++keyInputSpeed;
			handler.post(this);
		}
	};

	/**
	 * Repeat action for a held previous key, scheduled for imgLeft.
	 */
	Runnable leftAction = new Runnable() {
		@Override
		public void run() {
			sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_KeyPrev(keyInputSpeed)));
			++keyInputSpeed;
			handler.post(this);
		}
	};

	/**
	 * Repeat action for a held minus key, scheduled for imgDown.
	 */
	Runnable downAction = new Runnable() {
		@Override
		public void run() {
			sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_KeyMinus(keyInputSpeed)));
			++keyInputSpeed;
			handler.post(this);
		}
	};

	/**
	 * Repeat action for a held escape key, scheduled for imgEscape.
	 */
	Runnable escapeAction = new Runnable() {
		@Override
		public void run() {
			sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_KeyEsc(keyInputSpeed)));
			++keyInputSpeed;
			handler.post(this);
		}
	};

	/**
	 * Repeat action for a held toggle key, scheduled for imgLoc.
	 */
	Runnable locAction = new Runnable() {
		@Override
		public void run() {
			sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_KeyToggle(keyInputSpeed)));
			++keyInputSpeed;
			handler.post(this);
		}
	};

	/**
	 * Writes one command packet to the RX characteristic at the given address. It shows the
	 * service-not-found toast when there is no service handle or bound service, as before
	 * connecting or after a reset, and a separate toast when RX is missing. Callers pass packets
	 * already run through byteInverse.
	 */
	private void sendCommand(BluetoothGattService gattService,String deviceAddress, byte[] COMMAND) {
		if (gattService == null || mBluetoothLeService == null) {
			Utility.showToast(this, getString(R.string.service_not_found));
		} else {
			if (RX_gattCharac != null) {
				mBluetoothLeService.writeCharacteristic(deviceAddress,
						RX_gattCharac, COMMAND);
			} else {
				Utility.showToast(this, getString(R.string.usb_dongle_not_present));
			}
		}
	}

	/**
	 * Built once. tvChinese is assigned here and is read later by resetAndExit, the receiver, done
	 * and logout, so this must run before any of them.
	 */
	public void prePareActionSheet() {
		// The sheet's view references are taken here once; its listeners capture secondDialog and
		// reuse it each time the sheet is shown.
		secondDialog = new Dialog(this, R.style.CustomTheme);
		secondDialog.setContentView(R.layout.actionsheet);
		TextView tvLogout = secondDialog.findViewById(R.id.tv_logout);
		TextView tvPPULangHelp = secondDialog.findViewById(R.id.tv_ppu_lang_help);
		tvChinese = secondDialog.findViewById(R.id.tv_chinese);
		TextView tvCancel = secondDialog.findViewById(R.id.tv_cancel);

		// Opens the language dialog with the current Chinese flag; the user's choice comes back
		// through done.
		tvPPULangHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				secondDialog.dismiss();
				CommandPacketsPPU.closeSoftKeyboard(mContext, mActivity);
				SelectedLanguageDialog selectedLanguageDialog = new SelectedLanguageDialog();
				Bundle b = new Bundle();
				b.putBoolean("isLanguageChinese", isLanguageChinese);
				selectedLanguageDialog.onAttach(mActivity);
				selectedLanguageDialog.setArguments(b);
				selectedLanguageDialog.setCancelable(true);
				selectedLanguageDialog.show(getFragmentManager(), "SelectedLanguageDialog");
			}
		});


		// Hands over to the logout confirmation with isActionSheet true, so either answer also
		// dismisses this sheet.
		tvLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				secondDialog.dismiss();
				showDialogLogout(true);
			}
		});

		// Flips Chinese mode and empties every row cache, so the next packet of each row is
		// translated again or shown raw instead of reusing earlier output.
		tvChinese.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				secondDialog.dismiss();
				preFirstLineReceive = "";
				preFirstLineChString = "";
				preSecondLineReceive = "";
				preSecondLineChString = "";
				preThirdLineReceive = "";
				preThirdLineChString = "";
				preFourthLineReceive = "";
				preFourthLineChString = "";
				if(isLanguageChinese){
					isLanguageChinese = false;
					tvChinese.setText("Turn On - Chinese Language");
				}else{
					isLanguageChinese = true;
					tvChinese.setText("Turn Off - Chinese Language");
				}
			}
		});
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				secondDialog.dismiss();
			}
		});
		// The sheet slides up from the bottom and is dismissed by a tap outside it.
		secondDialog.setCanceledOnTouchOutside(true);
		secondDialog
				.getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
						WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		secondDialog.getWindow().getAttributes().windowAnimations = R.anim.slide_up;
		secondDialog.getWindow().setGravity(Gravity.BOTTOM);
	}

	/**
	 * Builds the key-combination sheet once: each item dismisses it and sends its LOC plus or LOC
	 * minus packet, which take no speed value.
	 */
	public void prePareKeyCombinationOptionSheet() {
		firstDialog = new Dialog(this, R.style.CustomTheme);
		firstDialog.setContentView(R.layout.multitouch_option);
		tvLocPlus = firstDialog.findViewById(R.id.tv_loc_plus);
		tvLocMinus = firstDialog.findViewById(R.id.tv_loc_minus);
		TextView tvCancel = firstDialog.findViewById(R.id.tv_cancel);
		tvLocPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				firstDialog.dismiss();

				sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_KeyLOCPlus()));
			}
		});

		tvLocMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				firstDialog.dismiss();
				sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_KeyLOCMinus()));
			}
		});

		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				firstDialog.dismiss();
			}
		});
		firstDialog.setCanceledOnTouchOutside(true);
		firstDialog
				.getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
						WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		firstDialog.getWindow().getAttributes().windowAnimations = R.anim.slide_up;
		firstDialog.getWindow().setGravity(Gravity.BOTTOM);
	}

	/**
	 * A failure to show the sheet is only printed.
	 */
	public void showActionSheet() {
		try {
			secondDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showKeyCombinationOptionSheet() {
		try {
			firstDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sent right after connecting: start-data first, then set-RTC, whose confirmation bit
	 * setDataOnPPULED watches for.
	 */
	public void InitializeBLECharacteristics() {
		sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_StartData()));
		sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_SetRTC()));
	}

	/**
	 * Back leaves normally from the login view; from the panel it asks to log out instead.
	 */
	@Override
	public void onBackPressed() {
		if (rlLogin.getVisibility() == View.VISIBLE) {
			super.onBackPressed();
		} else {
			showDialogLogout(false);
		}

	}

	/**
	 * Yes disconnects through the service, marks isUserLogout so the disconnect broadcast that may
	 * follow resets without a toast, and resets the screen itself much as resetAndExit does.
	 * isActionSheet only decides whether the action sheet is dismissed as well.
	 */
	private void showDialogLogout(boolean isActionSheet) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.logout));
		builder.setMessage(getString(R.string.logout_text));
		builder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isActionSheet && secondDialog != null) {
							secondDialog.dismiss();
						}
						dialog.dismiss();
						mBluetoothLeService.disconnect();
						// The receiver runs on the main thread, which is busy with this click, so
						// the flag is set before any disconnect broadcast is handled.
						isUserLogout = true;
						isLanguageChinese = false;
						if (isLanguageChinese) {
							isLanguageChinese = true;
							tvChinese.setText("Turn Off - Chinese Language");
						} else {
							isLanguageChinese = false;
							tvChinese.setText("Turn On - Chinese Language");
						}
						rlPPU.setVisibility(View.GONE);
						rlLogin.setVisibility(View.VISIBLE);
						tvVersion.setVisibility(View.VISIBLE);
						etPpuId.setText("");
						freqHandler.removeCallbacks(run2HZ);
						freqHandler.removeCallbacks(run15HZ);
						gfreqHandler.removeCallbacks(run2HZGreen);
						gfreqHandler.removeCallbacks(run15HZGreen);

						imgButtonReload.setBackgroundResource(R.drawable.reload);
						imgButtonTriangle.setBackgroundResource(R.drawable.triangle);
						imgButtonPower.setBackgroundResource(R.drawable.power);

						// Clears the connected flag and the GATT handles so later key presses
						// report a missing service instead of writing.
						utility.setBleConnected(false);
						gattService = null;
						RX_gattCharac = null;
						TX_gattCharac = null;
						firstPPUInfoList.clear();
						secondPPUInfoList.clear();
						thirdPPUInfoList.clear();
						fourthPPUInfoList.clear();
						blinkList1.clear();
						blinkList2.clear();
						blinkList3.clear();
						blinkList4.clear();
					}
				});
		builder.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isActionSheet && secondDialog != null) {
							secondDialog.dismiss();
						}
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Motor command choices recorded in SELECTED_OPTIONS.
	 */
	public enum Options {
		REVERSE, RESET, FORWARD, DEFAULT
	};

	/**
	 * Set to the motor command last sent from onTouch; DEFAULT until one is sent.
	 */
	private Options SELECTED_OPTIONS = Options.DEFAULT;

	/**
	 * Created with the activity on the main thread, so each packet is parsed there.
	 */
	private final Handler mHandleBLE = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message object must be a Byte array; this cast sits outside the try in
			// setDataOnPPULED.
			Byte[] bDataReceived = (Byte[]) msg.obj;
			setDataOnPPULED(bDataReceived);
		}
	};

	/**
	 * Parses one received packet. Byte 4 holds the length; the first length-2 bytes are copied
	 * into Data as unsigned values, the RTC bit is checked, and bytes 0 to 3 choose which of the
	 * four rows is rebuilt. Row text comes from attribute and character pairs and is shown raw
	 * with blinking cells or translated in Chinese mode. Any exception is printed, and the result
	 * is true in every case.
	 */
	public boolean setDataOnPPULED(Byte[] bDataReceived) {
		try {
			// A zero or negative length skips the packet; a length of 200 arrives as -56 and is
			// skipped too.
			if (bDataReceived[4] > 0) {
				int iLength = bDataReceived[4];
				// The last two of the iLength slots are not filled and stay 0.
				int[] Data = new int[iLength];

				String[] firstPageChars = CommandPacketsPPU.preparePage1Chars();
				String[] secondPageChars = CommandPacketsPPU.preparePage2Chars();

				for (int i = 0; i < iLength - 2; i++) {
					if (bDataReceived[i] < 0) {
						// Converts signed bytes to 0 to 255: -56 becomes 200, 36 stays 36.
						Data[i] = bDataReceived[i] + 256;
					} else {
						Data[i] = bDataReceived[i];
					}
				}

				// Checked on every packet, whatever row it carries, until confirmed or the retries
				// run out. Without confirmation, packets 1 to 4 raise rtcCounter to 4; packet 5
				// resends set-RTC, makes rtcRetryCounter 2 and leaves rtcCounter at 1; packet 9
				// resends again and makes rtcRetryCounter 3, which ends the checks. Bit 7 of byte
				// 5 set at any point marks isRTCSet.
				if (!isRTCSet && rtcRetryCounter <= 2) {
					if ((Data[5] & 0b10000000) == 0b10000000) {
						isRTCSet = true;
					} else {
						if (rtcCounter >= 4) {
							rtcCounter = 0;
							isRTCSet = false;
							rtcRetryCounter = rtcRetryCounter + 1;
							sendCommand(gattService, deviceAddress, CommandPacketsPPU.byteInverse(CommandPacketsPPU.BLE_SetRTC()));
						}
						rtcCounter = rtcCounter + 1;
					}
				}

				// Only the first attribute with bit 0x08 in a packet becomes the cursor; later
				// ones fall through to the blink and plain cases.
				boolean enableCursor = true;
				int myIndex;
				String firstLineString = "";
				String secondLineString = "";
				String thirdLineString = "";
				String fourthLineString = "";
				// First row, chosen by either header: attribute and character pairs start at
				// indexes 7 and 8, and byte 6 is the LED status passed to both LED methods after
				// the row is built.
				if ((((Data[0] == 1) && (Data[1] == 23) && (Data[2] == 191) && (Data[3] == 36))
						|| (Data[0] == 1 && Data[1] == 23 && Data[2] == 140 && Data[3] == 35))) {
					// This runs on the main thread, so runOnUiThread clears the list at once,
					// before the loop below appends to it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							firstPPUInfoList.clear();
							firstPPUInfoAdapter.notifyDataSetChanged();
						}
					});

					blinkList1.clear();
					// Walks pairs from index 8 to length-3: Data[i-1] is the attribute and Data[i]
					// the character code. Example: a pair 0x08, 65 with isCursor false adds the
					// block character and sets isCursor; the next packet with the same pair shows
					// the character and clears it, so the cursor blinks from packet to packet.
					for (int i = 8; i < iLength - 2; i = i + 2) {
						myIndex = Data[i];
						// Code 32 is shown as a space on either page, or as the cursor block.
						if (Data[i] == 32) {
							if (((Data[i - 1] & 0x08) == 0x08) && enableCursor) {
								enableCursor = false;
								if (isCursor) {
									firstLineString = firstLineString + " ";
									isCursor = false;
								} else {
									firstLineString = firstLineString + "\u2588";
									isCursor = true;
								}

							} else {
								firstLineString = firstLineString + " ";
							}

						} else if (Data[i] == 13 || Data[i] == 8 || Data[i] == 9
								|| Data[i] == 10 || Data[i] == 11
								|| Data[i] == 12) {
							// Codes 8 to 13 take the same steps as any other code: bit 0x01 picks
							// the second character page, bit 0x08 the cursor and bit 0x04 a
							// blinking cell.
							if ((Data[i - 1] & 0x01) == 0x01) {
								if (((Data[i - 1] & 0x08) == 0x08)
										&& enableCursor) {
									enableCursor = false;
									if (isCursor) {
										firstLineString = firstLineString
												+ secondPageChars[myIndex];
										isCursor = false;
									} else {
										firstLineString = firstLineString
												+ "\u2588";
										isCursor = true;
									}
								} else if ((Data[i - 1] & 0x04) == 0x04) {

									firstLineString = firstLineString
											+ secondPageChars[myIndex];
									// Records the index of the character just added, so that cell
									// is animated later.
									blinkList1.add(firstLineString.length() - 1);
								} else {
									firstLineString = firstLineString
											+ secondPageChars[myIndex];
								}

							} else {
								if (((Data[i - 1] & 0x08) == 0x08)
										&& enableCursor) {
									enableCursor = false;
									if (isCursor) {
										firstLineString = firstLineString
												+ firstPageChars[myIndex];
										isCursor = false;
									} else {
										firstLineString = firstLineString
												+ "\u2588";
										isCursor = true;
									}

								} else if ((Data[i - 1] & 0x04) == 0x04) {
									firstLineString = firstLineString
											+ firstPageChars[myIndex];
									blinkList1.add(firstLineString.length() - 1);
								} else {
									firstLineString = firstLineString
											+ firstPageChars[myIndex];
								}
							}
						} else {
							// Same page, cursor and blink selection as above for all remaining
							// codes.
							if ((Data[i - 1] & 0x01) == 0x01) {
								if (((Data[i - 1] & 0x08) == 0x08)
										&& enableCursor) {
									enableCursor = false;
									if (isCursor) {
										firstLineString = firstLineString
												+ secondPageChars[myIndex];
										isCursor = false;
									} else {
										firstLineString = firstLineString
												+ "\u2588";
										isCursor = true;
									}
								} else if ((Data[i - 1] & 0x04) == 0x04) {

									firstLineString = firstLineString
											+ secondPageChars[myIndex];

									blinkList1.add(firstLineString.length() - 1);
								} else {
									firstLineString = firstLineString
											+ secondPageChars[myIndex];
								}
							} else {
								if (((Data[i - 1] & 0x08) == 0x08)
										&& enableCursor) {
									enableCursor = false;
									if (isCursor) {
										firstLineString = firstLineString
												+ firstPageChars[myIndex];
										isCursor = false;
									} else {
										firstLineString = firstLineString
												+ "\u2588";
										isCursor = true;
									}

								} else if ((Data[i - 1] & 0x04) == 0x04) {
									firstLineString = firstLineString
											+ firstPageChars[myIndex];
									blinkList1.add(firstLineString.length() - 1);
								} else {
									firstLineString = firstLineString
											+ firstPageChars[myIndex];
								}
							}
						}
					}

					// Chinese mode. The 191/36 header translates the whole row; the 140/35 header
					// keeps the first four characters as sent and translates only the rest.
					if (isLanguageChinese) {
						if (Data[0] == 1 && Data[1] == 23 && Data[2] == 191 && Data[3] == 36) {
							// Same raw text as the last first-row packet: the cached translation
							// is shown and getProperty is not called again.
							if (preFirstLineReceive.equals(firstLineString)) {
								for (int l = 0; l < preFirstLineChString.length(); l++) {
									PPUModel ppuModel = new PPUModel();
									ppuModel.setAnimate(false);
									ppuModel.setPPUChar(preFirstLineChString.charAt(l));
									firstPPUInfoList.add(ppuModel);
								}
								// Rows longer than 20 cells get one column per character; at 20 or
								// fewer the column count is left as it was.
								if(firstPPUInfoList.size() > 20){
									firstPPUInfoGridView.setNumColumns(firstPPUInfoList.size());
								}
								firstPPUInfoAdapter.notifyDataSetChanged();
							} else {
								preFirstLineReceive = firstLineString;
								try {
									// Splits on double spaces, translates each trimmed piece and
									// pads it with spaces to its original width so columns stay
									// aligned. Example: a piece of 7 characters translated to 2
									// gets 5 spaces; a translation longer than its piece gets
									// none. Padding goes before the text when the piece starts
									// with a space or j is at least half the piece length,
									// otherwise after it.
									String[] firstLineStringArr = firstLineString.split("  ");
									firstLineString = "";
									for (int j = 0; j < firstLineStringArr.length; j++) {
										String str = firstLineStringArr[j];
										int stringCount = str.length();
										String trimmedStr = str.trim();
										String convertedStr = CommandPacketsPPU.getProperty(trimmedStr, mContext);
										int convertedStringCount = convertedStr.length();
										int countDifference = stringCount-convertedStringCount;
										if(stringCount > 0){
											if(String.valueOf(str.charAt(0)).equals(" ") || j >= stringCount/2){
												for(int l = 0; l < countDifference; l++){
													firstLineString = firstLineString + " ";
												}
												firstLineString = firstLineString + convertedStr;
											}else{
												firstLineString = firstLineString + convertedStr;
												for(int l = 0; l < countDifference; l++){
													firstLineString = firstLineString + " ";
												}
											}

										}
										if(j != firstLineStringArr.length-1){
											firstLineString = firstLineString + "  ";
										}
									}
								} catch (IOException e) {
									// getProperty can throw IOException; the row is then shown as
									// far as it was rebuilt.
									e.printStackTrace();
								}
								for (int l = 0; l < firstLineString.length(); l++) {
									PPUModel ppuModel = new PPUModel();
									ppuModel.setAnimate(false);
									ppuModel.setPPUChar(firstLineString.charAt(l));
									firstPPUInfoList.add(ppuModel);
								}
								if(firstPPUInfoList.size() > 20){
									firstPPUInfoGridView.setNumColumns(firstPPUInfoList.size());
								}
								preFirstLineChString = firstLineString;
								firstPPUInfoAdapter.notifyDataSetChanged();
							}

						}else{
							// A row shorter than four characters throws here, and the outer catch
							// skips the rest of the packet.
							String firstLineStringNoChange = firstLineString.substring(0, 4);
							String firstLineStringChange = firstLineString.substring(4,  firstLineString.length());
							if (preFirstLineReceive.equals(firstLineString)) {
								for (int l = 0; l < preFirstLineChString.length(); l++) {
									PPUModel ppuModel = new PPUModel();
									ppuModel.setAnimate(false);
									ppuModel.setPPUChar(preFirstLineChString.charAt(l));
									firstPPUInfoList.add(ppuModel);
								}
								if(firstPPUInfoList.size() > 20){
									firstPPUInfoGridView.setNumColumns(firstPPUInfoList.size());
								}
								firstPPUInfoAdapter.notifyDataSetChanged();
							} else {
								preFirstLineReceive = firstLineString;
								try {
									String[] firstLineStringArr = firstLineStringChange.split("  ");
									firstLineStringChange = "";
									for (int j = 0; j < firstLineStringArr.length; j++) {
										String str = firstLineStringArr[j];
										int stringCount = str.length();
										String trimmedStr = str.trim();
										String convertedStr = CommandPacketsPPU.getProperty(trimmedStr, mContext);
										int convertedStringCount = convertedStr.length();
										int countDifference = stringCount-convertedStringCount;
										if(stringCount > 0){
											if(String.valueOf(str.charAt(0)).equals(" ") || j >= stringCount/2){
												for(int l = 0; l < countDifference; l++){
													firstLineStringChange = firstLineStringChange + " ";
												}
												firstLineStringChange = firstLineStringChange + convertedStr;
											}else{
												firstLineStringChange = firstLineStringChange + convertedStr;
												for(int l = 0; l < countDifference; l++){
													firstLineStringChange = firstLineStringChange + " ";
												}
											}

										}
										if(j != firstLineStringArr.length-1){
											firstLineStringChange = firstLineStringChange + "  ";
										}
									}
									// Rejoins the kept prefix with the translated remainder before
									// caching it.
									firstLineString = firstLineStringNoChange+firstLineStringChange;
								} catch (IOException e) {
									e.printStackTrace();
								}
								for (int l = 0; l < firstLineString.length(); l++) {
									PPUModel ppuModel = new PPUModel();
									ppuModel.setAnimate(false);
									ppuModel.setPPUChar(firstLineString.charAt(l));
									firstPPUInfoList.add(ppuModel);
								}
								if(firstPPUInfoList.size() > 20){
									firstPPUInfoGridView.setNumColumns(firstPPUInfoList.size());
								}
								preFirstLineChString = firstLineString;
								firstPPUInfoAdapter.notifyDataSetChanged();
							}
						}
					} else {
						// English mode empties the caches so turning Chinese mode on later
						// translates afresh.
						preFirstLineReceive = "";
						preFirstLineChString = "";
						for (int l = 0; l < firstLineString.length(); l++) {
							PPUModel ppuModel = new PPUModel();
							// A cell is animated when its index is in blinkList1; with no blink
							// positions every cell is set not animated.
							if (blinkList1.size() > 0) {
								for(int j = 0; j< blinkList1.size(); j++){
									if (blinkList1.get(j) == l) {
										ppuModel.setAnimate(true);
									}
								}
							} else {
								ppuModel.setAnimate(false);
							}
							ppuModel.setPPUChar(firstLineString.charAt(l));
							firstPPUInfoList.add(ppuModel);
						}
						if(firstPPUInfoList.size() > 20){
							firstPPUInfoGridView.setNumColumns(firstPPUInfoList.size());
						}
						firstPPUInfoAdapter.notifyDataSetChanged();
					}

					// Command Bar Status
					performOperationOnGreenLED(Data[6]);

					// Command Bar Status
					performOperationOnRedLED(Data[6]);

				} else if ((((Data[0] == 1) && (Data[1] == 23) && (Data[2] == 215) && (Data[3] == 36))
						|| (Data[0] == 1 && Data[1] == 23 && Data[2] == 160 && Data[3] == 35))) {
					// Second row, chosen by either header; its pairs start at index 6, so Data[5]
					// is its first attribute byte.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							secondPPUInfoList.clear();
							secondPPUInfoAdapter.notifyDataSetChanged();
						}
					});

					blinkList2.clear();
					for (int i = 6; i < iLength - 2; i = i + 2) {
						myIndex = Data[i];
						if (Data[i] == 32) {
							if (((Data[i - 1] & 0x08) == 0x08) && enableCursor) {
								enableCursor = false;
								if (isCursor) {
									secondLineString = secondLineString + " ";
									isCursor = false;
								} else {
									secondLineString = secondLineString
											+ "\u2588";
									isCursor = true;
								}
							} else {
								secondLineString = secondLineString + " ";
							}
						} else if (Data[i] == 13 || Data[i] == 8 || Data[i] == 9
								|| Data[i] == 10 || Data[i] == 11
								|| Data[i] == 12) {

							if ((Data[i - 1] & 0x01) == 0x01) {
								if (((Data[i - 1] & 0x08) == 0x08)
										&& enableCursor) {
									enableCursor = false;
									if (isCursor) {
										secondLineString = secondLineString
												+ secondPageChars[myIndex];
										isCursor = false;
									} else {
										secondLineString = secondLineString
												+ "\u2588";
										isCursor = true;
									}

								} else if ((Data[i - 1] & 0x04) == 0x04) {
									secondLineString = secondLineString
											+ secondPageChars[myIndex];
									blinkList2.add(secondLineString.length() - 1);
								} else {
									secondLineString = secondLineString
											+ secondPageChars[myIndex];
								}
							} else {
								if (((Data[i - 1] & 0x08) == 0x08)
										&& enableCursor) {
									enableCursor = false;
									if (isCursor) {
										secondLineString = secondLineString
												+ firstPageChars[myIndex];
										isCursor = false;
									} else {
										secondLineString = secondLineString
												+ "\u2588";
										isCursor = true;
									}
								} else if ((Data[i - 1] & 0x04) == 0x04) {
									secondLineString = secondLineString
											+ firstPageChars[myIndex];
									blinkList2.add(secondLineString.length() - 1);
								} else {
									secondLineString = secondLineString
											+ firstPageChars[myIndex];
								}
							}
						} else {
							if ((Data[i - 1] & 0x01) == 0x01) {
								if (((Data[i - 1] & 0x08) == 0x08)
										&& enableCursor) {
									enableCursor = false;
									if (isCursor) {
										secondLineString = secondLineString
												+ secondPageChars[myIndex];
										isCursor = false;
									} else {
										secondLineString = secondLineString
												+ "\u2588";
										isCursor = true;
									}
								} else if ((Data[i - 1] & 0x04) == 0x04) {
									secondLineString = secondLineString
											+ secondPageChars[myIndex];
									blinkList2.add(secondLineString.length() - 1);
								} else {
									secondLineString = secondLineString
											+ secondPageChars[myIndex];
								}
							} else {
								if (((Data[i - 1] & 0x08) == 0x08)
										&& enableCursor) {
									enableCursor = false;
									if (isCursor) {
										secondLineString = secondLineString
												+ firstPageChars[myIndex];
										isCursor = false;
									} else {
										secondLineString = secondLineString
												+ "\u2588";
										isCursor = true;
									}
								} else if ((Data[i - 1] & 0x04) == 0x04) {
									secondLineString = secondLineString
											+ firstPageChars[myIndex];
									blinkList2.add(secondLineString.length() - 1);
								} else {
									secondLineString = secondLineString
											+ firstPageChars[myIndex];
								}
							}
						}
					}
					// Chinese mode for the second row, with the same cache check as the first row.
					if (isLanguageChinese) {
						if (preSecondLineReceive.equals(secondLineString)) {
							for (int l = 0; l < preSecondLineChString.length(); l++) {
								PPUModel ppuModel = new PPUModel();
								ppuModel.setPPUChar(preSecondLineChString.charAt(l));
								ppuModel.setAnimate(false);
								secondPPUInfoList.add(ppuModel);
							}
							if(secondPPUInfoList.size() > 20){
								secondPPUInfoGridView.setNumColumns(secondPPUInfoList.size());
							}
							secondPPUInfoAdapter.notifyDataSetChanged();
						} else {
							preSecondLineReceive = secondLineString;
							String subStr1 = "";
							try {
								// For the 160/35 header, or 215/36 with a length of 39, the first
								// four characters, or five when the cursor block sits at index 4,
								// are kept as sent in subStr1 together with the spaces that follow
								// them; only the rest is translated.
								if ((Data[0] == 1 && Data[1] == 23
										&& Data[2] == 160 && Data[3] == 35)
										|| (Data[2] == 215 && Data[3] == 36 && Data[4] == 39)) {
									String isCursor_str = secondLineString
											.charAt(4) + "";
									String subStr2;
									if (isCursor
											&& isCursor_str.equals("\u2588")) {
										subStr1 = secondLineString.substring(0,
												5);
										subStr2 = secondLineString
												.substring(
														5,
														secondLineString
																.length());
									} else {
										subStr1 = secondLineString.substring(0,
												4);
										subStr2 = secondLineString
												.substring(
														4,
														secondLineString
																.length());
									}
									// Move leading spaces of the rest into the fixed prefix
									for (int m = 0; m < subStr2.length();) {

										String tempString = subStr2.substring(
												0, 1);
										if (tempString.equals(" ")) {
											subStr1 = subStr1 + tempString;
										} else {
											break;
										}

										subStr2 = subStr2
												.substring(1, subStr2.length());
									}

									secondLineString = subStr2;

								}
								String[] secondLineStringArr = secondLineString.split("  ");
								secondLineString = "";
								for (int j = 0; j < secondLineStringArr.length; j++) {
									String str = secondLineStringArr[j];
									int stringCount = str.length();
									String trimmedStr = str.trim();
									String convertedStr = CommandPacketsPPU.getProperty(trimmedStr, mContext);
									int convertedStringCount = convertedStr.length();
									int countDifference = stringCount-convertedStringCount;
									if(stringCount > 0){
										// The first piece is padded after its text, every later
										// piece before it.
										if(j > 0){
											for(int l = 0; l < countDifference; l++){
												secondLineString = secondLineString + " ";
											}
											secondLineString = secondLineString + convertedStr;
										}else{
											secondLineString = secondLineString + convertedStr;
											for(int l = 0; l < countDifference; l++){
												secondLineString = secondLineString + " ";
											}
										}

									}
									// When the last piece's translation is longer than the piece,
									// that many characters are cut from the end of what has been
									// built so far, before the separator. Example: a last piece of
									// 2 characters translated to 3 cuts 1.
									if (j == secondLineStringArr.length - 2) {
										String strtemp = secondLineStringArr[j + 1];
										int stringCountTemp = strtemp.length();
										String trimmedStrTemp = strtemp.trim();
										String convertedStrTemp = CommandPacketsPPU.getProperty(trimmedStrTemp, mContext);
										int convertedStringCountTemp = convertedStrTemp.length();
										int countdifftemp = stringCountTemp - convertedStringCountTemp;
										if (countdifftemp < 0 && secondLineString.length() > 0) {
											int positiveCount = countdifftemp * -1;
											secondLineString = secondLineString.substring(0,secondLineString.length() - positiveCount);
										}
									}
									if(j != secondLineStringArr.length-1){
										secondLineString = secondLineString + "  ";
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							// Puts the kept prefix back in front; it is empty when the prefix
							// condition above did not hold.
							secondLineString = subStr1 + secondLineString;
							// In Chinese mode the second row alone is cut to its first 20
							// characters.
							for (int l = 0; l < (secondLineString.length() > 20 ? 20 : secondLineString.length()); l++) {
								PPUModel ppuModel = new PPUModel();
								ppuModel.setPPUChar(secondLineString.charAt(l));
								ppuModel.setAnimate(false);
								secondPPUInfoList.add(ppuModel);
							}
							if(secondPPUInfoList.size() > 20){
								secondPPUInfoGridView.setNumColumns(secondPPUInfoList.size());
							}
							preSecondLineChString = secondLineString;
							secondPPUInfoAdapter.notifyDataSetChanged();
						}
					} else {
						preSecondLineReceive = "";
						preSecondLineChString = "";
						for (int l = 0; l < secondLineString.length(); l++) {
							PPUModel ppuModel = new PPUModel();
							if (blinkList2.size() > 0) {
								for(int j = 0; j< blinkList2.size(); j++){
									if (blinkList2.get(j) == l) {
										ppuModel.setAnimate(true);
									}
								}
							} else {
								ppuModel.setAnimate(false);
							}
							ppuModel.setPPUChar(secondLineString.charAt(l));
							secondPPUInfoList.add(ppuModel);
						}
						if(secondPPUInfoList.size() > 20){
							secondPPUInfoGridView.setNumColumns(secondPPUInfoList.size());
						}
						secondPPUInfoAdapter.notifyDataSetChanged();
					}
				} else if (Data[0] == 1 && Data[1] == 23 && Data[2] == 235 && Data[3] == 36) {
					// Third row: a single header, pairs from index 6 and the same decoding as the
					// rows above.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							thirdPPUInfoList.clear();
							thirdPPUInfoAdapter.notifyDataSetChanged();
						}
					});

					blinkList3.clear();
					for (int i = 6; i < iLength - 2; i = i + 2) {
						myIndex = Data[i];
						if (Data[i] == 32) {
							if (((Data[i - 1] & 0x08) == 0x08) && enableCursor) {
								enableCursor = false;
								if (isCursor) {
									thirdLineString = thirdLineString + " ";
									isCursor = false;
								} else {
									thirdLineString = thirdLineString
											+ "\u2588";
									isCursor = true;
								}
							} else {
								thirdLineString = thirdLineString + " ";
							}

						} else if (Data[i] == 13 || Data[i] == 8 || Data[i] == 9
								|| Data[i] == 10 || Data[i] == 11
								|| Data[i] == 12) {

							if ((Data[i - 1] & 0x01) == 0x01) {
								if (((Data[i - 1] & 0x08) == 0x08)
										&& enableCursor) {
									enableCursor = false;
									if (isCursor) {
										thirdLineString = thirdLineString
												+ secondPageChars[myIndex];
										isCursor = false;
									} else {
										thirdLineString = thirdLineString
												+ "\u2588";
										isCursor = true;
									}
								} else if ((Data[i - 1] & 0x04) == 0x04) {

									thirdLineString = thirdLineString
											+ secondPageChars[myIndex];
									blinkList3.add(thirdLineString.length() - 1);
								} else {
									thirdLineString = thirdLineString
											+ secondPageChars[myIndex];
								}
							} else {
								if (((Data[i - 1] & 0x08) == 0x08)
										&& enableCursor) {
									enableCursor = false;
									if (isCursor) {
										thirdLineString = thirdLineString
												+ firstPageChars[myIndex];
										isCursor = false;
									} else {
										thirdLineString = thirdLineString
												+ "\u2588";
										isCursor = true;
									}
								} else if ((Data[i - 1] & 0x04) == 0x04) {
									thirdLineString = thirdLineString
											+ firstPageChars[myIndex];
									blinkList3.add(thirdLineString.length() - 1);
								} else {
									thirdLineString = thirdLineString
											+ firstPageChars[myIndex];
								}
							}
						} else {
							if ((Data[i - 1] & 0x01) == 0x01) {
								if (((Data[i - 1] & 0x08) == 0x08)
										&& enableCursor) {
									enableCursor = false;
									if (isCursor) {
										thirdLineString = thirdLineString
												+ secondPageChars[myIndex];
										isCursor = false;
									} else {
										thirdLineString = thirdLineString
												+ "\u2588";
										isCursor = true;
									}
								} else if ((Data[i - 1] & 0x04) == 0x04) {

									thirdLineString = thirdLineString
											+ secondPageChars[myIndex];

									blinkList3.add(thirdLineString.length() - 1);
								} else {
									thirdLineString = thirdLineString
											+ secondPageChars[myIndex];
								}
							} else {
								if (((Data[i - 1] & 0x08) == 0x08)
										&& enableCursor) {
									enableCursor = false;
									if (isCursor) {
										thirdLineString = thirdLineString
												+ firstPageChars[myIndex];
										isCursor = false;
									} else {
										thirdLineString = thirdLineString
												+ "\u2588";
										isCursor = true;
									}
								} else if ((Data[i - 1] & 0x04) == 0x04) {
									thirdLineString = thirdLineString
											+ firstPageChars[myIndex];
									blinkList3.add(thirdLineString.length() - 1);
								} else {
									thirdLineString = thirdLineString
											+ firstPageChars[myIndex];
								}
							}
						}
					}

					// Chinese mode for the third row: cache check, double-space split, first piece
					// padded after and later pieces before, and the same cut for a longer last
					// translation as the second row, without a kept prefix or a 20-character
					// limit.
					if (isLanguageChinese) {
						if (preThirdLineReceive.equals(thirdLineString)) {
							for (int l = 0; l < preThirdLineChString.length(); l++) {
								PPUModel ppuModel = new PPUModel();
								ppuModel.setPPUChar(preThirdLineChString.charAt(l));
								ppuModel.setAnimate(false);
								thirdPPUInfoList.add(ppuModel);
							}
							if(thirdPPUInfoList.size() > 20){
								thirdPPUInfoGridView.setNumColumns(thirdPPUInfoList.size());
							}
							thirdPPUInfoAdapter.notifyDataSetChanged();
						} else {
							preThirdLineReceive = thirdLineString;
							try {
								String[] thirdLineStringArr = thirdLineString.split("  ");
								thirdLineString = "";
								for (int j = 0; j < thirdLineStringArr.length; j++) {
									String str = thirdLineStringArr[j];
									int stringCount = str.length();
									String trimmedStr = str.trim();
									String convertedStr = CommandPacketsPPU.getProperty(trimmedStr, mContext);
									int convertedStringCount = convertedStr.length();
									int countDifference = stringCount-convertedStringCount;
									if(stringCount > 0){
										if(j > 0){
											for(int l = 0; l < countDifference; l++){
												thirdLineString = thirdLineString + " ";
											}
											thirdLineString = thirdLineString + convertedStr;
										}else{
											thirdLineString = thirdLineString + convertedStr;
											for(int l = 0; l < countDifference; l++){
												thirdLineString = thirdLineString + " ";
											}
										}


									}
									if(j == thirdLineStringArr.length - 2){
										String strtemp = thirdLineStringArr[j+1];
										int stringCountTemp = strtemp.length();
										String trimmedStrTemp = strtemp.trim();
										String convertedStrTemp = CommandPacketsPPU.getProperty(trimmedStrTemp, mContext);
										int convertedStringCountTemp = convertedStrTemp.length();
										int countdifftemp = stringCountTemp-convertedStringCountTemp;
										if(countdifftemp < 0 && thirdLineString.length() > 0){
											int positiveCount = countdifftemp*-1;
											thirdLineString = thirdLineString.substring(0, thirdLineString.length()-positiveCount);
										}
									}
									if(j != thirdLineStringArr.length-1){
										thirdLineString = thirdLineString + "  ";
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							for (int l = 0; l < thirdLineString.length(); l++) {
								PPUModel ppuModel = new PPUModel();
								ppuModel.setPPUChar(thirdLineString.charAt(l));
								ppuModel.setAnimate(false);
								thirdPPUInfoList.add(ppuModel);
							}
							if(thirdPPUInfoList.size() > 20){
								thirdPPUInfoGridView.setNumColumns(thirdPPUInfoList.size());
							}
							preThirdLineChString = thirdLineString;
							thirdPPUInfoAdapter.notifyDataSetChanged();
						}
					} else {
						preThirdLineReceive = "";
						preThirdLineChString = "";
						for (int l = 0; l < thirdLineString.length(); l++) {
							PPUModel ppuModel = new PPUModel();
							if (blinkList3.size() > 0) {
								for(int j = 0; j< blinkList3.size(); j++){
									if (blinkList3.get(j) == l) {
										ppuModel.setAnimate(true);
									}
								}
							} else {
								ppuModel.setAnimate(false);
							}
							ppuModel.setPPUChar(thirdLineString.charAt(l));
							thirdPPUInfoList.add(ppuModel);
						}
						if(thirdPPUInfoList.size() > 20){
							thirdPPUInfoGridView.setNumColumns(thirdPPUInfoList.size());
						}
						thirdPPUInfoAdapter.notifyDataSetChanged();
					}
				} else if (Data[0] == 1 && Data[1] == 23 && Data[2] == 255 && Data[3] == 36) {
					// Fourth row: a single header and pairs from index 6.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fourthPPUInfoList.clear();
							fourthPPUInfoAdapter.notifyDataSetChanged();
						}
					});

					blinkList4.clear();
					for (int i = 6; i < iLength - 2; i = i + 2) {
						myIndex = Data[i];
						if (Data[i] == 32) {
							if (((Data[i - 1] & 0x08) == 0x08) && enableCursor) {
								enableCursor = false;
								if (isCursor) {
									fourthLineString = fourthLineString + " ";
									isCursor = false;
								} else {
									fourthLineString = fourthLineString
											+ "\u2588";
									isCursor = true;
								}
							} else {
								fourthLineString = fourthLineString + " ";
							}

						} else if (Data[i] == 13 || Data[i] == 8 || Data[i] == 9
								|| Data[i] == 10 || Data[i] == 11
								|| Data[i] == 12) {

							if ((Data[i - 1] & 0x01) == 0x01) {
								if (((Data[i - 1] & 0x08) == 0x08)
										&& enableCursor) {
									enableCursor = false;
									if (isCursor) {
										fourthLineString = fourthLineString
												+ secondPageChars[myIndex];
										isCursor = false;
									} else {
										fourthLineString = fourthLineString
												+ "\u2588";
										isCursor = true;
									}
								} else if ((Data[i - 1] & 0x04) == 0x04) {
									fourthLineString = fourthLineString
											+ secondPageChars[myIndex];
									blinkList4.add(fourthLineString.length() - 1);
								} else {
									fourthLineString = fourthLineString
											+ secondPageChars[myIndex];
								}
							} else {
								if (((Data[i - 1] & 0x08) == 0x08)
										&& enableCursor) {
									enableCursor = false;
									if (isCursor) {
										fourthLineString = fourthLineString
												+ firstPageChars[myIndex];
										isCursor = false;
									} else {
										fourthLineString = fourthLineString
												+ "\u2588";
										isCursor = true;
									}
								} else if ((Data[i - 1] & 0x04) == 0x04) {
									fourthLineString = fourthLineString
											+ firstPageChars[myIndex];
									blinkList4.add(fourthLineString.length() - 1);
								} else {
									fourthLineString = fourthLineString
											+ firstPageChars[myIndex];
								}
							}
						} else {
							if ((Data[i - 1] & 0x01) == 0x01) {
								if (((Data[i - 1] & 0x08) == 0x08)
										&& enableCursor) {
									enableCursor = false;
									if (isCursor) {
										fourthLineString = fourthLineString
												+ secondPageChars[myIndex];
										isCursor = false;
									} else {
										fourthLineString = fourthLineString
												+ "\u2588";
										isCursor = true;
									}
								} else if ((Data[i - 1] & 0x04) == 0x04) {
									fourthLineString = fourthLineString
											+ secondPageChars[myIndex];
									blinkList4.add(fourthLineString.length() - 1);
								} else {
									fourthLineString = fourthLineString
											+ secondPageChars[myIndex];
								}
							} else {
								if (((Data[i - 1] & 0x08) == 0x08)
										&& enableCursor) {
									enableCursor = false;
									if (isCursor) {
										fourthLineString = fourthLineString
												+ firstPageChars[myIndex];
										isCursor = false;
									} else {
										fourthLineString = fourthLineString
												+ "\u2588";
										isCursor = true;
									}
								} else if ((Data[i - 1] & 0x04) == 0x04) {
									fourthLineString = fourthLineString
											+ firstPageChars[myIndex];
									blinkList4.add(fourthLineString.length() - 1);
								} else {
									fourthLineString = fourthLineString
											+ firstPageChars[myIndex];
								}
							}
						}
					}
					// Chinese mode for the fourth row, with the same cache check as the other
					// rows.
					if (isLanguageChinese) {
						if (preFourthLineReceive.equals(fourthLineString)) {
							for (int l = 0; l < preFourthLineChString.length(); l++) {
								PPUModel ppuModel = new PPUModel();
								ppuModel.setPPUChar(preFourthLineChString.charAt(l));
								ppuModel.setAnimate(false);
								fourthPPUInfoList.add(ppuModel);
							}
							if(fourthPPUInfoList.size() > 20){
								fourthPPUInfoGridView.setNumColumns(fourthPPUInfoList.size());
							}
							fourthPPUInfoAdapter.notifyDataSetChanged();
						} else {
							preFourthLineReceive = fourthLineString;
							try {
								String[] fourthLineStringArr = fourthLineString.split("  ");
								fourthLineString = "";
								for (int j = 0; j < fourthLineStringArr.length; j++) {
									String str = fourthLineStringArr[j];
									int stringCount = str.length();
									String trimmedStr = str.trim();
									// Translate each part of a slash-separated word on its own
									String[] stringArrayWithoutSlash = trimmedStr.split("/");
									// For a piece such as A/B, each part is looked up on its own
									// and the results are joined with slashes; the joined text
									// then goes through getProperty once more below.
									if(stringArrayWithoutSlash.length > 1){
										String chineseConvertedStrWithoutSlash = "";
										for(int slashStrCount = 0; slashStrCount < stringArrayWithoutSlash.length; slashStrCount++){
											chineseConvertedStrWithoutSlash = chineseConvertedStrWithoutSlash+CommandPacketsPPU.getProperty(stringArrayWithoutSlash[slashStrCount], mContext);
											if(slashStrCount != stringArrayWithoutSlash.length-1){
												chineseConvertedStrWithoutSlash = chineseConvertedStrWithoutSlash+"/";
											}
										}
										trimmedStr = chineseConvertedStrWithoutSlash;
									}

									String convertedStr = CommandPacketsPPU.getProperty(trimmedStr,mContext);
									int convertedStringCount = convertedStr.length();
									int countDifference = stringCount - convertedStringCount;
									if (stringCount > 0) {
										// j starts at 0, so every piece here is padded before its
										// text.
										if (j >= 0) {
											for (int l = 0; l < countDifference; l++) {
												fourthLineString = fourthLineString + " ";
											}
											fourthLineString = fourthLineString + convertedStr;
										} else {
											fourthLineString = fourthLineString + convertedStr;
											for (int l = 0; l < countDifference; l++) {
												fourthLineString = fourthLineString + " ";
											}
										}
									}
									if (j != fourthLineStringArr.length - 1) {
										fourthLineString = fourthLineString + "  ";
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							for (int l = 0; l < fourthLineString.length(); l++) {
								PPUModel ppuModel = new PPUModel();
								ppuModel.setPPUChar(fourthLineString.charAt(l));
								ppuModel.setAnimate(false);
								fourthPPUInfoList.add(ppuModel);
							}
							if(fourthPPUInfoList.size() > 20){
								fourthPPUInfoGridView.setNumColumns(fourthPPUInfoList.size());
							}
							preFourthLineChString = fourthLineString;
							fourthPPUInfoAdapter.notifyDataSetChanged();
						}
					} else {
						preFourthLineReceive = "";
						preFourthLineChString = "";
						for (int l = 0; l < fourthLineString.length(); l++) {
							PPUModel ppuModel = new PPUModel();
							if (blinkList4.size() > 0) {
								for(int j = 0; j< blinkList4.size(); j++){
									if (blinkList4.get(j) == l) {
										ppuModel.setAnimate(true);
									}
								}
							} else {
								ppuModel.setAnimate(false);
							}
							ppuModel.setPPUChar(fourthLineString.charAt(l));
							fourthPPUInfoList.add(ppuModel);
						}
						if(fourthPPUInfoList.size() > 20){
							fourthPPUInfoGridView.setNumColumns(fourthPPUInfoList.size());
						}
						fourthPPUInfoAdapter.notifyDataSetChanged();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Red blink: steps through redImages every 180 ms on freqHandler and reposts itself until
	 * removed. With index 0, 1 and then a reset tick, the unlit frame shows for one tick and the
	 * lit one for two.
	 */
	Runnable run2HZ = new Runnable() {

		@Override
		public void run() {

			if (rIndex < redImages.length) {
				imgButtonTriangle.setBackgroundResource(redImages[rIndex++]);
			} else {
				rIndex = 0;
			}
			freqHandler.postDelayed(run2HZ, DATA_INTERVAL_2HZ);

		}
	};

	/**
	 * Same as run2HZ with a 40 ms delay; the two share rIndex, and the LED methods remove both
	 * before posting either.
	 */
	Runnable run15HZ = new Runnable() {

		@Override
		public void run() {

			if (rIndex < redImages.length) {
				imgButtonTriangle.setBackgroundResource(redImages[rIndex++]);
			} else {
				rIndex = 0;
			}
			freqHandler.postDelayed(run15HZ, DATA_INTERVAL_15HZ);

		}
	};

	/**
	 * Green blink on gfreqHandler every 180 ms, stepping greenImages the same way the red
	 * runnables step redImages.
	 */
	Runnable run2HZGreen = new Runnable() {

		@Override
		public void run() {

			if (gIndex < greenImages.length) {
				imgButtonReload.setBackgroundResource(greenImages[gIndex++]);
			} else {
				gIndex = 0;
			}
			gfreqHandler.postDelayed(run2HZGreen, DATA_INTERVAL_2HZ);
		}
	};

	/**
	 * Same as run2HZGreen with a 40 ms delay; both share gIndex.
	 */
	Runnable run15HZGreen = new Runnable() {

		@Override
		public void run() {

			if (gIndex < greenImages.length) {
				imgButtonReload.setBackgroundResource(greenImages[gIndex++]);
			} else {
				gIndex = 0;
			}
			gfreqHandler.postDelayed(run15HZGreen, DATA_INTERVAL_15HZ);
		}
	};

	/**
	 * Sets the triangle icon from the status byte: bit 4 clear turns it off and stops blinking;
	 * with bit 4 set, bit 5 gives the 180 ms blink, else bit 6 the 40 ms blink, else it stays lit.
	 * Examples: 0x30 blinks slowly, 0x50 fast, 0x70 slowly because bit 5 is tested first, and 0x10
	 * stays lit.
	 */
	public void performOperationOnRedLED(int gRedLEDStatus) {
		byte bLEDStatus = (byte) gRedLEDStatus;

		// For Red LED
		if ((byte) (bLEDStatus & 0x10) == 0x10) {

			byte b2HzFrequency = (byte) (bLEDStatus & 0x30);
			byte b15HzFrequency = (byte) (bLEDStatus & 0x50);

			if (b2HzFrequency == 0x30) {

				if (LEDRunning2Hz == false) {

					// Both runnables are removed before posting, so at most one red blink is
					// queued.
					if (run15HZ != null) {
						freqHandler.removeCallbacks(run15HZ);
					}
					if (run2HZ != null) {
						freqHandler.removeCallbacks(run2HZ);
					}

					freqHandler.postDelayed(run2HZ, DATA_INTERVAL_2HZ);

					LEDRunningContinue = false;
					LEDRunning2Hz = true;
					LEDRunning15Hz = false;
				}
			} else if (b15HzFrequency == 0x50) {

				if (LEDRunning15Hz == false) {

					if (run15HZ != null) {
						freqHandler.removeCallbacks(run15HZ);
					}
					if (run2HZ != null) {
						freqHandler.removeCallbacks(run2HZ);
					}

					freqHandler.postDelayed(run15HZ, DATA_INTERVAL_15HZ);

					LEDRunningContinue = false;
					LEDRunning2Hz = false;
					LEDRunning15Hz = true;
				}
			} else {

				if (LEDRunningContinue == false) {

					if (run15HZ != null) {
						freqHandler.removeCallbacks(run15HZ);
					}
					if (run2HZ != null) {
						freqHandler.removeCallbacks(run2HZ);
					}

					// Steady state shows the lit frame with no runnable queued.
					imgButtonTriangle.setBackgroundResource(redImages[1]);

					LEDRunningContinue = true;
					LEDRunning2Hz = false;
					LEDRunning15Hz = false;
				}
			}
		} else {
			// Off: flags cleared so the next set bit starts a mode again.
			LEDRunning2Hz = LEDRunning15Hz = LEDRunningContinue = false;
			imgButtonTriangle.setBackgroundResource(redImages[0]);
			if (run15HZ != null) {
				freqHandler.removeCallbacks(run15HZ);
			}
			if (run2HZ != null) {
				freqHandler.removeCallbacks(run2HZ);
			}
		}

	}

	/**
	 * 0 when bit 7 of the LED status is clear, 1 when bit 7 is set without bit 0, and 2 when both
	 * are set. At 0 the previous and next motor keys do nothing; at 2 the step-reset key asks for
	 * confirmation.
	 */
	private int motorKeyState = 0;

	/**
	 * Bit 0 of the status lights the green symbol. Together with bit 1 it blinks through
	 * run2HZGreen, and together with bit 2 through run15HZGreen. Bits 7 and 0 also set
	 * motorKeyState at the end.
	 */
	public void performOperationOnGreenLED(int gGreenLEDStatus) {
		// Cast to byte before the bit tests; the & operations still give the unsigned pattern, so
		// 0x81 yields 129 below.
		byte gLEDStatus = (byte) gGreenLEDStatus;

		byte gLEDGreen = (byte) (gLEDStatus & 0x01);
		if (gLEDGreen == 0x01) {

			// Steady only when bit 0 is set and bits 1 and 2 are clear: 0x01 matches, 0x03 does
			// not.
			byte bFrequency = (byte) (gLEDStatus & 0x07);

			if (bFrequency == 0x01) {
				if (GreenLEDRunningContinue == false) {
					if (run2HZGreen != null && run15HZGreen != null) {
						gfreqHandler.removeCallbacks(run2HZGreen);
						gfreqHandler.removeCallbacks(run15HZGreen);
					}
					imgButtonReload.setBackgroundResource(greenImages[1]);

					GreenLEDRunningContinue = true;
					GreenLEDRunning2Hz = false;
					GreenLEDRunning15Hz = false;
				}
			}

			bFrequency = (byte) (gLEDStatus & 0x03);
			// Bits 0 and 1 start the 180 ms blink, for example with status 0x03.
			if (bFrequency == 0x03) {
				// Green 2hertz
				if (GreenLEDRunning2Hz == false) {

					if (run15HZGreen != null) {
						gfreqHandler.removeCallbacks(run15HZGreen);
					}

					gfreqHandler.postDelayed(run2HZGreen, DATA_INTERVAL_2HZ);

					GreenLEDRunning2Hz = true;
					GreenLEDRunningContinue = false;
					GreenLEDRunning15Hz = false;

				}
			}

			bFrequency = (byte) (gLEDStatus & 0x05);
			// Bits 0 and 2 start the 40 ms blink, for example with status 0x05.
			if (bFrequency == 0x05) {
				// Green 15hertz
				if (GreenLEDRunning15Hz == false) {

					if (run2HZGreen != null) {
						gfreqHandler.removeCallbacks(run2HZGreen);
					}
					gfreqHandler.postDelayed(run15HZGreen, DATA_INTERVAL_15HZ);

					GreenLEDRunning15Hz = true;
					GreenLEDRunning2Hz = false;
					GreenLEDRunningContinue = false;
				}
			}

		} else {
			// Bit 0 clear: the reload icon shows its unlit frame and both green blinks stop.
			GreenLEDRunning15Hz = GreenLEDRunning2Hz = GreenLEDRunningContinue = false;
			imgButtonReload.setBackgroundResource(greenImages[0]);
			if (run15HZGreen != null) {
				gfreqHandler.removeCallbacks(run15HZGreen);
			}
			if (run2HZGreen != null) {
				gfreqHandler.removeCallbacks(run2HZGreen);
			}
		}

		// Bits 7 and 0 decide which motor keys are enabled
		if (129 == (gLEDStatus & 0x81)) {
			motorKeyState = 2;
		} else if (128 == (gLEDStatus & 0x80)) {
			motorKeyState = 1;
		} else {
			motorKeyState = 0;
		}
	}

	/**
	 * Handles the three login-view controls: the favourites button, login and the star icon.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_fav:
			// Reloads favourites from storage first, so the dialog gets the Last-Connected entry
			// and any saved changes.
			initializeFavouriteList();
			CommandPacketsPPU.closeSoftKeyboard(mContext, mActivity);
			FavouriteListDialog favouriteListDialog = new FavouriteListDialog();
			Bundle b = new Bundle();
			b.putParcelableArrayList("favouriteList",favouriteItems);
			favouriteListDialog.onAttach(mActivity);
			favouriteListDialog.setArguments(b);
			favouriteListDialog.setCancelable(true);
			favouriteListDialog.show(getFragmentManager(), "FavouriteList");
			break;
		case R.id.bt_login:
			CommandPacketsPPU.closeSoftKeyboard(mContext, mActivity);
			// Starts a scan only when isValid passes; the dialog is not cancelable, so a match,
			// the timeout or a GATT broadcast closes it.
			if (isValid()) {
				scandialog = new ProgressDialog(ScanActivity.this);
				scandialog.setMessage(getString(R.string.connecting_msg));
				scandialog.setCancelable(false);
				scandialog.show();
				scanLeDevice(true);
			}
			break;
		case R.id.iv_fav:
			CommandPacketsPPU.closeSoftKeyboard(mContext, mActivity);
			DialogWithInputField dialogWithInputField = new DialogWithInputField();
			Bundle dialogWithInputFieldBundle = new Bundle();
			// The entered id goes to the save dialog, whose result comes back through onSave.
			dialogWithInputFieldBundle.putString("ppuId",etPpuId.getText().toString());
			dialogWithInputField.onAttach(mActivity);
			dialogWithInputField.setArguments(dialogWithInputFieldBundle);
			dialogWithInputField.setCancelable(true);
			dialogWithInputField.show(getFragmentManager(), "DialogWithInputField");
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true when a scan may start now. An empty field, no adapter, Bluetooth off, missing
	 * permissions or location off each return false, the last three after starting the enable
	 * request, the permission request or the GPS dialog. Below Lollipop no permission or location
	 * check is made.
	 */
	private boolean isValid() {
		boolean result = false;
		if (TextUtils.isEmpty(etPpuId.getText().toString())) {
			Utility.showToast(mContext, getString(R.string.field_not_blank));
		} else if(!isBluetoothSupport()){
			Utility.showToast(mContext, getString(R.string.error_bluetooth_not_supported));
		} else{
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (!hasPermissions(ScanActivity.this, PERMISSIONS)) {
						ActivityCompat.requestPermissions(ScanActivity.this, PERMISSIONS, PERMISSION_ALL);
					}else{
						if(isLocationSupport()){
							if(isLocationOn()){
								result = true;
							}else{
								showDialogGPS();
							}
						}else{
							Utility.showToast(mContext, getString(R.string.error_location_not_supported));
							finish();
							result = true;
						}
					}
				} else {
					result = true;
				}
			}
		}


		return result;
	}

	/**
	 * Checks the default adapter rather than mBluetoothAdapter; any exception counts as no
	 * support.
	 */
	public boolean isBluetoothSupport(){
		boolean isBT = false;
		try{
			BluetoothAdapter bA = BluetoothAdapter.getDefaultAdapter();
			if(bA!=null){
				isBT = true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return isBT;
	}

	/**
	 * Below Android M, or with a null context or array, it returns true without checking;
	 * otherwise it returns false as soon as one permission is not granted.
	 */
	public boolean hasPermissions(Context context, String... permissions) {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission)
						!= PackageManager.PERMISSION_GRANTED) {
					return result;
				}
			}
			result = true;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Reports whether the location service can be obtained at all.
	 */
	public boolean isLocationSupport(){
		boolean isLocation = false;
		try{
			LocationManager mlocManager = (LocationManager)
					getSystemService(Context.LOCATION_SERVICE);
			if(mlocManager!=null){
				isLocation = true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return  isLocation;
	}

	/**
	 * Location counts as on when either the GPS or the network provider is enabled.
	 */
	public boolean isLocationOn(){
		boolean isLocationOn = false;
		try{
			LocationManager mlocManager = (LocationManager)
					getSystemService(Context.LOCATION_SERVICE);
			if ((mlocManager != null) && (mlocManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER) || mlocManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
				isLocationOn = true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return isLocationOn;
	}

	/**
	 * Offers the location settings screen; the REQUEST_ENABLE_GPS result goes to the superclass,
	 * so no scan starts on return and login must be tapped again.
	 */
	private void showDialogGPS(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("GPS");
		builder.setMessage("Please enable GPS for scan ppu devices");
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent enableLocationIntent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(enableLocationIntent,
								REQUEST_ENABLE_GPS);
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Favourites dialog callback: fills the field with the chosen id and runs the same validation
	 * and scan as the login button. The id is a long, so a favourite saved as 007 fills in 7.
	 */
	@Override
	public void login(FavouriteListDialog favouriteListDialog, FavouriteItem favouriteItem) {
		System.out.println("Selected PPU Id : " + favouriteItem.getId());
		favouriteListDialog.dismiss();
		favouriteItem.setSelected(false);
		etPpuId.setText(favouriteItem.getId()+"");
		CommandPacketsPPU.closeSoftKeyboard(mContext, mActivity);
		if (isValid()) {
			scandialog = new ProgressDialog(ScanActivity.this);
			scandialog.setMessage(getString(R.string.connecting_msg));
			scandialog.setCancelable(false);
			scandialog.show();
			scanLeDevice(true);
		}
	}

	/**
	 * Removes every stored entry whose id equals ppuId as a number and rebuilds favouriteItems from
	 * what remains. The "Last-Connected" entry is not in storage, so it is absent until
	 * initializeFavouriteList runs again. If the deleted id is the one in the field, the star is
	 * shown again. On a JSON error, favouriteItems is rebuilt from the unchanged storage.
	 */
	public void deletePPUFromList(String ppuName, String ppuId){
		String favouriteList = sharedDataManager.getFavouriteListData();
		if (favouriteList != null) {
			try {
				JSONArray jsonArray = new JSONArray(favouriteList);
				JSONArray newUpdatedJson = new JSONArray();
				favouriteItems = new ArrayList<>();
				for (int i = 0; i < jsonArray.length(); i++) {
					// Ids are compared as numbers, so a stored 0042 is removed by 42.
					if (Long.parseLong(jsonArray.getJSONObject(i).getString("id")) != Long.parseLong(ppuId)) {
						newUpdatedJson.put(jsonArray.getJSONObject(i));
						FavouriteItem favouriteItem = new FavouriteItem();
						favouriteItem.setSelected(false);
						favouriteItem.setName(jsonArray.getJSONObject(i).getString("name"));
						favouriteItem.setId(Long.parseLong(jsonArray.getJSONObject(i).getString("id")));
						favouriteItems.add(favouriteItem);
					}
					// When the field holds the deleted id, the star is shown again so it can be
					// re-saved; the check repeats for each entry with the same result.
					if(etPpuId.getText().toString().trim().equals(ppuId)){
						if (ivFav != null) {
							ivFav.setVisibility(View.VISIBLE);
						}
					}
				}
				// Storage is rewritten only after the whole array was read without a JSON error.
				sharedDataManager.putFavouriteListData(newUpdatedJson.toString());
				Toast.makeText(mContext, String.format(getResources().getString(R.string.ppu_delete_success_msg), ppuName), Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(mContext, String.format(getResources().getString(R.string.ppu_delete_error_msg), ppuName), Toast.LENGTH_SHORT).show();
				try {
					JSONArray jsonArray = new JSONArray(favouriteList);
					if(jsonArray != null && jsonArray.length() > 0){
						favouriteItems = new ArrayList<>();
						for (int i = 0; i < jsonArray.length(); i++) {
							FavouriteItem favouriteItem = new FavouriteItem();
							favouriteItem.setSelected(false);
							favouriteItem.setName(jsonArray.getJSONObject(i).getString("name"));
							favouriteItem.setId(Long.parseLong(jsonArray.getJSONObject(i).getString("id")));
							favouriteItems.add(favouriteItem);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Refuses the Last-Connected entry, which is not in storage; any other item is deleted only
	 * after the user confirms, and the favourites dialog is closed first.
	 */
	@Override
	public void delete(FavouriteListDialog favouriteListDialog, FavouriteItem favouriteItem) {
		if(favouriteItem.getName() != null && favouriteItem.getName().equals("Last-Connected")){
			Toast.makeText(mContext, String.format(getResources().getString(R.string.ppu_can_not_delete_error_msg), "Last-Connected"), Toast.LENGTH_SHORT).show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setCancelable(true);
			builder.setMessage(String.format(getResources().getString(R.string.delete_ppu_msg), favouriteItem.getName()));
			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});

			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							favouriteListDialog.dismiss();
							dialogInterface.dismiss();

							deletePPUFromList(favouriteItem.getName(), favouriteItem.getId()+"");
						}
					});
			builder.show();
		}

	}

	/**
	 * Looks up favouriteItems by name when a name is given, otherwise by id. The id search skips
	 * the Last-Connected entry, so an id present only as last connected counts as not saved. With
	 * both arguments null, or an empty list, it returns false.
	 */
	public boolean isPPUAlreadyInFavouriteList(String ppuName, String ppuId){
		boolean isExists = false;
		if(favouriteItems != null && favouriteItems.size() > 0) {
			for (int i = 0; i < favouriteItems.size(); i++) {
				if(ppuName != null){
					if(favouriteItems.get(i).getName().equals(ppuName)){
						isExists = true;
						break;
					}else{
						continue;
					}
				}else if(ppuId != null){
					if(favouriteItems.get(i).getId() == Long.parseLong(ppuId)){
						if(!favouriteItems.get(i).getName().equals("Last-Connected")){
							isExists = true;
							break;
						}else{
							continue;
						}
					}else{
						continue;
					}
				}else{
					continue;
				}
			}
		}
		return isExists;
	}

	/**
	 * In-memory favourites; initializeFavouriteList and deletePPUFromList replace it, onSave
	 * appends to it and the text watcher reads it.
	 */
	private ArrayList<FavouriteItem> favouriteItems = new ArrayList<>();

	/**
	 * Save dialog callback. A name already in the list is refused with a toast and the dialog
	 * stays open. Otherwise the item is added in memory, the star is updated and a name and id
	 * object is appended to the stored array; when nothing is stored yet, the item exists only in
	 * memory.
	 */
	@Override
	public void onSave(DialogWithInputField dialogWithInputField, String ppuName, String ppuId) {
		CommandPacketsPPU.closeSoftKeyboard(mContext, mActivity);
		if(!isPPUAlreadyInFavouriteList(ppuName.trim(), null)){
			dialogWithInputField.dismiss();
			FavouriteItem favouriteItem = new FavouriteItem();
			favouriteItem.setSelected(false);
			favouriteItem.setId(Long.parseLong(ppuId));
			favouriteItem.setName(ppuName);
			favouriteItems.add(favouriteItem);
			// The id was just added, so this lookup normally finds it and hides the star.
			if(!isPPUAlreadyInFavouriteList(ppuName,ppuId)){
				if (ivFav != null) {
					ivFav.setVisibility(View.VISIBLE);
				}
			}else{
				if (ivFav != null) {
					ivFav.setVisibility(View.GONE);
				}
			}
			String favouriteList = sharedDataManager.getFavouriteListData();
			if(favouriteList != null){
				try {
					JSONArray jsonArray = new JSONArray(favouriteList);
					if(jsonArray != null){
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("name", ppuName.trim());
						// Stored as a string, which is how initializeFavouriteList and
						// deletePPUFromList read it with getString.
						jsonObject.put("id", ppuId);
						jsonArray.put(jsonObject);
					}
					sharedDataManager.putFavouriteListData(jsonArray
							.toString());
					Toast.makeText(mContext, getResources().getString(R.string.ppu_success_msg), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(mContext, getResources().getString(R.string.ppu_error_msg), Toast.LENGTH_SHORT).show();
				}
			}
		}else{
			Toast.makeText(mContext, getResources().getString(R.string.ppu_already_error_msg), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The version label is hidden while the keyboard is up.
	 */
	@Override
	protected void onShowKeyboard(int keyboardHeight) {
		super.onShowKeyboard(keyboardHeight);
		tvVersion.setVisibility(View.GONE);
	}

	/**
	 * Brings the label back only on the login view.
	 */
	@Override
	protected void onHideKeyboard() {
		super.onHideKeyboard();
		if(rlLogin.getVisibility() == View.VISIBLE) {
			tvVersion.setVisibility(View.VISIBLE);
		} else {
			tvVersion.setVisibility(View.GONE);
		}
	}

	/**
	 * Language dialog callback. The hint option turns Chinese mode off and shows the help toast;
	 * the on/off option clears every row cache and turns Chinese mode on. Rows change when their
	 * next packets arrive.
	 */
	@Override
	public void done(SelectedLanguageDialog selectedLanguageDialog, SelectedLanguageOptions selectedLanguageOptions) {
		switch (selectedLanguageOptions){
			case LANGUAGE_HINT:
				isLanguageChinese = false;
				tvChinese.setText("Turn On - Chinese Language");
				Toast.makeText(mContext, getResources().getString(R.string.ppu_lang_help_msg), Toast.LENGTH_SHORT).show();
				break;
			case TURN_ON_OFF_CHINESE:
				preFirstLineReceive = "";
				preFirstLineChString = "";
				preSecondLineReceive = "";
				preSecondLineChString = "";
				preThirdLineReceive = "";
				preThirdLineChString = "";
				preFourthLineReceive = "";
				preFourthLineChString = "";
				isLanguageChinese = true;
				tvChinese.setText("Turn Off - Chinese Language");
				break;
		}
	}
}
