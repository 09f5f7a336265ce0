/*
 * Stand-in for the manager server, on loopback, speaking com.renletro.protocol: type 2 logs in and
 * hands out the reader-server list, type 0x32 receives a file, and type 6 (the probe) is answered
 * on the main port and on each listed server's manage port.
 * Run: ManagerServer <port> <account> <password> [ip:port:manageport ...]
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renletro.protocol.message.packet.ProtocolPacket;
import com.renletro.protocol.message.packet.ProtocolRequest;
import com.renletro.protocol.transport.ProtocolSession;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ManagerServer {
	public File uploads = new File(System.getProperty("java.io.tmpdir"), "manager-uploads");
	private final int port;
	private final String account, password;
	private final String[] servers;
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();

	public ManagerServer(int port, String account, String password, String... servers) {
		this.port = port;
		this.account = account;
		this.password = password;
		this.servers = servers;
	}

	public static void main(String[] args) throws Exception {
		String[] list = new String[args.length - 3];
		System.arraycopy(args, 3, list, 0, list.length);
		new ManagerServer(Integer.parseInt(args[0]), args[1], args[2], list).start();
		System.out.println("manager server on 127.0.0.1:" + args[0]);
		Thread.sleep(Long.MAX_VALUE);
	}

	public ManagerServer start() throws Exception {
		listen(port);
		for (String s : servers) {
			try {
				listen(Integer.parseInt(s.split(":")[2]));
			} catch (java.io.IOException e) {
				System.out.println("manage port not bound: " + s);
			}
		}
		return this;
	}

	public void stop() throws Exception {
		for (ServerSocket l : listeners) l.close();
	}

	private void listen(int p) throws java.io.IOException {
		final ServerSocket listener = new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
		listeners.add(listener);
		new Thread(() -> {
			while (!listener.isClosed()) {
				try {
					final Socket socket = listener.accept();
					new Thread(() -> serve(socket)).start();
				} catch (Exception e) {
					// closed
				}
			}
		}).start();
	}

	private void serve(Socket socket) {
		ProtocolSession session = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			session = ProtocolSession.open(socket, in, null);
			ProtocolRequest request = (ProtocolRequest) session.read();
			boolean allowed = account.equals(request.get("ACCESS_ACCOUNT")) && password.equals(request.get("ACCESS_PASSWORD"));
			ProtocolRequest reply = new ProtocolRequest();
			reply.setType(request.getType());
			if (request.getType() == 6) {
				session.write(reply.put("SEND_TIME", request.get("SEND_TIME")));
			} else if (request.getType() == 2) {
				if (!allowed) {
					session.write(reply.setType((byte) -2));
					return;
				}
				JSONArray list = new JSONArray();
				for (String s : servers) {
					String[] part = s.split(":");
					list.add(new JSONObject().fluentPut("IP", part[0]).fluentPut("PORT", Integer.parseInt(part[1]))
							.fluentPut("MANAGE_PORT", Integer.parseInt(part[2])));
				}
				session.write(reply.put("RESULT_CODE", 0).put("SERVICES", list));
			} else if (request.getType() == 0x32) {
				session.write(reply.setStatus(allowed ? 0 : 1));
				if (!allowed) return;
				long size = ((Number) request.get("FILE_SIZE")).longValue();
				uploads.mkdirs();
				File file = new File(uploads, new File((String) request.get("FILE_NAME")).getName());
				long got = 0;
				try (OutputStream out = new FileOutputStream(file)) {
					byte[] buf = new byte[1024];
					for (int n; got < size && (n = in.read(buf, 0, (int) Math.min(buf.length, size - got))) != -1; got += n) {
						out.write(buf, 0, n);
					}
				}
				session.write(new ProtocolRequest().setType((byte) 0x32).setStatus(got == size ? 0 : 2));
			} else {
				session.write(reply.setType((byte) -2));
			}
		} catch (Exception e) {
			System.out.println("manager server: " + e);
		} finally {
			if (session != null) session.close(true);
		}
	}
}
