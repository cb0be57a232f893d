package com.lornevex.android.apps.lifering.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CollectLogTask extends AsyncTask<File, String, File> {

	protected Context appContext;
	private static final String TAG = AppConstants.appTag;

	public CollectLogTask(Context context) {
		this.appContext = context;
	}
	/**
	 * Returns the version name of the app, or "?" if it cannot be read
	 *
	 * @param context
	 */
	public static String getAppVersion(Context context) {
		String appVersion = "?";

		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {}

		return appVersion;
	}

	/**
	 * Line break to write to file
	 */
	static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Returns all the logs as a StringBuilder
	 */
	@SuppressWarnings({
			"unchecked", "rawtypes" })
	public static StringBuilder getLogcat() throws IOException {
		StringBuilder logBuffer = new StringBuilder();

		// Assemble command line arguments
		List<String> commandLine = new ArrayList();
		commandLine.add("logcat");
		commandLine.add("-d");
		commandLine.add("*:v");

		List<String> log = runCommand(commandLine.toArray(new String[commandLine.size()]));

		// Add lines into a StringBuilder
		for(String logLine : log) {
			logBuffer.append(logLine);
			logBuffer.append(LINE_SEPARATOR);
		}

		return logBuffer;
	}

	/**
	 * Runs a command from the command line and returns its standard output
	 * followed by its error output
	 * @param commandLine
	 * @throws IOException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static ArrayList<String> runCommand(String[] commandLine) throws IOException {

		ArrayList<String> lines = new ArrayList();

		List<String> commandLineList = null;

		Process process = null;

		commandLineList = new ArrayList();
		for(String logArg : commandLine) {
			commandLineList.add(logArg);
		}

		process = Runtime.getRuntime().exec(commandLineList.toArray(new String[]{}));

		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			br.close();
		}

		// Also get error output from process
		br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			br.close();
			process.destroy();
		}

		return lines;
	}

	/**
	 * Parses a line of getprop output into a name/value pair
	 * @param logStr
	 */
	private static String[] parseLogLine(String logStr) {

		String[] oldLogLine = new String[2];

		int startIx = 0;
		int endIx = 0;

		startIx = logStr.indexOf("[");
		if(startIx >= 0) {
			endIx = logStr.indexOf("]:", startIx + 1);
			oldLogLine[0] = logStr.substring(startIx + 1, endIx);
			int nextOpenIx = logStr.indexOf("[", endIx + 2);
			if(nextOpenIx > endIx + 2) {
				int nextCloseIx = logStr.indexOf("]", nextOpenIx + 1);
				oldLogLine[1] = logStr.substring(nextOpenIx + 1, nextCloseIx);
			}
		}

		return oldLogLine;
	}

	/**
	 * Pattern used to parse the kernel version
	 */
	private static final String formatString = "\\w+\\s+\\w+\\s+([^\\s]+)\\s+\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+\\([^)]+\\)\\s+([^\\s]+)\\s+(?:PREEMPT\\s+)?(.+)";

	/**
	 * Utility to gather the kernel version information from the OS
	 */
	public static String getKernelVersion() {
		try {
			String kernelVersion = "Unavailable";

			BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
			try {
				kernelVersion = reader.readLine();
			} finally {
				reader.close();
			}

			/* Should look like...
			 * Linux version [release] ([built by whom]) ([build toolchain version]) #1 [smp_tag] date time timezone year
			 */
			Pattern kernelPattern = Pattern.compile(formatString);

			Matcher m = kernelPattern.matcher(kernelVersion);

			if(!m.matches()) {
				Log.e(TAG, "Regex did not match on /proc/version: " + kernelVersion);
				return "Unavailable";
			} else if (m.groupCount() < 4) {
				Log.e(TAG, "Regex match on /proc/version only returned " + m.groupCount() + " groups");
				return "Unavailable";
			} else {
				return (new StringBuilder(m.group(1)).append("\n").append(m.group(2)).append(" ").append(m.group(3)).append("\n")
						.append(m.group(4))).toString();
			}
		} catch (IOException e) {
			Log.e(TAG, "IO Exception when getting kernel version for Device Info screen",
					e);

			return "Unavailable";
		}
	}


	/**
	 * Uses the 'ps' command to return all running processes
	 */
	@SuppressWarnings({
			"unchecked", "rawtypes" })
	public static ArrayList<String> getProcessList() {
		ArrayList<String> filteredProcesses = new ArrayList();

		try {
			List<String> processes = runCommand(new String[]{
					"ps" });

			for(String process : processes) {
				filteredProcesses.add(process);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return filteredProcesses;
	}

	/**
	 * Returns the properties of the android runtime as reported by getprop
	 */
	@SuppressWarnings({
			"unchecked", "rawtypes" })
	public static HashMap<String, String> getSystemProperties() {
		String[] parsedLogLine = null;

		HashMap<String, String> propertyList = new HashMap();

		try {
			List<String> rawPropertyList = runCommand(new String[]{
					"getprop" });
			for(String logLine : rawPropertyList) {
				parsedLogLine = parseLogLine(logLine);
				if(parsedLogLine[0] != null && parsedLogLine[1] != null && parsedLogLine[0].length() > 0 && parsedLogLine[1].length() > 0) {
					propertyList.put(parsedLogLine[0], parsedLogLine[1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return propertyList;
	}

	@Override
	protected File doInBackground(File... params) {
		File result = null;

		try {
			File dir = params[0];
			if(!dir.exists()) {
				if(!dir.mkdirs()) {
					throw new Exception(String.format("%s directory cannot be created.", dir.toString()));
				}
			}

			// Create all local file references
			File logFile = new File(dir, "log");
			File appVersionFile = new File(dir, "app.version");
			File kernelVersionFile = new File(dir, "kernel.version");
			File sysPropsFile = new File(dir, "system.properties");
			File psFile = new File(dir, "ps.output");

			// Collect the logcat
			publishProgress(appContext.getString(R.string.progress_gather_logs));
			StringBuilder log = getLogcat();
			StreamUtils2.copyAndClose(new ByteArrayInputStream(log.toString().getBytes()), new FileOutputStream(logFile));

			// App Version file
			publishProgress(appContext.getString(R.string.progress_app_version));
			StreamUtils2.copyAndClose(new ByteArrayInputStream(getAppVersion(appContext).getBytes()), new FileOutputStream(appVersionFile));

			// Kernel Version file
			publishProgress(appContext.getString(R.string.progress_kernel_version));
			StreamUtils2.copyAndClose(new ByteArrayInputStream(getKernelVersion().getBytes()), new FileOutputStream(kernelVersionFile));

			// system.properties file
			publishProgress(appContext.getString(R.string.progress_sys_props));
			StringBuilder systemProperties = new StringBuilder();
			HashMap<String, String> sysProps = getSystemProperties();
			for(String key : sysProps.keySet()) {
				systemProperties.append(key).append("=").append(sysProps.get(key)).append(LINE_SEPARATOR);
			}
			StreamUtils2.copyAndClose(
					new ByteArrayInputStream(systemProperties.toString().getBytes()), new FileOutputStream(sysPropsFile));

			// Running Processes List
			publishProgress(appContext.getString(R.string.progress_running_procs));
			List<String> processList = getProcessList();
			StringBuilder processListBuilder = new StringBuilder();
			for(String process : processList) {
				processListBuilder.append(process).append(LINE_SEPARATOR);
			}
			StreamUtils2.copyAndClose(new ByteArrayInputStream(processListBuilder.toString().getBytes()),
					new FileOutputStream(psFile));

			// Prepare ZIP file of all contents
			String resultFileName = String.format("%s.zip", new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss").format(new Date()));
			result = new File(dir, resultFileName);
			ZipOutputStream zipOutput = new ZipOutputStream(new FileOutputStream(result));
			try {
				// Package files into ZIP file
				for(File f : new File[]{
						logFile, appVersionFile, kernelVersionFile, sysPropsFile, psFile }) {

					InputStream input = new FileInputStream(f);
					zipOutput.putNextEntry(new ZipEntry(f.getName()));
					try {
						StreamUtils2.copy(input, zipOutput);
					} finally {
						input.close();
						zipOutput.closeEntry();

						// Delete files after use
						f.delete();
					}
				}
			} finally {
				zipOutput.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "CollectLogTask.doInBackground failed", e);
			result = null;

			// Pass on the error to implementors code
			onError(e);
		}

		return result;
	}

	protected void onError(Throwable t) {}
}
