/*
 * Defines a contract for sending one transfer to a network address, reporting completion through a
 * callback.
 */
package com.lornevex.android.apps.filetransfer.service;

import app.transfer.Transfer;

import java.net.InetSocketAddress;

public interface FileTransfer
{
	public boolean transfer( Transfer transfer, InetSocketAddress address, TransferCallback callback );
	
	public interface TransferCallback
	{
		public void onFinished( Transfer transfer );
	}
}
