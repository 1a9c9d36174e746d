/*
 * Serializes schemas as a Native XML document: one Object element per table and one Field element
 * per column, with nested fields written after their parent. Table flags become canQuery,
 * canInsert, canUpdate and canDelete attributes. Primary-key fields are numbered in the order they
 * are met. XML stream errors are converted into AdapterException.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.metadata.MetadataContainer;
import com.ellefen.cloud.adapter.metadata.XmlConfigWriter;
import com.ellefen.cloud.adapter.mongodb.schemainfo.DocumentTable;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.sql.SqlTypes;

import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;

public class SchemaXmlWriter extends XmlConfigWriter
{  private static String revision= "$Revision: #3 $";
  final MetadataContainer writer2;
  
  SchemaXmlWriter( MetadataContainer writer2, ErrorFactory errors)
  { super(errors);
    this.writer2= writer2;
  }

  final void writeSchema( ArrayList<Schema> schemas, OutputStream os) throws AdapterException
  {
    try
    { startDocument( os);
      startElement( "Native");
      writeNamespace(null, "http://datadirect.com/cloud/native");
      writeNamespace("mongodb", "http://datadirect.com/cloud/native/mongodb");
      writeIntAttribute("version", 1);
      for( Schema schema: schemas)
      { ArrayList<Table> tables= schema.getTables();
        // Schemas with a null table list contribute no Object elements.
        if( tables != null)
          for( Table table: tables)
            writeObject( table);
      }
      endIndentedElement();
      endDocument();
    }
    catch( XMLStreamException e)
    { throw com.ellefen.cloud.adapter.ErrorFactory.fromXmlException(e);
    }
  }
  private final void writeObject( Table table) throws XMLStreamException, AdapterException
    { startElement("Object");
      writeAttribute("name", table.getSchemaName()+"."+table.getNativeName());
      writeAttribute("mappedName", table.getSchemaMappedName()+"."+table.getMappedName());
      writeQualifiedAttribute("mongodb", "http://datadirect.com/cloud/native/mongodb", "database", table.getSchemaName());
      // Each false flag turns off operations: available off disables queries, sortable off
      // disables insert and update, and searchable off disables delete; a true flag writes
      // nothing.
      if(table.available == false)
        writeBooleanAttribute("canQuery", false);
      if(table.sortable == false)
      {
        writeBooleanAttribute("canInsert", false);
        writeBooleanAttribute("canUpdate", false);
      }
      if(table.searchable == false)
      {
        writeBooleanAttribute("canDelete", false);
      }
      // The ordinal is shared by this table's top-level fields; writeField returns it advanced
      // past any key it wrote.
      int primaryKeyOrdinal = 0;
      ArrayList<com.ellefen.cloud.adapter.schematool.Column> columns = table.getColumns();
      if (columns != null)
      {
        for( com.ellefen.cloud.adapter.schematool.Column column: columns)
          primaryKeyOrdinal = writeField(table, column, primaryKeyOrdinal);
      }
      endIndentedElement();
    }

  // Writes one Field element, then the fields nested below it
  private final int writeField(Table table, com.ellefen.cloud.adapter.schematool.Column c, int primaryKeyOrdinal) throws XMLStreamException
  { com.ellefen.cloud.adapter.mongodb.schemainfo.DocumentTable column = (com.ellefen.cloud.adapter.mongodb.schemainfo.DocumentTable)c;
    // Only the low byte of the native type code names the BSON type; a name BsonType does not know
    // falls back to STRING_VARCHAR, so nativeType is written as STRING.
    BsonType bsonType = BsonType.fromBsonName(com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonTypeConverter.getTypeName( (byte) ( c.getNativeType()&0xFF)));
    int sqlType = c.getSqlTypeCode();
    boolean hasChildren = column.hasChildren();
    // A field named _id is a key even when not flagged; for example, with _id first and one
    // flagged field later, they get ordinals 0 and 1.
    boolean primaryKey= (column.getNativeName().equals("_id") || column.isPrimaryKey());
                  
    Integer nativePrecision = c.getPrecision();
    String sqlTypeName = SqlTypes.getTypeName(sqlType);
    // Written as an empty element, so child fields appear as following siblings linked by
    // parentField rather than inside it.
    writeEmptyElement("Field");
    boolean startedIndent = false;
    writeAttribute("name", column.getNativeName());
    writeAttribute("mappedName", column.getMappedName());
    if (primaryKey )
    {
      writeAttribute("primaryKey", "true");
      writeIntAttribute("primaryKeyOrdinal", primaryKeyOrdinal++);
    }
    writeAttribute("nativeType", bsonType.getNativeName());
    writeAttribute("sqlType", sqlTypeName);
    DocumentTable parent = column.getParent();
    if( parent != null)
    {
      writeAttribute("parentField", parent.getNativeName());
    }
    if(nativePrecision != null)
    { writeAttribute( "length", nativePrecision.toString());
    }
    if(column.isNested() == true)
    { writeBooleanAttribute( "isArrayMember", true);
    }
    
    if(startedIndent == true)
      endIndentedElement();
    if( hasChildren)
    { int nested= 0;
      // Children number their keys from 0 on their own, and the count they reach does not advance
      // the parent's ordinal.
      for( com.ellefen.cloud.adapter.schematool.Column cc: column.getChildren())
      { nested= writeField(table, cc, nested);
      }
    }
    return primaryKeyOrdinal;
  }

}
