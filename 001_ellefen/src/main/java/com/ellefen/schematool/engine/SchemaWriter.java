/*
 * Writes a schema definition file: the error factory goes to the XmlConfigWriter base class, and
 * writeSchema hands schemas and options to a database config writer.
 */
package com.ellefen.schematool.engine;

import com.ellefen.cloud.adapter.ErrorFactory;
import com.ellefen.cloud.adapter.metadata.DatabaseConfigWriter;
import com.ellefen.cloud.adapter.metadata.XmlConfigWriter;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.error.AdapterException;

import java.io.OutputStream;
import java.util.List;

public class SchemaWriter extends XmlConfigWriter {
   
	// version info
   static String revision = "$Revision: #1 $";

   public SchemaWriter(ErrorFactory parentFactory) {
      super(parentFactory);
   }
   
   /**
    * Unlike a bare config write, this passes the schema list so tables and columns are written
    * out.
    */
   public void writeSchema(String driverBrand, String userName, String schemaName, String sessionOptions, 
   		String configOptions, OutputStream writeTo, List<Schema> schemas) throws AdapterException {
   	
   	// parent is the field inherited from the base class and is shared with the new writer.
   	DatabaseConfigWriter configWriter = new DatabaseConfigWriter(parent);
   	configWriter.writeConfig(driverBrand, userName, schemaName, sessionOptions, configOptions, schemas, writeTo);
   }
}
