/*
 * A stand-in for the network's authentication server (the AS), which can't be had here: a small working one for the
 * app's tests and start. It answers the search (UDP 3850) and the login, keep-alive and logout (UDP 3848) from what
 * SupplicantActivity sends and reads, and prints a line per message.
 * Run: java stubs/AuthServer.java ADDRESS ACCOUNTS (a file, a line "user password" an account).
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AuthServer {
	//where NetPro.amt_crypt moves each bit: bit i goes to bit MOVE[i]
	static final int[] MOVE = {7, 0, 4, 5, 6, 3, 2, 1};
	static Map<String, String> accounts = new HashMap<>();
	static Map<Integer, String> sessions = new HashMap<>();	//session (attr 8) -> user
	static byte[] address;

	public static void main(String[] args) throws Exception {
		InetAddress ip = InetAddress.getByName(args[0]);
		address = ip.getAddress();
		for(String line : Files.readAllLines(Path.of(args[1]))){
			String[] f = line.trim().split("\\s+");
			if(f.length == 2) accounts.put(f[0], f[1]);
		}
		DatagramSocket search = new DatagramSocket(3850, ip);
		DatagramSocket auth = new DatagramSocket(3848, ip);
		new Thread(() -> serve(search)).start();
		System.out.println("listening on " + args[0]);
		serve(auth);
	}

	static void serve(DatagramSocket ds){
		byte[] buf = new byte[1024];
		while(true){
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ds.receive(p);
				byte[] msg = Arrays.copyOf(p.getData(), p.getLength());
				crypt(msg, false);
				byte[] md5 = Arrays.copyOfRange(msg, 2, 18);
				Arrays.fill(msg, 2, 18, (byte)0);
				if(!Arrays.equals(md5, MessageDigest.getInstance("MD5").digest(msg))){
					System.out.println("bad md5");
					continue;
				}
				byte[] answer = answer(msg);
				ds.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/** the attributes from byte 18: type, length (counting these two bytes) and value */
	static Map<Integer, byte[]> attrs(byte[] msg){
		Map<Integer, byte[]> attrs = new HashMap<>();
		for(int i = 18; i + 1 < msg.length && (msg[i + 1] & 0xFF) >= 2; i += msg[i + 1] & 0xFF)
			attrs.put((int)msg[i], Arrays.copyOfRange(msg, i + 2, Math.min(msg.length, i + (msg[i + 1] & 0xFF))));
		return attrs;
	}

	static synchronized byte[] answer(byte[] msg) throws Exception {
		Map<Integer, byte[]> attrs = attrs(msg);
		ByteBuffer bb = ByteBuffer.allocate(128);
		bb.put((byte)(msg[0] + 1));
		bb.position(18);
		byte[] a8 = attrs.get(8);
		Integer session = a8 != null && a8.length == 4 ? ByteBuffer.wrap(a8).getInt() : null;
		String user = sessions.get(session);
		switch(msg[0]){
		case 0x0C:
			//the AS's address at offset 20
			bb.put((byte)12).put((byte)6).put(address);
			System.out.println("search");
			break;
		case 1:
			user = new String(attrs.getOrDefault(1, new byte[0]));
			boolean ok = accounts.containsKey(user) && accounts.get(user).equals(new String(attrs.getOrDefault(2, new byte[0])));
			//attr 3: a one-byte value; attr 8: its length byte counts the value alone
			bb.put((byte)3).put((byte)3).put((byte)(ok ? 1 : 0));
			if(ok){
				do session = new Random().nextInt(); while(sessions.containsKey(session));
				sessions.put(session, user);
				bb.put((byte)8).put((byte)4).putInt(session);
			}
			System.out.println("login " + user + (ok ? " ok" : " refused"));
			break;
		case 3:
		case 5:
			bb.put((byte)3).put((byte)3).put((byte)(user != null ? 1 : 0));
			if(msg[0] == 5) sessions.remove(session);
			System.out.println((msg[0] == 3 ? "keep-alive " : "logout ") + (user != null ? user : "unknown session"));
			break;
		default:
			System.out.println("unknown type " + msg[0]);
		}
		byte[] answer = Arrays.copyOf(bb.array(), bb.position());
		answer[1] = (byte)answer.length;
		System.arraycopy(MessageDigest.getInstance("MD5").digest(answer), 0, answer, 2, 16);
		crypt(answer, true);
		return answer;
	}

	/** encodes as NetPro.amt_crypt does, or decodes */
	static void crypt(byte[] m, boolean encode){
		for(int i = 0; i < m.length; i++){
			int b = 0;
			for(int k = 0; k < 8; k++)
				if(encode ? (m[i] >> k & 1) != 0 : (m[i] >> MOVE[k] & 1) != 0)
					b |= 1 << (encode ? MOVE[k] : k);
			m[i] = (byte)b;
		}
	}
}
