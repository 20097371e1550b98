package bt.arm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Test
	public void launchShowsAdapterNameAndStartsDiscovery() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("*My Device:DefaultBluetoothDeviceName\n",
				((TextView) activity.findViewById(R.id.info)).getText().toString());
		assertTrue(adapter.isDiscovering());
	}
}
