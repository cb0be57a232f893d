/*
 * Keeps one process-wide server instance that registers a JDBC driver, opens or creates the server
 * model file in the application's model folder, and serves it through a socket server bound to
 * host and port. startup() refuses a second instance and clears the new one again if
 * initialization throws. initializeInstance closes the model when the server cannot be built or
 * opened, and logs a failure to close rather than hiding the original error. shutdown() closes the
 * server and then the model, logs close errors instead of throwing them, and clears the singleton.
 */
package com.cyvavia.media.android;

import android.content.Context;

import com.cyvavia.media.android.platform.AndroidPlatformRunner;
import com.cyvavia.media.core.AgisMediaCoreLibrary;
import com.cyvavia.media.core.api.ApplicationPath;
import com.cyvavia.media.core.database.Database;
import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.model.main.server.ServerModel;
import com.cyvavia.media.core.network.server.socket.SocketServer;
import com.cyvavia.media.server.network.handler.ServerNetworkClientHandler;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.io.File;
import java.io.IOException;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgisMediaServerLibrary
{
	protected static AgisMediaServerLibrary instance = null;

	public static AgisMediaServerLibrary getInstance()
	{
		return instance;
	}

	public static void startup(Context applicationContext, Driver driver, ApplicationPath applicationPath) throws SQLException, IOException
	{
		// The default port is a string constant; Integer.parseInt throws NumberFormatException if
		// it is not numeric.
		startup(applicationContext, driver, applicationPath, AgisMediaCoreLibrary.DEFAULT_SERVER_ADDRESS, Integer.parseInt(AgisMediaCoreLibrary.DEFAULT_SERVER_PORT));
	}

	/**
	 * Opens the server model in the application's model folder and listens on host:port (port 0
	 * takes any free port).
	 */
	public static void startup(Context applicationContext, Driver driver, ApplicationPath applicationPath, String host, int port) throws SQLException, IOException
	{
		verifyIsNotInitialized();



		// Published before initialization, so getInstance() is already non-null while
		// initializeInstance runs.
		instance = new AgisMediaServerLibrary();
		try {
			instance.initializeInstance(applicationContext, driver, applicationPath, host, port);
		} catch (Throwable t) {
			// Unlike the client library, the core library is not touched here; only the singleton
			// is reset before the rethrow.
			instance = null;
			throw t;
		}
		
	}

	private void verifyIsInitialized()
	{
		if(instance == null) {
			throw new IllegalStateException(AgisMediaServerLibrary.class.getSimpleName() + ".startup() has not been called");
		}
	}

	private static void verifyIsNotInitialized()
	{
		if(instance != null) {
			throw new IllegalStateException(AgisMediaServerLibrary.class.getSimpleName() + ".startup() has already been called");
		}
	}



	protected Context applicationContext = null;

	public Context getApplicationContext()
	{
		return applicationContext;
	}



	protected ServerModel model = null;

	public ServerModel getModel()
	{
		return model;
	}



	protected SocketServer networkServer = null;

	public SocketServer getNetworkServer()
	{
		return networkServer;
	}



	protected PlatformRunner platformRunner = new AndroidPlatformRunner();

	public PlatformRunner getPlatformRunner()
	{
		return platformRunner;
	}



	protected void initializeInstance(Context applicationContext, Driver driver, ApplicationPath applicationPath, String host, int port) throws SQLException, IOException
	{
		// The driver is registered first. If registration throws SQLException, startup() clears
		// the instance again.
		Database.registerDriver(driver);

		this.applicationContext = applicationContext;

		this.model = new ServerModel(platformRunner);

		// The model file is ServerModel.FILE_NAME plus FILE_EXTENSION inside the folder
		// createModelFolder() returns.
		File modelFile = new File(applicationPath.createModelFolder(), ServerModel.FILE_NAME + ServerModel.FILE_EXTENSION);
		try {
			if (modelFile.exists()) {
				model.open(modelFile);
				// nobody is online while the server is down
				model.logoutUsers();
			} else {
				model.create(modelFile);
			}
		} catch (AgisMediaException e) {
			// Wrapped so callers only see the IOException or SQLException this method declares.
			throw new IOException(e);
		}

		try {
			// Both building and opening the server are guarded, so a failure in either closes the
			// model before the original throwable is rethrown.
			this.networkServer = new SocketServer(new ServerNetworkClientHandler(model), platformRunner);
			networkServer.open(host, port);
		} catch (Throwable t) {
			try {
				model.close();
			} catch (Exception e2) {
				Logger.getLogger(AgisMediaServerLibrary.class.getName()).log(Level.SEVERE, null, e2);
			}
			throw t;
		}
	}

	/**
	 * Stops the server, closes its model and clears the singleton.
	 */
	public void shutdown()
	{
		verifyIsInitialized();

		// The finally closes the model even if closing the server throws; if both throw, the
		// model's exception replaces the server's and is the one logged.
		try {
			try {
				networkServer.close();
			} finally {
				model.close();
			}
		} catch (IOException | SQLException e) {
			Logger.getLogger(AgisMediaServerLibrary.class.getName()).log(Level.SEVERE, null, e);
		}

		// Cleared even after a logged close error, so startup() can run again.
		instance = null;
	}
}
