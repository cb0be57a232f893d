package com.cyvavia.media.android;

import android.content.Context;

import com.cyvavia.media.android.platform.AndroidPlatformRunner;
import com.cyvavia.media.core.api.ApplicationPath;
import com.cyvavia.media.core.database.Database;
import com.cyvavia.media.core.model.main.server.ServerModel;
import com.cyvavia.media.core.network.server.socket.SocketServer;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.sql.Driver;
import java.sql.SQLException;

/**
 * Singleton with the same startup()/shutdown() rules as the client library.
 */
public class AgisMediaServerLibrary
{
	protected static AgisMediaServerLibrary instance = null;

	public static AgisMediaServerLibrary getInstance()
	{
		return instance;
	}

	/**
	 * Throws IllegalStateException if an instance already exists.
	 */
	public static void startup(Context applicationContext, Driver driver, ApplicationPath applicationPath) throws SQLException
	{
		verifyIsNotInitialized();



		instance = new AgisMediaServerLibrary();
		instance.initializeInstance(applicationContext, driver, applicationPath);
		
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



	protected void initializeInstance(Context applicationContext, Driver driver, ApplicationPath applicationPath) throws SQLException
	{
		// The driver is registered first. If registration throws SQLException, the instance is
		// already set but holds no context or model.
		Database.registerDriver(driver);

		this.applicationContext = applicationContext;

		this.model = new ServerModel(platformRunner);

	}

	/**
	 * Only clears the singleton. Nothing in this class assigns networkServer, so there is no
	 * server to stop here.
	 */
	public void shutdown()
	{
		verifyIsInitialized();

		instance = null;
	}
}
