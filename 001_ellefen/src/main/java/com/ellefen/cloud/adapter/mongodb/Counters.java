package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.AdapterResultSet;

/**
 * The read statistics of a session: rowsReturned is the number of documents the last closed
 * cursor returned in its last batch, rowsRead the rows read since the counters were reset.
 */
public class Counters {

  private static String revision = "$Revision: #1 $";

  public int rowsReturned;

  public int rowsRead;

  /**
   * Zeroes both counters together.
   */
  public void reset() {
    rowsReturned = 0;
    rowsRead = 0;
  }

  /**
   * The counters as a result set of one row; all zero while collection is off.
   */
  public AdapterResultSet toResultSet(boolean enabled) {
    AdapterResultSet result = new AdapterResultSet(new String[] { "ROWS_RETURNED", "ROWS_READ" });
    result.addRow(new Object[] { enabled ? rowsReturned : 0, enabled ? rowsRead : 0 });
    result.complete();
    return result;
  }
}
