package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireProtocolClient;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.error.ErrorCatalog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Holds the connection target and server attributes. hosts is a pool of non-primary candidates
 * that nextSecondaryAddress drains.
 */
public class ServerInfo
{
  private static String revision= "$Revision: #4 $";
  private String replicaSet;
  private boolean sharded;
  private boolean connectedToPrimary;
  private boolean connectedToSecondary;
  private int maxMessageSize;
  private int maxBsonObjectSize;
  private String serverVersion= null;

  private String primaryHost;

  private ArrayList<String> hosts;

  SecureRandom random;
  private long versionNumber= 0;
  private int maxWireVersion;
  /**
   * @param replicaSet the replicaSet to set
   */
  public void setReplicaSetName(String replicaSet)
  {
    this.replicaSet = replicaSet;
  }
  public String getReplicaSet()
  {
    return replicaSet;
  }
  /**
   * @param sharded the sharded to set
   */
  public void setMongos(boolean sharded)
  {
    this.sharded = sharded;
  }
  /**
   * @return the sharded
   */
  public boolean isSharded()
  {
    return sharded;
  }

  /**
   * @param connectedToPrimary the connectedToPrimary to set
   */
  public void setMaster(boolean connectedToPrimary)
  {
    this.connectedToPrimary = connectedToPrimary;
  }

  /**
   * @return the connectedToPrimary
   */
  public boolean isConnectedToPrimary()
  {
    return connectedToPrimary;
  }

  /**
   * @param connectedToSecondary the connectedToSecondary to set
   */
  public void setSecondary(boolean connectedToSecondary)
  {
    this.connectedToSecondary = connectedToSecondary;
  }

  /**
   * @return the connectedToSecondary
   */
  public boolean isConnectedToSecondary()
  {
    return connectedToSecondary;
  }

  /**
   * @param maxMessageSize the maxMessageSize to set
   */
  public void setMaxMessageSize(int maxMessageSize)
  {
    this.maxMessageSize = maxMessageSize;
  }

  /**
   * @param maxBsonObjectSize the maxBsonObjectSize to set
   */
  public void setMaxBsonObjectSize(int maxBsonObjectSize)
  {
    this.maxBsonObjectSize = maxBsonObjectSize;
  }

  /**
   * The largest BSON document the server accepts (maxBsonObjectSize); 0 until the server said.
   */
  public int getMaxDocumentSize()
  {
    return maxBsonObjectSize;
  }

  public void setMaxWireVersion(int maxWireVersion)
  {
    this.maxWireVersion = maxWireVersion;
  }

  public int getMaxWireVersion()
  {
    return maxWireVersion;
  }

  /**
   * Hosts matching the primary, ignoring case, are skipped, so setPrimaryHost must come first for
   * the filter to apply. Other duplicates are kept. A null host throws NullPointerException.
   */
  public void addHost(String host) 
  {
    if( host.equalsIgnoreCase( this.primaryHost))
      return;
    if( this.hosts == null)
      this.hosts= new ArrayList<String>();
    this.hosts.add( host);
  }
  
  /**
   * Removes the chosen host, so repeated calls never return the same entry twice. Returns null
   * once the pool is empty or was never filled.
   */
  public String nextSecondaryAddress()
  {
    if( this.hosts == null)
      return null;
    int numHosts= this.hosts.size();
    if( numHosts == 0)
      return null;
    int i= 0;
    try
    {
      if( this.random == null)
        this.random= SecureRandom.getInstance("SHA1PRNG");
      i= Math.abs(this.random.nextInt())%numHosts;
    }
    catch (Exception e)
    {
      // If SHA1PRNG is unavailable, the first remaining host is taken.
      i= 0;
    }
    return this.hosts.remove( i);
  }

  public void setPrimaryHost( String primaryHost)
  {
    this.primaryHost= primaryHost;
  }

  public String getPrimaryHost()
  {
    return this.primaryHost;
  }
  
  public String getServerVersion()
  {
    return serverVersion;
  }
  
  /**
   * The server version as major*10000 + minor*100 + patch, e.g. 20600 for 2.6.0.
   */
  public long getVersion()
  {
    return versionNumber;
  }

  public int getMajorVersion()
  {
    return (int) (versionNumber / 10000);
  }

  // Lets the session fill in the server attributes
  public void discover( WireProtocolClient connection) throws AdapterException
  {
    connection.loadServerInfo( this);
  }

  public void loadServerVersion( WireProtocolClient session) throws AdapterException
  {
    this.serverVersion= session.getVersionString();
    int[] nums= parseVersion(this.serverVersion);
    // For example, "3.6.5" becomes 30605. Minor and patch must stay below 100 for the numbers to
    // sort correctly.
    this.versionNumber= nums[0]*10000+nums[1]*100+nums[2];
  }
  
  /**
   * Reads up to three dot-separated integers; extra parts are ignored. Missing parts stay 0, so
   * "3.6" gives {3,6,0}. Parsing stops at the first non-numeric part and keeps the earlier values,
   * so "3.6.5-rc0" gives {3,6,0}. A null version is logged and yields {0,0,0}.
   */
  public static int[] parseVersion( String version)
  {
    int[] nums= new int[3];
    int cur= 0, pos= 0;
    String sub= null;
    try
    {
      for( int i= 0; i< nums.length; i++)
      {
        if( pos < version.length())
        {
          cur= version.indexOf('.', pos);
          if( cur == -1)
            cur= version.length();
          sub= version.substring( pos, cur);
          nums[i]= Integer.parseInt( sub);
          pos= cur+1;
        }
      }
    }
    catch (Exception e)
    {
      if( ErrorCatalog.logger.isLoggable(Level.CONFIG))
      {
        ErrorCatalog.logger.logp(Level.CONFIG, ErrorCatalog.logger.getName(), "MongoDBMetaData.parseDatabaseVersionNumber", "Unable to parse: " + version, e);
      }
    }
    return nums;
  }
}
