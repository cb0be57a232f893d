/*
 * Distinguishes the two roles an application can take, server or client.
 */
package com.cyvavia.media.core.api;

public enum ApplicationType
{
  SERVER,  CLIENT;
}
