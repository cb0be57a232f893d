package com.cyvavia.media.util.jvm;

import java.lang.management.ManagementFactory;

public class Jvm {

	private Jvm() {
	}

	/**
	 * True when this JVM was started with a debugger agent (JDWP).
	 */
	public static boolean isDebugging() {
		try {
			for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
				if (argument.startsWith("-agentlib:jdwp") || argument.startsWith("-Xrunjdwp")) {
					return true;
				}
			}
		} catch (Throwable e) {
			// No management support (e.g. on a device): not debugging as far as we can tell.
		}
		return false;
	}
}
