package com.cyvavia.media.util.logging;

import java.util.logging.Logger;

/**
 * Holds the logger of one package, so that a level set on that package name is kept.
 */
public class PackageLogger {

	protected final Logger logger;

	protected PackageLogger(Logger logger) {
		this.logger = logger;
	}

	public static PackageLogger newPackageLogger(Package p) {
		return new PackageLogger(Logger.getLogger(p.getName()));
	}

	public Logger getLogger() {
		return logger;
	}
}
