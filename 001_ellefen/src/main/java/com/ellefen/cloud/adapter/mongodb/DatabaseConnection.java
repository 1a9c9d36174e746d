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
  private int arrayColumnLimit;
  private double latencyThreshold;
  private boolean useSsl;
  private int maxPoolSize;
  private int minPoolSize;
  private String replicaSetName;
  private String normalizeMode;
  private String databaseFilter;
  private String nativeDatabase;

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
    // How many new columns the elements of one array may add while sampling; 0 means no limit.
    arrayColumnLimit = getIntProperty("arraycolumnlimit", 0);
    latencyThreshold = Double.parseDouble(getPropertyOrDefault("latencythreshold", "0"));
    useSsl = getBooleanProperty("usessl", Boolean.FALSE).booleanValue();
    maxPoolSize = getIntProperty("maxpoolsize", 0);
    minPoolSize = getIntProperty("minpoolsize", 0);
    replicaSetName = getPropertyOrDefault("replicasetname", "");
    // "normalizeAll" relationalizes every schema; other values only normalize names.
    normalizeMode = getPropertyOrDefault("normalizemode", "");
    // Comma-separated databases whose schemas are shown; empty or "*" shows all of them.
    databaseFilter = getPropertyOrDefault("databasefilter", "");
    // Comma-separated "database.collection" patterns of what is read; empty reads everything.
    nativeDatabase = getPropertyOrDefault("nativedatabase", "");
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

  /**
   * The most new columns the elements of one array add while sampling; 0 means no limit.
   */
  public int getArrayColumnLimit()
  {
    return arrayColumnLimit;
  }

  public double getLatencyThreshold()
  {
    return latencyThreshold;
  }

  public boolean isUseSsl()
  {
    return useSsl;
  }

  public int getMaxPoolSize()
  {
    return maxPoolSize;
  }

  public int getMinPoolSize()
  {
    return minPoolSize;
  }

  public String getReplicaSetName()
  {
    return replicaSetName;
  }

  public String getNormalizeMode()
  {
    return normalizeMode;
  }

  /**
   * The databases whose schemas are shown, as a comma-separated list.
   */
  public String getDatabaseFilter()
  {
    return databaseFilter;
  }

  public String getNativeDatabase()
  {
    return nativeDatabase;
  }

  public static HashMap<String, String> getDefaultProperties()
  {
    return ConnectionProperties.knownKeys;
  }

  static {
    // Registers the key when the class loads, before any connection reads it.
    registerKey("columndiscoverysamplesize");
    registerKey("arraycolumnlimit");
    registerKey("latencythreshold");
    registerKey("usessl");
    registerKey("maxpoolsize");
    registerKey("minpoolsize");
    registerKey("replicasetname");
    registerKey("normalizemode");
    registerKey("databasefilter");
    registerKey("nativedatabase");
  }
}
