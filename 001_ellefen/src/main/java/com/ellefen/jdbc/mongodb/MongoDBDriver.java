package com.ellefen.jdbc.mongodb;

/**
 * Marks the driver's package: mongodb.properties, with the build id, lies beside this class.
 */
public class MongoDBDriver
{
}
