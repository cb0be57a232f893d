/*
 * Opens, holds and releases a process-wide pair of UDP sockets, one to transmit and one to
 * receive, kept in static fields that getRecvSocket and close also read. open first releases any
 * old pair, then reads the listen port, IP address and network role from the application settings.
 * The broadcast role builds sockets from stored server definitions and switches to multicast when
 * the IP is class D. The receive-only role opens only a receiver, and any other role opens both on
 * plain datagram sockets.
 */
package com.lornevex.android.apps.lifering.util;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.AppConstants.LogLevel2;
import com.lornevex.android.apps.lifering.AppConstants.NetworkRole;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LongRunningService;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import app.messages.ServerDefinition;
import app.messages.ServerDefinitionStore;
import app.messages.UserLog;

public class UdpComm
{
	/**
	 * Each holds a DatagramSocket or MulticastSocket, or null when nothing is open.
	 */
	private static Object xmitSocket;
	private static Object recvSocket;

	static
	{
		new ServerDefinition();
	}

	private static LifeRingApplication app = LifeRingApplication.getInstance();
	/**
	 * Set by open from the configured IP, so it reflects the last open call.
	 */
	private static boolean multicastMode = false;
	/**
	 * Applied only to the multicast transmit socket; 1 keeps packets from being forwarded past the
	 * first router.
	 */
	public static int timeToLive = 1;

