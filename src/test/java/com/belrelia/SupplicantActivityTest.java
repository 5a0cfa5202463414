package com.belrelia;

import static com.belrelia.SupplicantLaunch.ASIP;
import static com.belrelia.SupplicantLaunch.alert;
import static com.belrelia.SupplicantLaunch.start;
import static com.belrelia.SupplicantLaunch.tap;
import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs under stubs/as-netns: the stand-in AS answers at ASIP with the accounts of stubs/accounts. */
@RunWith(RobolectricTestRunner.class)
public class SupplicantActivityTest {
	static final Path LOG = Path.of("target/as.log");

	/** what the stand-in AS has logged after the first from characters */
	static String log(int from) throws Exception {
		return Files.readString(LOG).substring(from);
	}

	@Test
	public void startWithoutASAlertsAndDisablesTheButton() throws Exception {
		NetPro.UDPTRYTIMES = 1;
		try {
			SupplicantActivity a = start("127.0.0.1");
			for(int id : new int[]{R.id.userid, R.id.pwd, R.id.isSave, R.id.imageView1})
				assertNotNull(a.findViewById(id));
			assertEquals("无法找到认证服务器，请与运营商联系", alert());
			assertFalse(a.findViewById(R.id.btConnect).isEnabled());
		} finally {
			NetPro.UDPTRYTIMES = 3;
		}
	}

	@Test
	public void startFindsTheAS() throws Exception {
		SupplicantActivity a = start(ASIP);
		assertNull(alert());
		assertTrue(a.findViewById(R.id.btConnect).isEnabled());
		//no MAC while Wi-Fi is off
		a = start(ASIP, null);
		// This Wi-Fi has no MAC, yet the search still finds the AS.
		assertTrue(a.findViewById(R.id.btConnect).isEnabled());
	}

	@Test
	public void connectRefusesAWrongPasswordAndTakesTheRightOne() throws Exception {
		SupplicantActivity a = start(ASIP);
		Button b = tap(a, "alice", "wrong");
		assertEquals("用户名或密码错误，请重试", alert());
		// A refused login leaves the button on its connect label.
		assertEquals("连  接", b.getText().toString());
		tap(a, "alice", "secret1");
		assertEquals("已连接网络", alert());
		assertEquals("断  开", b.getText().toString());
		b.performClick();
	}

	@Test
	public void keepAliveRunsWhileConnected() throws Exception {
		int from = Files.readString(LOG).length();
		SupplicantActivity a = start(ASIP);
		Button b = tap(a, "bob", "secret2");
		// Keep-alives are sent on their own after login, so this polls up to 80 times at 100 ms,
		// about 8 seconds, for bob's line.
		for(int i = 0; i < 80 && !log(from).contains("keep-alive bob\n"); i++)
			Thread.sleep(100);
		assertTrue(log(from).contains("keep-alive bob\n"));
		b.performClick();
	}

	@Test
	public void disconnectLogsOut() throws Exception {
		SupplicantActivity a = start(ASIP);
		Button b = tap(a, "alice", "secret1");
		// The offset is taken after login, so only lines from the logout count.
		int from = Files.readString(LOG).length();
		b.performClick();
		assertEquals("已断开网络连接", alert());
		assertEquals("连  接", b.getText().toString());
		assertTrue(log(from).contains("logout alice\n"));
	}

	@Test
	public void rememberSavesThePasswordOnlyWhenTicked() throws Exception {
		SupplicantActivity a = start(ASIP);
		((CheckBox) a.findViewById(R.id.isSave)).setChecked(true);
		// The refused login still saves the password while the box is ticked.
		tap(a, "alice", "wrong");
		a = start(ASIP);
		assertEquals("alice", ((EditText) a.findViewById(R.id.userid)).getText().toString());
		assertEquals("wrong", ((EditText) a.findViewById(R.id.pwd)).getText().toString());
		assertTrue(((CheckBox) a.findViewById(R.id.isSave)).isChecked());
		((CheckBox) a.findViewById(R.id.isSave)).setChecked(false);
		tap(a, "bob", "wrong");
		a = start(ASIP);
		assertEquals("bob", ((EditText) a.findViewById(R.id.userid)).getText().toString());
		// With the box unticked, the user name is still kept but the password is not.
		assertEquals("", ((EditText) a.findViewById(R.id.pwd)).getText().toString());
	}
}
