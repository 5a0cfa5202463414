package com.belrelia;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NetPro {
	private final static String TAG = "Belrelia";
	//UDP trytime & timeout
	public static int UDPTRYTIMES = 3;
	public static int UDPTIMEOUT = 1000;
	/**
	 * 
	 * @param src       the source message byte[]
	 * @return MD5 值
	 */
	public static byte[] Md5(byte[] src){
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");		
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		md.update(src);
		return md.digest();
	}
	
	/**
	 * print hex string for byte[]
	 * 打印byte[]的十六进制信息
	 * @param src the byte array
	 * @return hex string
	 */
	public static String  printHex(byte[] src){
		StringBuilder sb = new StringBuilder();
		int counter = 1;
		for(byte e : src){
			sb.append(String.format("%02X ", e));
			if(counter++%8==0) sb.append("\n");
		}
		return sb.toString();
	}
	
	public static void amt_crypt(byte[] src, int len){
		
		byte b = 0;
		if(src.length>=len)
			for(int i=0;i<len;i++){
				b = src[i];
				b=(byte) ((b&0x01)<<7|
						  (b&0x02)>>1|
						  (b&0x04)<<2|
						  (b&0x08)<<2|
						  (b&0x10)<<2|
						  (b&0x20)>>2|
						  (b&0x40)>>4|
						  (b&0x80)>>6
						  );
				src[i] = b;
			}
	}
	
	public static void amt_decrypt(byte[] src, int len){
		byte b = 0;
		if(src.length>=len)
			for(int i=0;i<len;i++){
				b = src[i];
				b=(byte) ((b&0x01)<<1|
						  (b&0x02)<<6|
						  (b&0x04)<<4|
						  (b&0x08)<<2|
						  (b&0x10)>>2|
						  (b&0x20)>>2|
						  (b&0x40)>>2|
						  (b&0x80)>>7
						  );
				src[i] = b;
			}
	}
	
	/**
	 * 发送UDP报文并接收UDP响应
	 * @param srcPort		0 if uncare the src port
	 * @param dstPort		the dest port 
	 * @param dstIP			the IPv4 address string for example 1.1.1.1
	 * @param sbuf			the message send to the destport
	 * @return				the rmseeage receive for the destport or null while time out 
	 */
	public static byte[] sendUDP(int srcPort, int dstPort, String dstIP, byte[] sbuf){
		
		DatagramSocket ds = null;
		DatagramPacket sdp;
		DatagramPacket rdp;
		byte[] rbuf = new byte[1024]; 
		
		//create the datagramsocket
		try {
			if(srcPort==0){
				ds = new DatagramSocket();
			}else{
				ds = new DatagramSocket(srcPort);
                ds.setSoTimeout(UDPTIMEOUT);
			}
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		}
		//create datagrampacket for sending msg and receving
		try {
			sdp = new DatagramPacket(sbuf, sbuf.length, InetAddress.getByName(dstIP), dstPort);
			rdp = new DatagramPacket(rbuf, rbuf.length);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		}
		//try UDPTRYTIMES times
        int times = 0;
        Log.e(TAG, "inin ");
		while(times++ < UDPTRYTIMES){
			try {
				ds.send(sdp);
				Log.i(TAG, "send udp "+times+" times");
				ds.receive(rdp);
                ds.close();
                byte[] rrbuf = new byte[rdp.getLength()];
                ByteBuffer.wrap(rdp.getData()).get(rrbuf);
                return rrbuf;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		ds.close();
		return null;
	}
}
