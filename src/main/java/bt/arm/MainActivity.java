/*
 * Lets the user pick a paired Bluetooth device, open an RFCOMM socket to it, and send text typed
 * in a field, ending each message with '#'. onCreate checks for Bluetooth support, registers
 * bluetoothReceiver and starts discovery; found devices can be bonded from a dialog, while onStart
 * and onActivityResult fill the paired-device list. Tapping a list entry builds a ThreadConn,
 * whose run connects off the UI thread and on success passes the socket to startThreadConnected,
 * which starts a ThreadConnected. The send button then calls write on that thread; connectThread
 * stays null until a device is tapped, and connectedThread until a connection succeeds.
 */
package bt.arm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends Activity {
	Button restartButton;
	Button sendButton;
	TextView statusText, detailText;
	BluetoothAdapter bluetoothAdapter;
	ListView pairedDevicesList;
	ArrayList<BluetoothDevice> pairedDevices;
	ArrayAdapter<BluetoothDevice> deviceAdapter;
	/**
	 * Request code that onActivityResult matches to recognise the reply to the enable-Bluetooth
	 * prompt.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	ThreadConn connectThread;
	ThreadConnected connectedThread;
	private UUID uuid;
	private final String uuidText = "fa87c0d0-afac-11de-8a39-0800200c9a66";
	String[] sp = {"Heaven"};
	LinearLayout connectedLayout;
	EditText inputField;
	/**
	 * Static, so it is shared by every instance; each send replaces the initial 256-byte array
	 * with the bytes of the latest message.
	 */
	static byte[] bytesToSend = new byte[256];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toast.makeText(getApplicationContext(), "App by Sam :)", Toast.LENGTH_SHORT).show();
		detailText = findViewById(R.id.info);
		statusText = findViewById(R.id.curr);
		pairedDevicesList = findViewById(R.id.pairedevices);
		connectedLayout = findViewById(R.id.lp);
		sendButton = findViewById(R.id.send);
		restartButton = findViewById(R.id.button1);
		// Restarts the activity by finishing it and relaunching its own intent, so onCreate runs
		// again, discovery restarts and the paired list is rebuilt; the no-animation flag hides
		// the switch.
		restartButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent mIntent = getIntent();
				finish();
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(mIntent);
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// connectedThread is only set once a socket has connected, so taps before that do
				// nothing.
				if (connectedThread != null)
					connectedThread.write();
			}
		});
		// Both unsupported paths call finish and skip registering the receiver, leaving
		// bluetoothAdapter null.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			Toast.makeText(this, "Bluetooth Not Supported!", Toast.LENGTH_LONG).show();
			finish();
		} else {
			uuid = UUID.fromString(uuidText);
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null) {
				Toast.makeText(this, "Sorry! Bluetooth Not Supported For The Current Platform :(",
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				detailText.setText("*My Device:" + bluetoothAdapter.getName() + "\n");
				IntentFilter filter = new IntentFilter();
				filter.addAction(BluetoothDevice.ACTION_FOUND);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
				filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				// Registered here and unregistered in onDestroy under the same non-null adapter
				// check.
				registerReceiver(bluetoothReceiver, filter);
				// Discovery results arrive as ACTION_FOUND broadcasts handled by
				// bluetoothReceiver; onPause cancels any discovery still running.
				bluetoothAdapter.startDiscovery();
			}
		}

	}

	/**
	 * Only ACTION_FOUND is acted on: the discovery start and finish branches are empty, and the
	 * ACL and bond-state actions match no branch. For each found device it shows a dialog whose
	 * Connect button starts bonding.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				alert.setTitle("New Device Found:\n" + device.getName());
				alert.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// createBond is a hidden API, reached via reflection
							Method miPair = device.getClass().getMethod("createBond");
							// createBond only starts pairing and the list is not updated here, so
							// the user is told to refresh with the restart button once pairing is
							// done.
							miPair.invoke(device);
							Toast.makeText(getApplicationContext(),
									"Check If Already Paired! Pair! Refresh!",
									Toast.LENGTH_LONG).show();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});

				alert.show();

			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// The enable prompt is asynchronous, so the list is built now from the bonds readable at
		// this point, and again in onActivityResult when the user agrees.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
		}
		GetDetailsofBondedDevices();
	}

	/**
	 * Copies the bonded set into pairedDevices and shows it with the default list layout, which
	 * displays each device's toString. When no device is bonded, nothing is shown and no listeners
	 * are set. A long press offers unbonding; a short tap starts a connection.
	 */
	private void GetDetailsofBondedDevices() {
		Set<BluetoothDevice> bDevices = bluetoothAdapter.getBondedDevices();
		if (bDevices.size() > 0) {
			pairedDevices = new ArrayList<BluetoothDevice>();
			for (BluetoothDevice bDevice : bDevices) {
				pairedDevices.add(bDevice);
			}

			deviceAdapter = new ArrayAdapter<BluetoothDevice>(this, android.R.layout.simple_list_item_1,
					pairedDevices);
			pairedDevicesList.setAdapter(deviceAdapter);
			pairedDevicesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					final BluetoothDevice device = (BluetoothDevice) parent.getItemAtPosition(position);
					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
					alert.setTitle("Device Name:" + device.getName());
					alert.setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
							// removeBond is reached by reflection like createBond; the list keeps
							// the device until the activity is rebuilt.
							Method m = device.getClass().getMethod("removeBond");
							m.invoke(device);
							Toast.makeText(getApplicationContext(),"Disconnected! Refresh the App!",Toast.LENGTH_LONG).show();
								}
							catch(Exception e)
							{e.printStackTrace();}
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					alert.show();
					// Returning true consumes the long press, so the item click handler does not
					// also fire.
					return true;
				}
			});
			pairedDevicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final BluetoothDevice btDevice = (BluetoothDevice) parent.getItemAtPosition(position);
					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
					alert.setTitle("Device Name:" + btDevice.getName());
					alert.setMessage("Connecting Socket......\nBT Module on Developing Board");
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alert.show();
					statusText.setText("Start Connecting.....");
					// A new tap replaces the earlier connection, so its socket is closed first.
					if (connectThread != null)
						connectThread.cancel();
					// These catch blocks cover the reflection failures that ThreadConn's
					// constructor declares; on any of them no new thread is started.
					try {
						connectThread = new ThreadConn(btDevice);
						connectThread.start();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}

			});

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Stops an inquiry still running when the activity leaves the foreground.
		if ((bluetoothAdapter != null) && (bluetoothAdapter.isDiscovering())) {
			bluetoothAdapter.cancelDiscovery();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing ThreadConn's socket also closes the one ThreadConnected reads from, since both
		// hold the same socket object, so its read loop ends.
		if (connectThread != null)
			connectThread.cancel();
		// The receiver is only registered when onCreate found an adapter.
		if (bluetoothAdapter != null)
			unregisterReceiver(bluetoothReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A refusal ends the activity, because nothing here works with Bluetooth off.
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == RESULT_OK) {
				GetDetailsofBondedDevices();
			} else {
				Toast.makeText(this, "Bluetooth Not Enabled :(", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * Handles one outgoing connection attempt. The constructor runs on the UI thread and only
	 * creates the socket; connect blocks, so it is done in run.
	 */
	private class ThreadConn extends Thread
	{
		private BluetoothSocket bSocket = null;
		private final BluetoothDevice bluetoothDevice;

		@SuppressLint("NewApi")
		private ThreadConn(BluetoothDevice device) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
			bluetoothDevice = device;
			// Hidden API: opens an RFCOMM socket directly on channel 1
			Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
			// The channel is fixed at 1, so the remote device must accept RFCOMM connections on
			// channel 1.
			bSocket = (BluetoothSocket) m.invoke(device, 1);
			// This is allowed here because the constructor runs on the UI thread; run must go
			// through runOnUiThread instead.
			statusText.setText("Socket: \n"+bSocket);
		}

		public void run() {
			try {
				// Blocks until the link is up or fails; a failure lands in the IOException branch
				// below.
				bSocket.connect();
				final String msgconnected = "**Success** \nSocket ID: "+bSocket+"\nDevice: "+bluetoothDevice.getName() ;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						statusText.setText(msgconnected);
						pairedDevicesList.setVisibility(View.GONE);
						connectedLayout.setVisibility(View.VISIBLE);
					}
				});
				// The connected socket is handed over rather than closed, and this thread's run
				// then returns.
				startThreadConnected(bSocket);
			}

			catch(IOException e) {
				e.printStackTrace();
				final String eMessage = e.getMessage();
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						statusText.setText("Connection Error... :( \n"+eMessage);
					}
				});
				try {
					// The failed socket is closed and the list stays visible, so the user can tap
					// a device again.
					bSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		/**
		 * Called from the UI thread, on a new tap and in onDestroy, which lets it show a Toast
		 * directly.
		 */
		public void cancel() {
			Toast.makeText(getApplicationContext(), "Socket Ended!",Toast.LENGTH_LONG).show();
			try {
				bSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void startThreadConnected(BluetoothSocket btSocket)
	{
		connectedThread = new ThreadConnected(btSocket);
		connectedThread.start();
	}

	/**
	 * Owns the streams of a connected socket: run drains incoming bytes on this thread, while
	 * write is called from the send button on the UI thread.
	 */
	private class ThreadConnected extends Thread {
		private final BluetoothSocket connBTS;
		private final InputStream inputStream;
		private final OutputStream outputStream;
		private static final int STATE_NONE = -1;
		private static final int STATE_READY = 1;
		private byte[] mmBuffer = new byte[256];
		private static final int STATE_ERROR = -1;

		public ThreadConnected(BluetoothSocket socket) {
			connBTS = socket;
			InputStream inp = null;
			OutputStream op = null;

			// If either stream cannot be obtained, its field stays null.
			try {
				inp = connBTS.getInputStream();
				op = connBTS.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
			inputStream = inp;
			outputStream = op;
		}

		public void run() {
			while(true) {
				try {
					// mmBuffer is overwritten on each pass, so incoming bytes are drained but never
					// passed on. The loop ends when the stream ends or the socket closes.
					if (inputStream.read(mmBuffer) < 0)
						break;
				} catch (IOException ex) {
					ex.printStackTrace();
					break;
				}
			}
		}

		@SuppressLint("NewApi")
		public void write() {
			try {
				// Example: typing "  hi " trims to "hi", and the bytes of "hi#" are sent in the
				// platform default charset, three bytes when that charset is ASCII-compatible.
				DataOutputStream out = new DataOutputStream(outputStream);
				inputField = findViewById(R.id.input);
				// The input type is set on each send, turning off suggestions for later typing.
				inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				String message = inputField.getText().toString();
				message = message.trim();
				// '#' terminates the message for the receiving board
				message = message + "#";
				bytesToSend = message.getBytes();
				out.write(bytesToSend);
				out.flush();
				// Shown only after flush succeeds; any exception skips the toast and is only
				// printed.
				Toast.makeText(getApplicationContext(),"Sending! Check LCD Screen on Developing Board.....",Toast.LENGTH_LONG).show();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Closing the socket makes a blocked read in run throw, which ends the loop.
		 */
		public void cancel() {
			try {
				connBTS.close();
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
	}
}
