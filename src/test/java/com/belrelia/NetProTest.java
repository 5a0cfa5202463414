/*
 * Checks that NetPro's byte encoding round-trips over every byte value and that the address
 * helpers turn IPs and MAC text into numbers and bytes.
 */
package com.belrelia;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetProTest {

	@Test
	public void amtDecryptUndoesAmtCrypt() {
		byte[] all = new byte[256];
		for(int i = 0; i < 256; i++) all[i] = (byte)i;
		byte[] b = all.clone();
		NetPro.amt_crypt(b, b.length);
		// Byte 1 has only bit 0 set, so this pins where the low bit moves.
		assertEquals(0x80, b[1] & 0xFF);
		NetPro.amt_decrypt(b, b.length);
		assertArrayEquals(all, b);
	}

	@Test
	public void addressesConvert() throws Exception {
		// intToIp reads the low byte first: 0x0A, 0x26, 0x30, 0x01 give 10.38.48.1.
		assertEquals("10.38.48.1", SupplicantActivity.intToIp(0x0130260A));
		assertEquals(Long.valueOf(0x0A263001L), SupplicantActivity.ipToInt("10.38.48.1"));
		SupplicantActivity a = SupplicantLaunch.start(SupplicantLaunch.ASIP);
		assertArrayEquals(new byte[]{2, 0x38, 0x48, 0, 0, (byte)0xF1}, a.getMacBytes("02:38:48:00:00:f1"));
	}
}
