/*
 * Adds to XmlFactories a FieldName for server information, which other code in this package may
 * assign directly, and a private parent link; both getters return the fields as stored.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.metadata.XmlFactories;

public class MetaDataObject extends XmlFactories
{
  private static String revision= "$Revision: #6 $";

  com.ellefen.cloud.adapter.mongodb.wireprotocol.FieldName serverInfo;;
  private MetaDataObject parent;
  /**
   * @return the serverInfo
   */
  public com.ellefen.cloud.adapter.mongodb.wireprotocol.FieldName getServerInfo()
  {
    return serverInfo;
  }

  /**
   * @return the parent
   */
  public MetaDataObject getParent()
  {
    return parent;
  }

}
