package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.ConnectionProperties;
import com.ellefen.cloud.adapter.DatabaseOptions;
import com.ellefen.cloud.error.AdapterException;

import java.util.HashMap;

/**
 * Builds its connection keyword suffix once, at construction, from the base settings plus the
 * column-discovery sample size.
 */
public class DatabaseConnection extends DatabaseOptions
{
  private static String revision= "$Revision: #2 $";
  private int sampleSize;
  private String connectionString;

  protected DatabaseConnection( String name, com.ellefen.cloud.adapter.ErrorFactory errors) throws AdapterException
  {
    super(name, errors);
    loadSettings();

    // loadSettings has already run, so the suffix holds the resolved size, e.g. the base settings
    // followed by "columndiscoverysamplesize=1000;". Later changes to sampleSize are not
    // reflected.
    StringBuilder connectionBuilder = new StringBuilder();
    super.writeSettings(connectionBuilder);
    connectionBuilder.append("columndiscoverysamplesize");
    connectionBuilder.append("=");
    connectionBuilder.append(sampleSize);
    connectionBuilder.append(";");
    this.connectionString = connectionBuilder.toString();
  }

  @Override
  protected void loadSettings() throws AdapterException
  {
    super.loadSettings();
    // A missing or negative value becomes 1000; zero is kept as given.
    sampleSize = getIntProperty("columndiscoverysamplesize", -1);
    if (sampleSize < 0)
      sampleSize = 1000;  // default to 1000 docs
  }

  @Override
  public String createKeywordSuffix()
  {
    return this.connectionString;
  }

  public int getSampleSize()
  {
    return sampleSize;
  }

  public static HashMap<String, String> getDefaultProperties()
  {
    return ConnectionProperties.knownKeys;
  }

  static {
    // Registers the key when the class loads, before any connection reads it.
    registerKey("columndiscoverysamplesize");
  }
}
