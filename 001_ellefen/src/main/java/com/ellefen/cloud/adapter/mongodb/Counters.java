package com.ellefen.cloud.adapter.mongodb;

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
}
