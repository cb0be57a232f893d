/*
 * Keeps one process-wide client instance that starts the core library, loads logging settings from
 * the application folder, builds a client model and a socket network client, and tears them down
 * again. startup() refuses to run while an instance exists, publishes a new instance and runs
 * initializeInstance on it. If that throws, it shuts the core library down when it is running,
 * clears the instance and rethrows, so startup() can be tried again. The listener overload first
 * looks up a SQLite JDBC driver and attaches the listener only after the client is built.
 * shutdown() is valid only after startup(); it stops the network client before the core library
 * and clears the singleton.
 */
package com.cyvavia.media.android;

import android.content.Context;

import com.cyvavia.media.android.aar.AarVersion;
import com.cyvavia.media.android.logging.AndroidLogProperties;
import com.cyvavia.media.android.platform.AndroidPlatformRunner;
import com.cyvavia.media.client.network.handler.StandardNetworkClientHandler;
import com.cyvavia.media.core.AgisMediaCoreLibrary;
import com.cyvavia.media.core.api.ApplicationPath;
import com.cyvavia.media.core.model.main.client.ClientModel;
import com.cyvavia.media.core.network.client.MessageQueue;
import com.cyvavia.media.core.network.client.NetworkClientListener;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.network.client.socket.SocketClientBuilder;
import com.cyvavia.media.core.network.messagequeue.StandardMessageQueueHandler;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.io.File;
import java.io.IOException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

public class AgisMediaClientLibrary
{
	private static final Logger logger = Logger.getLogger(AgisMediaClientLibrary.class.getName());



	/**
	 * Set by startup() and cleared by shutdown() or by a failed startup(), so getInstance()
	 * returns null outside that window.
	 */
	protected static AgisMediaClientLibrary instance = null;

	public static AgisMediaClientLibrary getInstance()
	{
		return instance;
	}

	/**
	 * Throws IllegalStateException when an instance already exists; the version is logged only
	 * once initialization has succeeded.
	 */
	public static void startup(Context applicationContext, Driver driver, ApplicationPath applicationPath) throws IOException
	{
		verifyIsNotInitialized();



		// Published before initialization, so getInstance() is already non-null while
		// initializeInstance runs.
		instance = new AgisMediaClientLibrary();
		try {
			instance.initializeInstance(applicationContext, driver, applicationPath);
		} catch(Throwable t) {
			// The core library may already be started, so it is shut down for the next startup().
			if(AgisMediaCoreLibrary.getInstance() != null) {
				AgisMediaCoreLibrary.shutdown();
			}
			instance = null;
			// Precise rethrow: only IOException or unchecked throwables can reach here, which is
			// why the method declares just IOException.
			throw t;
		}

		String currentVersion = AarVersion.CURRENT.toString();
		logger.info("Starting " + AgisMediaClientLibrary.class.getSimpleName() + " ARR Version: " + currentVersion);
	}

	/**
	 * The start the app uses: the SQLite JDBC driver is looked up (SQLException when there is
	 * none), the library is started with it, and the listener is added to the network client.
	 */
	public static void startup(Context applicationContext, NetworkClientListener listener, ApplicationPath applicationPath) throws IOException, SQLException
	{
		Driver driver = DriverManager.getDriver("jdbc:sqlite:");
		startup(applicationContext, driver, applicationPath);
		// Reached only when startup() returned normally, so instance and its networkClient are
		// set.
		instance.networkClient.addListener(listener);
	}

	private void startupCoreLibrary()
	{
		AgisMediaCoreLibrary.startup();
	}

	private void verifyIsInitialized()
	{
		if(instance == null) {
			throw new IllegalStateException(AgisMediaClientLibrary.class.getSimpleName() + ".startup() has not been called");
		}
	}

	private static void verifyIsNotInitialized()
	{
		if(instance != null) {
			throw new IllegalStateException(AgisMediaClientLibrary.class.getSimpleName() + ".startup() has already been called");
		}
	}



	protected Context applicationContext = null;

	public Context getApplicationContext()
	{
		return applicationContext;
	}



	protected ApplicationPath applicationPath = null;

	public ApplicationPath getApplicationPath()
	{
		return applicationPath;
	}



	protected ClientModel model = null;

	public ClientModel getModel()
	{
		return model;
	}



	protected SocketClient networkClient = null;

	public SocketClient getNetworkClient()
	{
		return networkClient;
	}



	/**
	 * One runner per instance, handed to both the model and the network client so they share it.
	 */
	protected PlatformRunner platformRunner = new AndroidPlatformRunner();

	public PlatformRunner getPlatformRunner()
	{
		return platformRunner;
	}



	/**
	 * Order matters: applicationPath must be set before initializeLogProperties uses it, and the
	 * core library starts before the model and client are built.
	 */
	protected void initializeInstance(Context applicationContext, Driver driver, ApplicationPath applicationPath) throws IOException
	{
		this.applicationContext = applicationContext;
		this.applicationPath = applicationPath;


		startupCoreLibrary();

		// A failure from here on lands in startup()'s catch, which shuts down the core library
		// started just above.
		initializeLogProperties();

		this.model = new ClientModel(platformRunner);

		StandardNetworkClientHandler clientNetworkHandler = new StandardNetworkClientHandler(applicationPath, model);
		StandardMessageQueueHandler messageQueueHandler = new StandardMessageQueueHandler();
		MessageQueue messageQueue = new MessageQueue(messageQueueHandler);
		// This built client is the one the listener overload of startup() adds its listener to,
		// and the one shutdown() stops.
		networkClient = new SocketClientBuilder(clientNetworkHandler, platformRunner, messageQueue).build();
	}

	/**
	 * Defaults pointing at the log folder are written only when logging.properties is missing, so
	 * an edited file survives restarts; in both cases the file is then loaded.
	 */
	protected void initializeLogProperties() throws IOException
	{
		AndroidLogProperties logProperties = new AndroidLogProperties();
		File applicationFolder = applicationPath.createApplicationFolder();
		File logFolder = applicationPath.createLogFolder();
		File logPropertiesFile = new File(applicationFolder, "logging.properties");
		if(logPropertiesFile.exists() == false) {
			logProperties.store(logPropertiesFile, logProperties.buildDefault(logFolder));
		}
		logProperties.load(logPropertiesFile);

	}

	/**
	 * Throws IllegalStateException without an instance; clearing instance at the end lets
	 * startup() be called again.
	 */
	public void shutdown()
	{
		verifyIsInitialized();

		networkClient.shutdown();
		networkClient = null;
		model = null;

		AgisMediaCoreLibrary.shutdown();

		instance = null;
	}
}
