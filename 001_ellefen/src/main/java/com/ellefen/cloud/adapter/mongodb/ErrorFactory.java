package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.error.AdapterException;
import com.ellefen.util.DecodeException;
import com.ellefen.util.UtilException;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorFactory extends com.ellefen.cloud.adapter.ErrorFactory
{
  private static String revision= "$Revision: #6 $";
  private final static HashMap<Integer, String> errorStates= new HashMap<Integer, String>();
  static
  {
    errorStates.put(-2147204303, "22001");
    errorStates.put(-2147204305, "22003");
  };

  public ErrorFactory(Logger logger)
  {
    super(logger);
  }

  /**
   * The substring test is case-sensitive, so "Unauthorized" does not match. A null message throws
   * NullPointerException.
   */
  public static boolean isAuthorizationError(String errMessage) {
    return errMessage.contains("unauthorized") ||
        errMessage.contains("not authorized") ||
        errMessage.contains("need to login");
  }

  /**
   * The full exception is logged only at CONFIG level. The result always carries SQL state HY000
   * and code 11008.
   */
  public AdapterException createUtilError(UtilException source)
  {
    if(logger.isLoggable(Level.CONFIG))
    {
      logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.utilException", "Util Exception", source);
    }

    return new AdapterException(source.getMessage(), "HY000", 11008);
  }

  /**
   * The caller supplies the code; the SQL state is always HY000.
   */
  public AdapterException createBsonError(String errorMessage, int code)
  {
    String sqlState = "HY000";
    if(logger.isLoggable(Level.CONFIG))
    {
      logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.bsonError", errorMessage);
    }

    return new AdapterException(errorMessage, sqlState, code);
  }
  /**
   * Always SQL state HY000 with code 11000, whatever the server reported.
   */
  public AdapterException createCommandError(String errorMessage)
  {
    String sqlState = "HY000";
    int code = 11000;
    if(logger.isLoggable(Level.CONFIG))
    {
      logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.commandNotOk", errorMessage);
    }

    return new AdapterException(errorMessage, sqlState, code);
  }

  /**
   * Wraps an exception from a library, such as a missing security algorithm. SQL state HY000,
   * code 11008, like the utility errors.
   */
  public AdapterException wrap(Exception source)
  {
    if(logger.isLoggable(Level.CONFIG))
    {
      logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.wrap", "Exception", source);
    }
    return new AdapterException(source, source.getMessage(), 11008);
  }

  /**
   * A reply holding text that is not valid in its encoding. SQL state HY000, code 11008.
   */
  public AdapterException invalidData(DecodeException source)
  {
    return wrap(source);
  }

  /**
   * A request on a session whose connection is closed or was never opened. SQL state 08003.
   */
  public AdapterException notConnected()
  {
    return new AdapterException("The session is not connected to a server.", "08003", 0);
  }

  /**
   * An INSERT or UPDATE naming a column that is excluded or lies inside an embedded document.
   */
  public AdapterException unsupportedColumns(String operation)
  {
    return createCommandError(operation + " is not supported on excluded or nested columns.");
  }

  /**
   * A DELETE on a table whose rows are array elements.
   */
  public AdapterException unsupportedNestedDelete()
  {
    return createCommandError("DELETE is not supported on a table whose rows are array elements.");
  }

  /**
   * The write errors a write command reported, one per line. SQL state HY000, code 11000.
   */
  public AdapterException writeError(String errorMessage)
  {
    return createCommandError(errorMessage);
  }

  /**
   * The list of schemas or tables could not be read. SQL state HY000, code 11000.
   */
  public AdapterException schemaError(String errorMessage)
  {
    return createCommandError(errorMessage);
  }

  /**
   * A command answered with more than one document. SQL state HY000, code 11000.
   */
  public AdapterException createTooManyRepliesError()
  {
    return createCommandError("The command returned more than one document.");
  }

  /**
   * The returned message always names the value 'secondary', and the logged text differs from it.
   * SQL state 08000, code 0.
   */
  public AdapterException createReadPreferenceError()
  {
    String errorMessage = "No server node is available to satisfy the requested 'readPreference' connect option value of 'secondary'";
    if(logger.isLoggable(Level.CONFIG))
    {
      logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.readPreferenceException", "Bad value for readPreference");
    }

    return new AdapterException(errorMessage, "08000", 0);
  }
  /**
   * Same SQL state and code as the readPreference error, so callers cannot tell the two apart by
   * code.
   */
  public AdapterException createConnectionError(String err)
  {
    if(logger.isLoggable(Level.CONFIG))
    {
      logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.connectionError", err);
    }

    return new AdapterException(err, "08000", 0);
  }
}
