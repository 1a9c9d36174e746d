/*
 * Gives a network connection its MongoDB settings and the error factory it uses to raise adapter
 * errors.
 */
package com.ellefen.cloud.adapter.mongodb.network;

import com.ellefen.cloud.adapter.mongodb.ErrorFactory;
import com.ellefen.cloud.adapter.mongodb.MongoDbProperties;

public
interface ConnectionContext 
{
    public MongoDbProperties getSettings();
    public ErrorFactory  getOwner();
}
