package com.ellefen.cloud.adapter.mongodb;

/**
 * The operation reading a session's cursor. MongoSession resets it when a new command starts.
 */
public class Operation {

  public void reset() {
  }
}
