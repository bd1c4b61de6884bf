/*
 * Data holder for one configured group, filled by getshareitemlist, including that group's
 * directory listing.
 */
package net.galnevan.sync;

import io.utils.direntry;

import java.util.ArrayList;

public class shareitem
  {
  public String sharedirectory;
  public String groupname;
  public String grouppw;
  public String groupmaxstorage;

  public ArrayList<direntry> direntrylist;
  }
