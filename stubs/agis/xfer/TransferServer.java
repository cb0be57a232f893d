// Stand-in for the AGIS file transfer server, which is outside this program: it answers the
// "AGIS PUT" and "AGIS GET" command lines on 127.0.0.1 and keeps the files under one directory.
package agis.xfer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Each connection carries one command line:
 * "AGIS PUT|GET header trailer name size date descriptor". A PUT is answered "AGIS OK" and the
 * size bytes that follow are stored as name; a GET of a stored name is answered "AGIS OK" and the
 * file, then the connection closes. Anything else gets "AGIS ERROR". Names use %XX escapes.
 */
public class TransferServer implements Runnable, AutoCloseable {
	private final ServerSocket server;
	private final File root;
	private final Thread thread;

	public TransferServer(File root) throws IOException {
		this.root = root;
		root.mkdirs();
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		thread = new Thread(this, "TransferServer");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public File fileFor(String name) {
		return new File(root, name);
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				serve(s);
			} catch (IOException e) {
				// a closed server ends the loop; a broken client ends its connection only
			}
		}
	}

	private void serve(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		String[] f = readLine(in).split(" ");
		if (f.length != 8 || !f[0].equals("AGIS")) {
			reply(out, "AGIS ERROR");
			return;
		}
		File file = new File(root, unescape(f[4]));
		if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
			reply(out, "AGIS ERROR");
			return;
		}
		if (f[1].equals("PUT")) {
			long size = Long.parseLong(f[5]);
			reply(out, "AGIS OK");
			file.getParentFile().mkdirs();
			try (FileOutputStream fos = new FileOutputStream(file)) {
				byte[] buf = new byte[4096];
				long left = size;
				for (int n; left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) {
					fos.write(buf, 0, n);
				}
			}
		} else if (f[1].equals("GET") && file.isFile()) {
			reply(out, "AGIS OK");
			try (FileInputStream fis = new FileInputStream(file)) {
				byte[] buf = new byte[4096];
				for (int n; (n = fis.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
			}
			out.flush();
		} else {
			reply(out, "AGIS ERROR");
		}
	}

	private static void reply(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n'; ) {
			b.write(c);
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
