package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.StatementFactory;

/**
 * Creates the adapter's statements for the SQL engine. MongoDB has no statements of its own: the
 * engine's statements run through the session's bind, cursor and update methods.
 */
public class MongoStatementFactory implements StatementFactory {
}
