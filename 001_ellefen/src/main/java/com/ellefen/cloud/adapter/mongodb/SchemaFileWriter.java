/*
 * Writes a list of schemas as a native XML file through SchemaXmlWriter, either to a plain file
 * path or to a file in a StorageContainer. The stream is closed before writeSchema returns. If
 * writing fails, the finally block closes it and, in a container, discards the partial file before
 * the exception propagates.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.metadata.MetadataContainer;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.sql.lib.StorageContainer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class SchemaFileWriter extends MetadataContainer
{
  private static String revision= "$Revision: #9 $";
  MongoDbAdapter adapter;
  private DatabaseConnection connection;
  private String name2= null;

  public SchemaFileWriter( MongoDbAdapter adapter, DatabaseConnection connection)
  {
    this.adapter= adapter;
    this.connection = connection;
  }

  public void setName( String name)
  {
    this.name2= name;
  }

  public boolean writeSchema( MongoDbSession session, final String schemaFileName, StorageContainer container, ArrayList<Schema> schemas) throws IOException, AdapterException
  { OutputStream os= null;
    boolean created= false;
    try
    { SchemaXmlWriter schemaWriter= new SchemaXmlWriter(this, session.getErrors());
      if(null == container)
        os= new FileOutputStream(schemaFileName);
      else
        os= container.openOutputStream(schemaFileName);
      schemaWriter.writeSchema( schemas, os);
      created= true;
      os.close();
      // Cleared after a successful close, so the finally block neither closes the stream again nor
      // discards the finished file.
      os= null;
      return created;
    }
    finally
    { if(os != null)
      { os.close();
        if(null != container)
          container.discard( schemaFileName);
      }
    }
  }
}
