package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.AdapterResultSet;

/**
 * The read statistics of a session: firstCount is the number of documents the last closed cursor
 * returned in its last batch, secondCount the rows read since the counters were reset.
 */
public class Counters {

  private static String revision = "$Revision: #1 $";

  public int firstCount;

  public int secondCount;

  /**
   * Zeroes both counters together.
   */
  public void reset() {
    firstCount = 0;
    secondCount = 0;
  }

  /**
   * The counters as a result set of one row; all zero while collection is off.
   */
  public AdapterResultSet toResultSet(boolean enabled) {
    AdapterResultSet result = new AdapterResultSet(new String[] { "ROWS_RETURNED", "ROWS_READ" });
    result.addRow(new Object[] { enabled ? firstCount : 0, enabled ? secondCount : 0 });
    result.complete();
    return result;
  }
}
