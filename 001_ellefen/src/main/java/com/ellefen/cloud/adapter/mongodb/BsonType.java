/*
 * Maps each BSON value kind the adapter reports to a native name, a JDBC type with its precision,
 * and the matching BsonTypeCode. It also resolves a native name back to a constant. Three string
 * constants share the name STRING and differ only in JDBC type and precision; fromBsonName settles
 * that tie, and SchemaXmlWriter uses it to pick the nativeType it writes for each field.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonTypeCode;

import java.sql.Types;

/**
 * BSON types.
 */
public enum BsonType
{
  STRING_CHAR( "STRING", 1, 1,Types.CHAR, 255, 1, null, null, 2, BsonTypeCode.STRING),
  STRING_VARCHAR( "STRING", 2, 1,Types.VARCHAR, 8000, 1, null, null, 2, BsonTypeCode.STRING),
  STRING_LONGVARCHAR( "STRING", 3, 1,Types.LONGVARCHAR, 16777204, 1, null, null, 2, BsonTypeCode.STRING),
  OBJECT_ID("OBJECTID", 4, 2, Types.VARCHAR, 24, 1, null, null, 2, BsonTypeCode.OBJECT_ID),
  OBJECT( "OBJECT", 5, 2,Types.LONGVARCHAR, 16777204, 1, null, null, 3, BsonTypeCode.OBJECT),
  ARRAY( "ARRAY", 6, 3,Types.LONGVARCHAR, 16777204, 1, null, null, 3, BsonTypeCode.ARRAY),
  INTEGER("INTEGER", 7, 1, Types.INTEGER, 10, 1, null, null, 3, BsonTypeCode.INTEGER),
  BIGINT("BIGINT", 8, 1, Types.BIGINT, 19, 1, null, null, 3, BsonTypeCode.BIGINT),
  DOUBLE("DOUBLE", 9, 1, Types.DOUBLE, 15, 1, null, null, 3, BsonTypeCode.DOUBLE),
  BINARY_DATA("BINDATA", 10, 1, Types.VARBINARY, 8000, 1, null, null, 1, BsonTypeCode.BINARY_DATA),
  BOOLEAN("BOOLEAN", 11, 1, Types.BOOLEAN, 1, 1, null, null, 3, BsonTypeCode.BOOLEAN),
  DATE("DATE", 12, 1, Types.TIMESTAMP, 23, 1, null, 3, 3, BsonTypeCode.DATE)
  ;
  private String nativeName;

  private int typeId;

  private Integer category;

  private int sqlType;

  private Integer precision;

  private Integer nullable;

  private Boolean searchable;
  
  private Integer decimalDigits;
  private int queryType;
  private BsonTypeCode bsonTypeCode;

  /**
   * Stores every argument unchanged, boxing category, precision and nullable; searchable is null
   * for every constant, and decimalDigits is set only for DATE, to 3.
   */
  private BsonType( String nativeName, int typeId, int category,int sqlType, int precision, int nullable, Boolean searchable, Integer decimalDigits, int queryType, BsonTypeCode bsonTypeCode)
  { this.nativeName= nativeName;
    this.typeId= typeId;
    this.category= category;
    this.sqlType= sqlType;
    this.precision= precision;
    this.nullable= nullable;
    this.searchable= searchable;
    this.decimalDigits= decimalDigits;
    this.queryType= queryType;
    this.bsonTypeCode = bsonTypeCode;

  }

  public static BsonType fromBsonName( String nativeName)
  {
    // Checked before the loop because STRING_CHAR, STRING_VARCHAR and STRING_LONGVARCHAR all carry
    // STRING, and the loop would return the first one declared, STRING_CHAR.
    if( nativeName.equals("STRING"))
      return BsonType.STRING_VARCHAR;
    for( BsonType iColumnType: BsonType.values())
    { if( iColumnType.nativeName.equals( nativeName))
        return iColumnType;
    }
    // Any name that no constant carries resolves to STRING_VARCHAR; a null name throws
    // NullPointerException at the first equals.
    return BsonType.STRING_VARCHAR;
  }

  /**
   * @return the nativeName
   */
  public String getNativeName()
  {
    return nativeName;
  }
  /**
   * @return the precision
   */
  public Integer getPrecision()
  {
    return precision;
  }
  
  @Override
  public String toString()
  {
    return nativeName;
  }

  /**
   * @return the sqlType
   */
  public int getSqlType()
  {
    return sqlType;
  }

  /**
   * The kind of BSON value a column of this type holds.
   */
  public BsonTypeCode getBsonTypeCode()
  {
    return bsonTypeCode;
  }

}
