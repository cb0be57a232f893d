/*
 * Enumerates platform kinds; UNDEFINED is declared first, so its ordinal is 0.
 */
package com.cyvavia.media.core.api;

public enum PlatformType
{
  UNDEFINED, 
  ANDROID, 
  IOS, 
  JAVA, 
  WIN32, 
  NODEJS;
}
