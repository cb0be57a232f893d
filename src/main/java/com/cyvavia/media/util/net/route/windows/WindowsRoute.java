package com.cyvavia.media.util.net.route.windows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WindowsRoute {

	static final String COMMAND = "cmd.exe /c route print -4";

	static final String DEFAULT_NETWORK = "0.0.0.0";

	/**
	 * Groups are network, mask, interface address and metric; the third token, the gateway, is
	 * matched lazily and skipped, and rows not shaped like this are ignored.
	 */
	static final Pattern pattern = Pattern
			.compile("^\\s*(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s+(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s+\\S+?\\s+(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s+(\\d+)\\s*$");

	public static Process executeRouteCommand() throws IOException {
		return Runtime.getRuntime().exec(COMMAND);
	}

	public static String findDefaultGatewayInterface() {
		String ip = null;
		Process result = null;
		try {
			result = executeRouteCommand();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					result.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = pattern.matcher(line);
				if (m.matches()) {
					String net = m.group(1);
					String mask = m.group(2);
					String src = m.group(3);

					if (net.contentEquals(DEFAULT_NETWORK)) {
						ip = src;
						break;
					}
				}
			}
		} catch (IOException ex) {
			Logger.getLogger(WindowsRoute.class.getName()).log(Level.SEVERE,
					null, ex);
		} finally {
			release(result);
		}
		return ip;
	}

	static public String findOutgoingIpForGivenAddress(String ipAddress) {
		List<RouteInfo> results = new ArrayList<>();
		Process result = null;
		try {
			int destination = ByteBuffer.wrap(InetAddress.getByName(ipAddress).getAddress()).getInt();
			result = executeRouteCommand();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					result.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = pattern.matcher(line);
				if (m.matches()) {

					String net = m.group(1);
					String mask = m.group(2);
					String src = m.group(3);
					String metric = m.group(4);

					// Only routes whose network holds the address are kept, with their mask length,
					// so sorting puts the longest mask first (a default route has 0), the lowest
					// metric among equal masks, and that route's interface is returned.
					int maskBits = ByteBuffer.wrap(InetAddress.getByName(mask).getAddress()).getInt();
					if ((destination & maskBits) == ByteBuffer.wrap(InetAddress.getByName(net).getAddress()).getInt()) {
						short maskLength = (short) Integer.bitCount(maskBits);
						// A metric above 32767 makes Short.valueOf throw NumberFormatException,
						// which the catch below turns into a null result for the whole lookup.
						short metricValue = Short.valueOf(metric);
						results.add(new RouteInfo(src, maskLength, metricValue));
					}
				}
			}
			Collections.sort(results);
			for (RouteInfo rc : results) {
			}
			if (!results.isEmpty()) {
				return results.get(0).source;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			release(result);
		}
		return null;
	}

	/**
	 * Closes all three process streams, ignoring close failures, then destroys the process; a null
	 * process from a failed launch is skipped.
	 */
	private static void release(Process process) {
		if (process == null) {
			return;
		}
		try { process.getInputStream().close(); } catch (IOException e) { }
		try { process.getOutputStream().close(); } catch (IOException e) { }
		try { process.getErrorStream().close(); } catch (IOException e) { }
		process.destroy();
	}

}
