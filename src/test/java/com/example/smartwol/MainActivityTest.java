/*
 * Robolectric tests that drive MainActivity the way a user would, through its launcher entry,
 * options menu, settings dialog and wake button. Each test checks the effects on the shared
 * "setting" preferences, on the on-screen text and on the button drawable, and for sends checks
 * the UDP packet that actually arrives on loopback. Helpers seed preferences with save before
 * start, because the activity reads them when it launches. press and wake wrap the click and wait
 * for the send, which finishes outside the main thread, to report back.
 */
package com.example.smartwol;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.Permission;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Dialog field ids in save-key order: index 0 to 3 are ip1 to ip4 and index 4 to 9 are mac1 to
	 * mac6, so the field at index 7, mac4, is saved under key "mac3".
	 */
	private static final int[] FIELDS = {R.id.ip1, R.id.ip2, R.id.ip3, R.id.ip4, R.id.mac1, R.id.mac2,
			R.id.mac3, R.id.mac4, R.id.mac5, R.id.mac6, R.id.address};
	/**
	 * Mixed-case hex, so the packet check shows that case does not change the parsed byte value.
	 */
	private static final String[] MAC = {"00", "1a", "2B", "3c", "4D", "ff"};

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences setting = app.getSharedPreferences("setting", Context.MODE_PRIVATE);

	/** Starts the app the way Android does: the launcher intent that the manifest declares. */
	private MainActivity start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// The class is resolved through the manifest rather than named directly, so a missing
		// launcher entry fails here, and asSubclass fails if that class is not a MainActivity.
		String name = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(name).asSubclass(MainActivity.class),
				launch.setClassName(app, name)).setup().get();
	}

	private void save(String mac4, String address, String... ip) {
		SharedPreferences.Editor edit = setting.edit();
		// Only index 4 takes the caller's value, which lets a test swap in a non-hex byte.
		for (int i = 0; i < 6; i++) edit.putString("mac" + i, i == 4 ? mac4 : MAC[i]);
		for (int i = 0; i < ip.length; i++) edit.putString("ip" + i, ip[i]);
		edit.putString("address", address).commit();
	}

	private void menu(MainActivity a, int id) {
		// Runs the options item with this id as if the user had picked it, and the idle then
		// drains the work it posted.
		a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		shadowOf(getMainLooper()).idle();
	}

	private AlertDialog openSettings(MainActivity a) {
		menu(a, 2);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private String field(AlertDialog dialog, int i) {
		return ((EditText) dialog.findViewById(FIELDS[i])).getText().toString();
	}

	private String text(MainActivity a) {
		return ((TextView) a.findViewById(R.id.text)).getText().toString();
	}

	private int look(MainActivity a) {
		// Yields the resource id the button background was inflated from, so tests can tell the ok
		// drawable from btnstate.
		return shadowOf(a.findViewById(R.id.wolBtn).getBackground()).getCreatedFromResId();
	}

	/** Presses the wake button and waits until its send, if one starts, has reported back. */
	private void press(MainActivity a) throws InterruptedException {
		a.findViewById(R.id.wolBtn).performClick();
		// The button stays disabled while a send is pending, so this polls for at most 500 × 10 ms
		// = 5 s and runs the main looper each time so the posted result can re-enable it.
		for (int i = 0; i < 500 && !a.findViewById(R.id.wolBtn).isEnabled(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
	}

	/** Presses the wake button and returns the packet that arrives at 127.0.0.1:777. */
	private byte[] wake(MainActivity a) throws Exception {
		// The socket is bound before pressing so the packet cannot arrive before anyone is
		// listening, and the 5 s timeout makes receive throw instead of hanging.
		try (DatagramSocket socket = new DatagramSocket(777, InetAddress.getByName("127.0.0.1"))) {
			socket.setSoTimeout(5000);
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			press(a);
			socket.receive(packet);
			assertEquals("唤醒消息已发送", text(a));
			assertEquals(R.drawable.ok, look(a));
			// Trims the 200-byte buffer to the bytes actually received.
			return java.util.Arrays.copyOf(packet.getData(), packet.getLength());
		}
	}

	@Test
	public void launcherIntentShowsWakeButtonAndEmptyText() throws Exception {
		MainActivity a = start();
		assertTrue(a.findViewById(R.id.wolBtn).isShown());
		assertEquals(R.drawable.btnstate, look(a));
		assertEquals("", text(a));
	}

	@Test
	public void settingsOkSavesForTheNextStartAndCancelDropsEdits() throws Exception {
		AlertDialog dialog = openSettings(start());
		for (int i = 0; i < FIELDS.length; i++) ((EditText) dialog.findViewById(FIELDS[i])).setText("v" + i);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();

		MainActivity next = start();
		dialog = openSettings(next);
		((EditText) dialog.findViewById(R.id.mac3)).setText("edited");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		dialog = openSettings(next);
		assertTrue(dialog.isShowing());
		for (int i = 0; i < FIELDS.length; i++) assertEquals("v" + i, field(dialog, i));
		// The v7 value went into the mac4 field, and it is stored under key "mac3".
		assertEquals("v7", setting.getString("mac3", null));
	}

	@Test
	public void resetClearsOnlyTheDialogFields() throws Exception {
		save("4D", "127.0.0.1", "127", "0", "0", "1");
		AlertDialog dialog = openSettings(start());
		ArrayList<View> found = new ArrayList<>();
		// The reset button is found by its label, because the test has no id for it.
		dialog.getWindow().getDecorView().findViewsWithText(found, "重置", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		for (int i = 0; i < FIELDS.length; i++) assertEquals("", field(dialog, i));
		assertEquals("127.0.0.1", setting.getString("address", null));
	}

	@Test
	public void wakeSendsMagicPacketToAddressAndNextPressRestores() throws Exception {
		save("4D", "127.0.0.1");
		MainActivity a = start();
		byte[] packet = wake(a);
		assertEquals(102, packet.length);
		for (int i = 0; i < 102; i++) {
			// Worked check: byte 6 expects MAC[0] "00" = 0, byte 11 expects MAC[5] "ff" = 255, and
			// byte 12 wraps back to MAC[0], giving 6 + 16 × 6 = 102 bytes.
			int expected = i < 6 ? 0xff : Integer.parseInt(MAC[(i - 6) % 6], 16);
			assertEquals("byte " + i, expected, packet[i] & 0xff);
		}
		press(a);
		assertEquals(R.drawable.btnstate, look(a));
		assertEquals("", text(a));
	}

	@Test
	public void wakeWithoutAddressGoesToTheFourIpFields() throws Exception {
		save("4D", "", "127", "0", "0", "1");
		assertEquals(102, wake(start()).length);
	}

	@Test
	public void wakeWithNonHexMacReportsFailure() throws Exception {
		save("zz", "127.0.0.1");
		MainActivity a = start();
		press(a);
		assertEquals("唤醒失败，请检查设置是否正确", text(a));
		assertEquals(R.drawable.btnstate, look(a));
	}

	@Test
	public void retryRestoresButtonSoTheNextPressSendsAgain() throws Exception {
		save("4D", "127.0.0.1");
		MainActivity a = start();
		wake(a);
		// Menu item 3 must reset the button from the ok state, or the second wake below would get
		// no packet.
		menu(a, 3);
		assertEquals(R.drawable.btnstate, look(a));
		assertEquals("", text(a));
		assertEquals(102, wake(a).length);
	}

	@Test
	public void exitFinishesAndEndsTheProcessWithZero() throws Exception {
		MainActivity a = start();
		System.setSecurityManager(new SecurityManager() {
			// Every other check is allowed so that the finally block can remove this manager
			// again.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Throwing here stops System.exit from ending the test JVM and carries the status
				// out in the exception message.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			menu(a, 4);
			fail("System.exit was not called");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(a.isFinishing());
	}
}
