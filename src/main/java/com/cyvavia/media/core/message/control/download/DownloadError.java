/*
 * Declares an empty class with no fields, methods or explicit supertype.
 */
package com.cyvavia.media.core.message.control.download;

public class DownloadError {}