	/************************************************************************/
	/* 																		*/
	/*	METHOD NAME:	closeSockets										*/
	/*																		*/
	/*	DESCRIPTION:	close and release all socket resources.				*/
	/*																		*/
	/*	PARAMETERS:		none												*/
	/*																		*/
	/*	RETURN:			none												*/
	/*																		*/
	/************************************************************************/
	private static void closeSockets()
	{
		try
		{
			if (xmitSocket != null)
			{
				if (xmitSocket instanceof DatagramSocket)
				{
					if (!((DatagramSocket)xmitSocket).isClosed())
					{
						((DatagramSocket)xmitSocket).close();
					}
				}
				else if (xmitSocket instanceof MulticastSocket)
				{
					if (!((MulticastSocket)xmitSocket).isClosed())
					{
						((MulticastSocket)xmitSocket).close();
					}
				}
			}

			if (recvSocket != null)
			{
				if (recvSocket instanceof DatagramSocket)
				{
					if ( ! ((DatagramSocket) recvSocket).isClosed())
					{
						((DatagramSocket) recvSocket).close();
					}
				}
				else if (recvSocket instanceof MulticastSocket)
				{
					if ( ! ((MulticastSocket) recvSocket).isClosed())
					{
						((MulticastSocket) recvSocket).close();
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			// Cleared in finally so that even if a close throws, the next open starts with no
			// stale references.
			xmitSocket = null;
			recvSocket = null;
		}
	}

	private static boolean isMulticastAddress (String ipAddress)
	{
		if (ipAddress != null)
		{
			try
			{
				int pos = ipAddress.indexOf(".");
				if (pos == -1)
				{
					return false;
				}
				else
				{
					int firstOctet = Integer.parseInt(ipAddress.substring(0, pos));
					if (firstOctet >= 224 && firstOctet <= 239)
					{
						return true;	// This is a class D (multicast) address
					}
				}
			}
			catch (Exception ex)
			{
			}
		}

		return false;
	}

	public static void close()
	{
		closeSockets();
	}

	public static Object getRecvSocket()
	{
		return recvSocket;
	}

	/************************************************************************/
	/* 																		*/
	/*	METHOD NAME:	open()												*/
	/*																		*/
	/*	DESCRIPTION:	create a socket for UDP communication				*/
	/*																		*/
	/*	PARAMETERS:		none												*/
	/*																		*/
	/*	RETURN:			Object												*/
	/*																		*/
	/************************************************************************/
	public static Object open()
	{
		try
		{
			// Releasing the previous pair first keeps a reopen from holding the old sockets or the
			// old receive port.
			closeSockets();

			int port = app.getSettings().getListenPort();
			String ip = app.getSettings().getIpAddress();
			multicastMode = isMulticastAddress(ip);

			String role = app.getSettings().getNetworkRole();
			if (role != null && role.equals(NetworkRole.BROADCAST.name().trim()))
			{
				ServerDefinition server = ServerDefinitionStore.lookup("xmit_broadcast");
				ServerDefinition recvServer = ServerDefinitionStore.lookup("recv_broadcast");

				if (multicastMode)
				{
					if (server != null)
					{
						xmitSocket = new MulticastSocket();
						((MulticastSocket) xmitSocket).setBroadcast(true);
						((MulticastSocket) xmitSocket).setTimeToLive(timeToLive);
					}

					if (recvServer != null)
					{
						// The receive definition's priority serves as the port and its extra info
						// as the group address to join.
						recvSocket = new MulticastSocket(recvServer.getPriority());
						((MulticastSocket)recvSocket).setSoTimeout(100);
						((MulticastSocket)recvSocket).joinGroup(InetAddress.getByName(recvServer.getExtraInfo()));
					}
				}
				else
				{
					if (server != null)
					{
						xmitSocket = new DatagramSocket();
						((DatagramSocket) xmitSocket).setBroadcast(true);
					}

					if (recvServer != null)
					{
						if (ip != null && (ip.trim().equals("255.255.255.255") || ip.trim().equals("0.0.0.0")))
						{
							recvSocket = new DatagramSocket(recvServer.getPriority(), InetAddress.getByName("0.0.0.0"));
						}
						else
						{
							recvSocket = new DatagramSocket(recvServer.getPriority());
						}

						((DatagramSocket) recvSocket).setSoTimeout(100);
					}
				}

				if (recvServer != null)
				{
					LifeRingApplication.getInstance().getUserLog().log('N', "UDPComm", ("Reflection filtering on " + LongRunningService.getLocalAddress()));
				}

				// This is null when there is no "xmit_broadcast" definition, even if a receive
				// socket was opened.
				return xmitSocket;
			}
			else if (role != null && role.equals(NetworkRole.UDP_RECEIVE.name().trim()))
			{
				// Uses the receive port, not the listen port, and leaves xmitSocket null after the
				// earlier close.
				recvSocket = new DatagramSocket(app.getSettings().getReceivePort());
				((DatagramSocket)recvSocket).setSoTimeout(100);

				return recvSocket;
			}
			else
			{
				xmitSocket = new DatagramSocket();
				((DatagramSocket)xmitSocket).setBroadcast(true);

				recvSocket = new DatagramSocket(port);
				((DatagramSocket)recvSocket).setSoTimeout(100);

				if (app.getSettings().isLogLevelEnabled(LogLevel2.VERBOSE))
				{
					Logger2.debug(AppConstants.appTag, String.format("\n\n%s UDP starting. IP is [%s] - Listen port is %d",
							UdpComm.class.getSimpleName(), ip, port));
				}

				// No return here; control falls through to the final return of the transmit
				// socket.
				LifeRingApplication.getInstance().getUserLog().log('N', AppConstants.appTag,
					"Initializing UDP COM...  IP is " + ip + " - Listen port is " + port, UserLog.LEVEL_TWO);
			}
		}
		catch (Exception ex)
		{
			LifeRingApplication.getInstance().getUserLog().log('N', AppConstants.appTag, "Error creating UDP socket: " + ex.getMessage());
			ex.printStackTrace();
			// Only the transmit socket is released on failure, so a receive socket created before
			// the error stays open and reachable through getRecvSocket.
			if (xmitSocket instanceof DatagramSocket)
			{
				((DatagramSocket) xmitSocket).close();
			}
			xmitSocket = null;
		}

		return xmitSocket;
	}
}
