/*
 * Exposes one public, static, non-final string used as this sync package's version label.
 */
package net.galnevan.sync;

public class GalnevanSyncVersion
  {
  public static String GALNEVAN_SYNC_VERSION = "20201226_2246_3212387";
  }
