/*
 * Callback that gives initialzenconfigsetup the config file name, the default share directory and
 * a setter for settings.
 */
package net.galnevan.sync;

public interface Synconfigupdater
  {
  public String getsynccfgfilename();
  public String getdefaultsharedirectory();
  public void setconfigsetting (String name, String value);
  }
