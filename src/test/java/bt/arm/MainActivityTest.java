/*
 * Drives MainActivity under Robolectric against shadowed Bluetooth adapters, devices and sockets,
 * covering each launch path, the enable request, device listing, the pair and unpair dialogs,
 * connecting, sending, restarting and teardown. setUp declares the Bluetooth feature and builds
 * one device named Board. The helpers pair that device, launch the activity, tap the device, then
 * wait on the activity's connectThread and drain the main looper so UI updates posted by the
 * worker are applied. Adapter state and bonded devices must be set before setup(), because the
 * activity reads them while launching.
 */
package bt.arm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Default adapter, taken again for each test after the feature flag is set.
	 */
	private BluetoothAdapter adapter;
	/**
	 * Fresh device for each test; the helpers install it as the only bonded device.
	 */
	private BluetoothDevice board;

	/** The board at the far end is switched off: every connect fails. */
	@Implements(BluetoothSocket.class)
	public static class UnreachableSocket extends ShadowBluetoothSocket {
		@Implementation
		protected void connect() throws IOException {
			throw new IOException("board not answering");
		}
	}

	@Before
	public void setUp() {
		// Without this feature flag the activity finishes in onCreate, as the second test shows.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		adapter = BluetoothAdapter.getDefaultAdapter();
		board = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(board).setName("Board");
		// Makes createBond() report success for this device, which the pairing and unpairing tests
		// depend on.
		shadowOf(board).setCreatedBond(true);
	}

	private ActivityController<MainActivity> launchPaired() {
		// An enabled radio means no enable request is issued, so setup() runs straight through to
		// the paired list.
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(board));
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private ActivityController<MainActivity> connect() throws InterruptedException {
		ActivityController<MainActivity> controller = launchPaired();
		tapFirstDevice(controller.get());
		return controller;
	}

	/** Taps the first paired device and waits until ThreadConn has connected or failed. */
	private static void tapFirstDevice(MainActivity activity) throws InterruptedException {
		// Item 0 is Board, the only bonded device; the click listener starts connectThread.
		shadowOf((ListView) activity.findViewById(R.id.pairedevices)).performItemClick(0);
		// The field is read right after the click; join waits at most five seconds and then the
		// test carries on even if the thread is still running.
		Thread connecting = activity.connectThread;
		connecting.join(5000);
		// Runs the UI work that the connecting thread posted, such as the status text.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static BluetoothSocket socketOf(MainActivity activity) throws ReflectiveOperationException {
		Object connected = activity.connectedThread;
		// Depends on the private field name connBTS; renaming it makes this throw
		// NoSuchFieldException and fails every test that inspects the socket.
		Field socket = connected.getClass().getDeclaredField("connBTS");
		socket.setAccessible(true);
		return (BluetoothSocket) socket.get(connected);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Idles after the click so the button's handler, including its toast and bond change, has run
	 * before the caller asserts; the dialog is returned so its title can be checked.
	 */
	private static AlertDialog clickInLatestDialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void launchShowsAdapterNameAndStartsDiscovery() {
		shadowOf(adapter).setEnabled(true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the radio already enabled, launch starts no other activity, so no enable request is
		// made.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The name shown is the shadow adapter's default name.
		assertEquals("*My Device:DefaultBluetoothDeviceName\n", text(activity, R.id.info));
		assertEquals("App by Sam :)", ShadowToast.getTextOfLatestToast());
		assertTrue(adapter.isDiscovering());
	}

	@Test
	public void withoutBluetoothFeatureScreenClosesCleanly() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);
		// Only create() is called, since the activity finishes inside onCreate; the destroy()
		// below checks that teardown does not throw on this partly built state.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		assertEquals("Bluetooth Not Supported!", ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
		controller.destroy();
	}

	@Test
	public void withoutAdapterScreenClosesCleanly() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		assertEquals("Sorry! Bluetooth Not Supported For The Current Platform :(",
				ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
		controller.destroy();
	}

	@Test
	public void radioSwitchedOnLoadsPairedList() {
		// The radio is disabled by default, so start() asks for ACTION_REQUEST_ENABLE through
		// startActivityForResult.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().get();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// The bonded devices are set only after the request, so the list must be filled when the
		// result is handled, not at launch.
		shadowOf(adapter).setBondedDevices(Collections.singleton(board));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		ListView list = activity.findViewById(R.id.pairedevices);
		assertEquals(board, list.getItemAtPosition(0));
	}

	@Test
	public void radioLeftOffClosesScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().get();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A cancelled result stands for the user refusing to turn the radio on.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("Bluetooth Not Enabled :(", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pairedDevicesAreListed() {
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		shadowOf(adapter).setEnabled(true);
		// HashSet order is undefined, so only the count is asserted.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(board, other)));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.pairedevices);
		assertEquals(2, list.getCount());
	}

	@Test
	public void foundDeviceIsPairedOnConnect() {
		launchPaired();
		BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		shadowOf(found).setName("New Board");
		shadowOf(found).setCreatedBond(true);
		// The first broadcast carries an unnamed device; the latest dialog must still belong to
		// the second, named one.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("66:77:88:99:AA:CC")));
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		// Delivers both broadcasts to the activity's receiver on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = clickInLatestDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("New Device Found:\nNew Board", shadowOf(dialog).getTitle().toString());
		assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
		assertEquals("Check If Already Paired! Pair! Refresh!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressUnpairsDevice() {
		board.createBond();
		MainActivity activity = launchPaired().get();
		ListView list = activity.findViewById(R.id.pairedevices);
		// Calls the listener directly with a null view, so the handler must not need the view;
		// position 0 is Board.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog dialog = clickInLatestDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Device Name:Board", shadowOf(dialog).getTitle().toString());
		assertEquals(BluetoothDevice.BOND_NONE, board.getBondState());
		assertEquals("Disconnected! Refresh the App!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapConnectsToBoard() throws InterruptedException {
		MainActivity activity = connect().get();
		// The progress dialog is still the latest dialog after the connection succeeds.
		assertEquals("Connecting Socket......\nBT Module on Developing Board",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(text(activity, R.id.curr).startsWith("**Success** \nSocket ID: "));
		assertTrue(text(activity, R.id.curr).endsWith("\nDevice: Board"));
		// On success the paired list is hidden and the lp view is shown in its place.
		assertEquals(View.GONE, activity.findViewById(R.id.pairedevices).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lp).getVisibility());
	}

	@Test
	@Config(shadows = UnreachableSocket.class)
	public void failedConnectionShowsReason() throws InterruptedException {
		MainActivity activity = launchPaired().get();
		tapFirstDevice(activity);
		// The exception message is appended after the fixed error prefix, and no connected thread
		// is created.
		assertEquals("Connection Error... :( \nboard not answering", text(activity, R.id.curr));
		assertNull(activity.connectedThread);
		assertEquals(View.GONE, activity.findViewById(R.id.lp).getVisibility());
		// A second tap with the radio off has no assertions and passes only if it throws nothing.
		shadowOf(adapter).setEnabled(false);
		tapFirstDevice(activity);
	}

	@Test
	public void sendWritesTrimmedTextWithTerminator() throws Exception {
		MainActivity activity = launchPaired().get();
		// Sending before any connection adds no toast, so the launch toast is still the latest.
		activity.findViewById(R.id.send).performClick();
		assertEquals("App by Sam :)", ShadowToast.getTextOfLatestToast());

		activity = connect().get();
		((EditText) activity.findViewById(R.id.input)).setText("  hi  ");
		activity.findViewById(R.id.send).performClick();
		assertEquals("Sending! Check LCD Screen on Developing Board.....", ShadowToast.getTextOfLatestToast());
		InputStream sink = shadowOf(socketOf(activity)).getOutputStreamSink();
		// available() counts every byte written so far, so one read takes the whole message.
		byte[] sent = new byte[sink.available()];
		sink.read(sent);
		assertEquals("hi#", new String(sent));
	}

	@Test
	public void restartRelaunchesSameIntentWithoutAnimation() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clears the activity started during setup, so the next started activity is the restart.
		shadowOf(activity).clearNextStartedActivities();
		activity.findViewById(R.id.button1).performClick();
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getIntent(), restart);
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
	}

	@Test
	public void leavingStopsDiscoveryAndClosesSocket() throws Exception {
		ActivityController<MainActivity> controller = connect();
		BluetoothSocket socket = socketOf(controller.get());
		// Pausing alone must stop discovery.
		controller.pause();
		assertFalse(adapter.isDiscovering());
		// Destroy closes the socket and shows the toast checked below.
		controller.stop().destroy();
		assertEquals("Socket Ended!", ShadowToast.getTextOfLatestToast());
		assertFalse(socket.isConnected());
		// Closing the feeder ends the socket input, so the reading thread's blocking read returns
		// and the thread can exit within the join timeout.
		shadowOf(socket).getInputStreamFeeder().close();
		Thread reading = controller.get().connectedThread;
		reading.join(5000);
		assertFalse(reading.isAlive());
		// Every receiver registered by the activity must be unregistered by destroy.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}
}
