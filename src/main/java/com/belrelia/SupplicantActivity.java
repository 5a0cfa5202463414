/*
 * Runs a login client for an authentication gateway over UDP. At start it looks up the gateway
 * address, then the button sends a login or logout packet, and a timer sends keep-alive packets
 * every 30 seconds while logged in. Every outgoing packet is built the same way: a one-byte
 * message type, a length byte at offset 1, a 16-byte MD5 at offsets 2 to 17, then
 * type-length-value attributes from offset 18. The MD5 is computed with that area still zero,
 * written back, and the whole packet is then scrambled with NetPro.amt_crypt. downLine and
 * keepLive echo attr8, which only upLine sets from a reply, so they need an earlier upLine reply
 * carrying attribute 8.
 */
package com.belrelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class SupplicantActivity extends Activity {
	
	private final static String TAG = "Belrelia";
	//AS search address
	public static String ASSEARCHIP = "1.1.1.8";
	private ProgressDialog pd = null;

	private String gwip = null;				//AS's ip
	private String selfIP = null;			//local ip
	private String selfMac = null;			//local mac
	/**
	 * Written as a 4-byte big-endian int in attribute 8 of the search and login packets and in
	 * attribute 20 of keep-alives.
	 */
	private int prandom = 0x01000000;
	private String service = "internet";	//login client service
	private String cliVer = "3.6.9";		//client verison
	/**
	 * Filled from attribute 8 of the login reply, then sent back unchanged in logout and
	 * keep-alive packets.
	 */
	private byte[] attr8;					//attr 8 used for logout
	private boolean isConnect = false;
	private boolean iskeeplive = false;	
	private Timer timer = new Timer();
	private Button b;
	private EditText etUser;
	private EditText etPwd;
	private CheckBox cbIsSave;
	/**
	 * Runs on the Timer's own thread; keep-alives go out only between startKL and stopKL, and
	 * keepLive shares the activity lock with upLine and downLine, so packets are not built
	 * concurrently.
	 */
	public TimerTask task = new TimerTask(){
		@Override
		public void run(){
			if(iskeeplive) 
				keepLive();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Thread-policy violations such as network use on the main thread are only logged, while
		// the VM policy ends the process on leaked closable objects.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads()
				.detectDiskWrites()
				.detectNetwork()   // or .detectAll() for all detectable problems
				.penaltyLog()
				.build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects()
				.detectLeakedClosableObjects()
				.penaltyLog()
				.penaltyDeath()
				.build());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		init();
	}
	
	public void init(){
		selfIP = getLocalIpAddress();
		selfMac = getLocalMacAddress();
		b = findViewById(R.id.btConnect);
		etUser = findViewById(R.id.userid);
		etPwd = findViewById(R.id.pwd);
		cbIsSave = findViewById(R.id.isSave);
		readCFG();
        b.setOnClickListener(onConnect);
		// The timer is scheduled even when the search fails, but iskeeplive stays false, so it
		// sends nothing.
		if(!initFindgwip()){
			showAlert("提示", "无法找到认证服务器，请与运营商联系");
			b.setEnabled(false);
		}
		//每30s向服务器发送保持连接包
		timer.schedule(task, 5000,30000);
	}

	@Override
	protected void onDestroy() {
		// Stops the keep-alive task so it does not keep running after the activity is destroyed.
		timer.cancel();
		super.onDestroy();
	}

    public void startKL(){
        iskeeplive = true;
    }

    public void stopKL(){
        iskeeplive = false;
    }
	
	public boolean initFindgwip(){
		ByteBuffer sbb = ByteBuffer.allocate(128);
		int len = 0;
		byte tmp[];
		//searchgw
		//AttrID 12 1=type
		sbb.put((byte)(0x0C));
		// Skipping to 18 leaves bytes 1 to 17 zero, so the length and the MD5 can be filled in
		// afterwards.
		sbb.position(18);
		len+=18;
		//AttrID 8 	1=type	2=len
		sbb.put((byte)8);
		sbb.put((byte)6);
		sbb.putInt(prandom);
		len+=6;
		//AttrID 9 	1=type	2=len	3=value
		sbb.put((byte)9);
		sbb.put((byte)(2+selfIP.length()));
		sbb.put(selfIP.getBytes());
		len+=selfIP.length()+2;
		//AttrID 7
		sbb.put((byte)7);
		sbb.put((byte)8);
		sbb.put(getMacBytes(selfMac));
		len+=8;
		//fill in len at byte 2
		sbb.put(1, (byte)len);
		// The MD5 is taken over the packet with the digest area still zero; the packet is then
		// read again so tmp holds the final bytes.
		tmp = new byte[len];
		sbb.position(0);
		sbb.get(tmp);
		sbb.position(2);
		sbb.put(NetPro.Md5(tmp));
		sbb.position(0);
		sbb.get(tmp);
        Log.i(TAG, "searchgw: \n" + NetPro.printHex(tmp));
		NetPro.amt_crypt(tmp, tmp.length);
		// The fixed source port makes sendUDP apply its 1000 ms timeout and up to three tries.
		byte[] rbuf = NetPro.sendUDP(3848, 3850, ASSEARCHIP, tmp);
		if(rbuf==null || rbuf.length==0) return false;
		NetPro.amt_decrypt(rbuf, rbuf.length);
		//parse the response, gateway ip at offset 20
		ByteBuffer rbb = ByteBuffer.wrap(rbuf);
		byte[] ipbyte = new byte[4];
		// Bytes 20 to 23 of the decrypted reply are taken as the gateway's IPv4 address.
		rbb.position(20);
		rbb.get(ipbyte);
		try {
			gwip = InetAddress.getByAddress(ipbyte).toString();
			// InetAddress.toString gives "/a.b.c.d" for an address without a host name; the slash
			// is dropped.
			gwip = gwip.substring(1);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			return false;
		}
        Log.i(TAG,"get gwip:"+gwip);
		return true;
	}
	
	/**
	 * Sends a type 1 login packet and returns true only if the reply carries attribute 3 with
	 * value 1.
	 */
	public synchronized boolean upLine(String usr, String pwd){
		ByteBuffer sbb = ByteBuffer.allocate(256);
		int len = 0;
		byte[] tmp;
		//AttrID					 1=type
		sbb.put((byte)1);
		sbb.position(18);
		len+=18;
		//AttrID 8 1=type  2=len
		sbb.put((byte)8);
		sbb.put((byte)6);
		sbb.putInt(prandom);
		len+=6;
		//AttrID 1 1=type, 2=len, 3=Value 
		sbb.put((byte)1);
		byte[] usrBytes = usr.getBytes();
		sbb.put((byte)(2+usrBytes.length));
		sbb.put(usrBytes);
		len+=usrBytes.length+2;
		//AttrID 2 1=type, 2=len, 3=Value
		byte[] pwdBytes = pwd.getBytes();
		sbb.put((byte)2);
		sbb.put((byte)(2+pwdBytes.length));
		sbb.put(pwdBytes);
		len+=pwdBytes.length+2;
		//AttrID 9
		sbb.put((byte)9);
		sbb.put((byte)(2+selfIP.length()));
		sbb.put(selfIP.getBytes());
		len+=selfIP.length()+2;
		//AttrID 7
		sbb.put((byte)7);
		sbb.put((byte)8);
		sbb.put(getMacBytes(selfMac));
		len+=8;
		//AttrID 10
		sbb.put((byte)10);
		sbb.put((byte)(2+service.length()));
		sbb.put(service.getBytes());
		len+=service.length()+2;
		//AttrID 31
		sbb.put((byte)0x1f);
		sbb.put((byte)(2+cliVer.length()));
		sbb.put(cliVer.getBytes());
		len+=cliVer.length()+2;
		//AttrID 14
		sbb.put((byte)14);
		sbb.put((byte)3);
		sbb.put((byte)0);
		len+=3;
		sbb.put(1, (byte)len);
		tmp = new byte[len];
		sbb.position(0);
		sbb.get(tmp);
		sbb.position(2);
		sbb.put(NetPro.Md5(tmp));
		sbb.position(0);
		sbb.get(tmp);
		NetPro.amt_crypt(tmp, tmp.length);
		//send login msg
		byte[] rbuf = NetPro.sendUDP(3848, 3848, gwip, tmp);
		//parse msg
		if(rbuf==null || rbuf.length==0) return false;
		NetPro.amt_decrypt(rbuf, rbuf.length);
		byte isOK = 0;
		//log & deal the return code
		ByteBuffer rbb = ByteBuffer.wrap(rbuf);
		len = rbb.capacity();
		// Reply attributes start at offset 18, like the request.
		rbb.position(18);
		while(len>0 && rbb.remaining()>=2){
			byte attrid = rbb.get();
			byte attrlen = rbb.get();
			int need;
			// Attributes 8 and 11 count only their value in the length byte, attribute 3 has one
			// value byte, and the rest include the 2 header bytes. For example, 03 03 01 gives
			// need 1 and isOK 1.
			if(attrid==8 || attrid==11)
				need = attrlen;
			else if(attrid==3)
				need = 1;
			else
				need = attrlen - 2;
			// Parsing stops on a length that is negative or runs past the buffer.
			if(need<0 || need>rbb.remaining()) break;
			switch(attrid){
            case 3:
            	isOK = rbb.get();
                break;
            case  8:
            	attr8 = new byte[attrlen];
            	rbb.get(attr8);
            	break;
            case 11:
            	byte[] remsg = new byte[attrlen];
            	rbb.get(remsg);
            	break;
            default:
            	rbb.position(rbb.position() + attrlen - 2);
			}

			if(attrid!=8 && attrid!=11)
				len-=attrlen;
			else
				len-=attrlen+2;
			// Attribute 11 ends the parse.
			if(attrid==11) break;
		}
		if(isOK==1) return true;
		return false;
	}
	
	/**
	 * Sends a type 5 logout packet and ignores any reply.
	 */
	public synchronized void downLine(){
		int len=0;
		byte[] tmp;
		ByteBuffer sbb = ByteBuffer.allocate(128);
		//AttrID				1=type
		sbb.put((byte)5);
		sbb.position(18);
		len+=18;
		//AttrID 8			1=type,	 2=len     	3=value
		sbb.put((byte)8);sbb.put((byte)(2+attr8.length));sbb.put(attr8);len+=attr8.length+2;
		//AttrID 9 1=type, 2=len, 3=Value
		sbb.put((byte)9);
		sbb.put((byte)(2+selfIP.length()));
		sbb.put(selfIP.getBytes());
		len+=selfIP.length()+2;
		//AttrID 7
		sbb.put((byte)7);
		sbb.put((byte)8);
		sbb.put(getMacBytes(selfMac));
		len+=8;
		sbb.put(1, (byte)len);
		tmp = new byte[len];
		sbb.position(0);
		sbb.get(tmp);
		sbb.position(2);
		sbb.put(NetPro.Md5(tmp));
		sbb.position(0);
		//send logout msg and donot deal the return msg
		sbb.get(tmp);
		NetPro.amt_crypt(tmp, tmp.length);
		NetPro.sendUDP(3848, 3848, gwip, tmp);
	}
	
	/**
	 * Sends a type 3 keep-alive packet. prandom is raised before building, so the first keep-alive
	 * carries 0x01000003.
	 */
	public synchronized void keepLive(){
		int len=0;
		byte[] tmp;
		ByteBuffer sbb = ByteBuffer.allocate(128);
		prandom+=3;
		//AttrID 				 1=type
		sbb.put((byte)3);
		sbb.position(18);
		len+=18;
		//AttrID 8			1=type,	 2=len     	3=value
		sbb.put((byte)8);
		sbb.put((byte)(2+attr8.length));
		sbb.put(attr8);
		len+=attr8.length+2;
		//AttrID 9 1=type,	2=len	3=Value
		sbb.put((byte)9);
		sbb.put((byte)(2+selfIP.length()));
		sbb.put(selfIP.getBytes());
		len+=selfIP.length()+2;
		//AttrID 20 1=type  2=len	3=random
		sbb.put((byte)20);
		sbb.put((byte)6);
		sbb.putInt(prandom);
		len+=6;
		//AttrID 7
		sbb.put((byte)7);sbb.put((byte)8);sbb.put(getMacBytes(selfMac));len+=8;
		//fill in the len of msg body
		sbb.put(1, (byte)len);
		tmp = new byte[len];
		sbb.position(0);
        sbb.get(tmp);
		sbb.position(2);
		sbb.put(NetPro.Md5(tmp));
		sbb.position(0);
		//send keeplive msg
		sbb.get(tmp);
        Log.i(TAG, "keeplive send");
		NetPro.amt_crypt(tmp, tmp.length);
		NetPro.sendUDP(3848, 3848, gwip, tmp);
	}
	
	/**
	 * The saved password is restored only when ISSAVE is "TRUE".
	 */
	public void readCFG(){
		SharedPreferences sp = getSharedPreferences("preferences", MODE_PRIVATE);
		etUser.setText(sp.getString("USERNAME", ""));
		if( sp.getString("ISSAVE", "FALSE").equals("TRUE")){
			cbIsSave.setChecked(true);
			etPwd.setText(sp.getString("PASSWORD", ""));
		}
		Log.i(TAG, "read cfg ok");
	}
	
	public void writeCFG(){
		SharedPreferences sp = getSharedPreferences("preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("USERNAME", etUser.getText().toString().trim());
		// When unchecked, only ISSAVE becomes "FALSE". A previously stored PASSWORD stays in the
		// preferences, but readCFG ignores it.
		if(cbIsSave.isChecked()){
			editor.putString("ISSAVE", "TRUE");
			editor.putString("PASSWORD", etPwd.getText().toString());
		}else{
			editor.putString("ISSAVE", "FALSE");
		}
		editor.commit();
		Log.i(TAG, "write cfg ok");
	}
	
	public String getLocalMacAddress() {
	    WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    WifiInfo info = wifi.getConnectionInfo();
	    return info.getMacAddress();
    }
	
	public String getLocalIpAddress(){
		WifiManager wifi_service = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifi_service.getConnectionInfo();
		return SupplicantActivity.intToIp(wifiinfo.getIpAddress());
	}
	
	public static String intToIp(int i) {
		return (i & 0xFF) + "." +
				((i >> 8) & 0xFF) + "." +
				((i >> 16) & 0xFF) + "." +
				( i >> 24 & 0xFF);
	}
	
	/**
	 * A null MAC gives six zero bytes; otherwise each colon-separated hex pair fills one byte in
	 * order, so "0a:1b:..." gives 0x0A, 0x1B, and so on.
	 */
	public byte[] getMacBytes(String mac){
		 byte[] macBytes = new byte[6];
		 if(mac==null) return macBytes;
		 String[] strArr = mac.split(":");
		 for(int i= 0;i<strArr.length;i++){
			 int value = Integer.parseInt(strArr[i], 16);
			 macBytes[i]= (byte) value;
		 }
		 return macBytes;
	}
	
	public static Long ipToInt(String addr){
		String[] addrArray = addr.split("\\.");
		long num = 0;
		for (int i=0;i<addrArray.length;i++){
			int power=3-i;
			num += ((Integer.parseInt(addrArray[i])%256 * Math.pow(256,power)));
		}
		return num;
	}
	
	/**
	 * Saves the fields first and disables the button while the blocking network call runs. Logout
	 * sends the packet before stopping keep-alives, and login starts them only after upLine
	 * succeeds.
	 */
	private View.OnClickListener onConnect = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			writeCFG();
			b.setEnabled(false);
			if(isConnect){
				b.setText("连  接");
				isConnect = false;
				downLine();			
				stopKL();
				showAlert("提示", "已断开网络连接");
			}
			else{
				if(upLine(etUser.getText().toString(), etPwd.getText().toString())){
					isConnect = true;
					b.setText("断  开");
					showAlert("提示", "已连接网络");
					startKL();
				}else {
					showAlert("提示", "用户名或密码错误，请重试");
				}
			}
			b.setEnabled(true);
		}
	};
	
	/**
	 * Shows a dialog whose only button just closes it.
	 */
	public void showAlert(String title, String msg){
		new AlertDialog.Builder(this)
		  .setTitle(title)
		  .setMessage(msg)
		  .setPositiveButton("确  认", null)
		  .show();
	}
}
