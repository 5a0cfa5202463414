package com.belrelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The app's start: Robolectric hosts SupplicantActivity, and this class does the host's part (the Wi-Fi's IP and MAC).
 * Run under stubs/as-netns, where the stand-in AS answers at 10.38.48.2 (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class SupplicantLaunch {
	public final static String SELFIP = "10.38.48.1";
	public final static String ASIP = "10.38.48.2";

	public static SupplicantActivity start(String asIP) throws Exception {
		return start(asIP, "02:38:48:00:00:01");
	}

	/** sets the device's Wi-Fi (mac null: none), points the AS search at asIP and builds SupplicantActivity */
	public static SupplicantActivity start(String asIP, String mac) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(SELFIP));
		shadowOf(info).setMacAddress(mac);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		SupplicantActivity.ASSEARCHIP = asIP;
		return Robolectric.buildActivity(SupplicantActivity.class).setup().get();
	}

	/** types the user name and password and taps the button */
	public static Button tap(SupplicantActivity a, String user, String pwd){
		((EditText) a.findViewById(R.id.userid)).setText(user);
		((EditText) a.findViewById(R.id.pwd)).setText(pwd);
		Button b = a.findViewById(R.id.btConnect);
		b.performClick();
		return b;
	}

	/** the message of the alert that shows, or null */
	public static String alert(){
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d==null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	static void print(SupplicantActivity a){
		Button b = a.findViewById(R.id.btConnect);
		System.out.println("user: " + ((EditText) a.findViewById(R.id.userid)).getText()
				+ "\npassword filled in: " + (((EditText) a.findViewById(R.id.pwd)).length() > 0)
				+ "\nsave password: " + ((CheckBox) a.findViewById(R.id.isSave)).isChecked()
				+ "\nbutton: " + b.getText() + (b.isEnabled() ? "" : " (disabled)")
				+ "\nalert: " + alert());
	}

	@Test
	public void launch() throws Exception {
		SupplicantActivity a = start(ASIP);
		print(a);
		String user = System.getProperty("username");
		if(user != null){
			tap(a, user, System.getProperty("password", ""));
			print(a);
		}
	}
}
