package com.lornevex.android.apps.lifering.util;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import app.messages.ServerDefinition;
import app.messages.UserLog;

public class ServerConnection {
	static {
		new ServerDefinition();
	}
	private static LifeRingApplication app = LifeRingApplication.getInstance();
	private static Socket socket;
	private static int port;
	
	// Socket params
	private static int timeout;
	private static int retries;
	private static int bufferSize;
	private static int idleTimeout;
	private static int keepAliveInterval;
	private static int readTimeout;
	private static int writeTimeout;
	private static int maxConnections;
	 
	public ServerConnection() 
	{}
	
	public static int getPort() {
		return port;
	}
	
	public static InetAddress resolveAddress(String addr) {
		
		
		StringTokenizer st = new StringTokenizer(addr, ".");
		int i = 0;
		byte[] bytes = new byte[4];

		while (st.hasMoreTokens()) {
			try {
				bytes[i++] = (byte)Integer.parseInt(st.nextToken(), 10);
			}
			catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Illegal value '' at token " + ++i +
						" in the IP address.", nfe);
			}
		}

		try {
			return InetAddress.getByAddress(bytes);
		}
		catch (UnknownHostException uhe) {
			// impossible
			throw new Error("UnknownHostException somehow thrown " +
			"when creating an InetAddress", uhe);
		}
	}
	
	public static void setPort(int port) {
		ServerConnection.port = port;
	}

	public static Socket openSocket() {
		try {
			int hostType = 0;
			InetAddress address = null;
			int target_port = app.getConfig().getServerPort();
            String target_host = app.getConfig().getServerHost();
            if (app.hasServerHost()) {
            	try {
            		socket = new Socket(resolveAddress(app.getConfig().getServerAddress()), target_port);
            		return socket;
            	}
            	catch(Exception e) { e.printStackTrace(); }
            }

            try {
            	Integer.parseInt(target_host.trim().substring(0, 1));
            	hostType = 0; // the host is not a symbolic name
            }
            catch (NumberFormatException e2) {
            	hostType = 1; // the host is a symbolic name
            }
            catch (Exception e) {}
            
            
            // if host is symbolic, we need to force Android to resolve it first
            if (hostType != 0) {
            	try {
            		address = InetAddress.getByName(target_host);
            		if (address != null) app.getConfig().setResolvedAddress(address.getHostAddress());
            	}
            	catch(UnknownHostException uhe) {
					// Make sure the UnknownHostException is only logged once
					if (!LifeRingApplication.getInstance().isEnabled()) {
						LifeRingApplication.getInstance().getDataManager().log('N',
								AppConstants.appTag,
								"UnknownHostException resolving IP address for server " + target_host);
                        LifeRingApplication.getInstance().setHostErrorShown(true);
					}
            	}
            }
            
            if(hostType != 0 && address == null) {
            	socket = null;
            	return null;
            }
            
            socket = new Socket((hostType == 0) ? resolveAddress(target_host) : address, target_port);
            if (app.getConfig().isLogEnabled(AppConstants.LogLevel2.VERBOSE)) {
            	Logger2.verbose(AppConstants.appTag, String.format("\n\n%s starting. Server Address is [%s] - Listen port is %d", 
            			ServerConnection.class.getSimpleName(), target_host, target_port));
            }

            LifeRingApplication.getInstance().getDataManager().log('N', AppConstants.appTag,
					"Initializing COM... Server Address is " + target_host + " - Listen port is " + target_port, UserLog.LEVEL_TWO);
            
            return socket;
		}
		catch (Exception e) { e.printStackTrace(); }
		
		socket = null;
		return null;
	}
	
	public static void setKeepAliveInterval(int keepAliveInterval) {
		ServerConnection.keepAliveInterval = keepAliveInterval;
	}
	
	public static int getKeepAliveInterval() {
		return keepAliveInterval;
	}
	
	public static void setReadTimeout(int readTimeout) {
		ServerConnection.readTimeout = readTimeout;
	}
	
	public static int getReadTimeout() {
		return readTimeout;
	}

    public static void setWriteTimeout(int writeTimeout) {
		ServerConnection.writeTimeout = writeTimeout;
	}
	
	public static int getWriteTimeout() {
		return writeTimeout;
	}

	public static void setBufferSize(int bufferSize) {
		ServerConnection.bufferSize = bufferSize;
	}
	
	public static int getBufferSize() {
		return bufferSize;
	}
	
	public static void setMaxConnections(int maxConnections) {
		ServerConnection.maxConnections = maxConnections;
	}
	
	public static int getMaxConnections() {
		return maxConnections;
	}
	
	public static void setRetries(int retries) {
		ServerConnection.retries = retries;
	}
	
	public static int getRetries() {
		return retries;
	}
	
	public static void setTimeout(int timeout) {
		ServerConnection.timeout = timeout;
	}
	
	public static int getTimeout() {
		return timeout;
	}
	
	public static void setIdleTimeout(int idleTimeout) {
		ServerConnection.idleTimeout = idleTimeout;
	}
	
	public static int getIdleTimeout() {
		return idleTimeout;
	}
	
}
