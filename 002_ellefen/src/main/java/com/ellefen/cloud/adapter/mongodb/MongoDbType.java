package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.sql.types.BinaryType;
import com.ellefen.cloud.sql.types.BooleanType;
import com.ellefen.cloud.sql.types.CharacterType;
import com.ellefen.cloud.sql.types.DataType;
import com.ellefen.cloud.sql.types.DateTimeType;
import com.ellefen.cloud.sql.types.NumericType;
import com.ellefen.cloud.sql.types.StringTypeOptions;

import java.sql.Types;

/**
 * The types supported by the MongoDB native schema.
 */
public enum MongoDbType {
    /**
     * String values as a CHAR column.
     */
    STRING_CHAR(1, 1, 255, "STRING", 2),

    /**
     * String values as a VARCHAR column.
     */
    STRING_VARCHAR(2, 1, 4000, "STRING", 2),
    
    /**
     * BSON ObjectID values as a VARCHAR column.
     */
    OBJECT_ID(3, 2, 24, "OBJECTID", 2),
    
    /**
     * String values as a LONGVARCHAR column.
     */
    STRING_LONGVARCHAR(4, 1, 16777204, "STRING", 2),
    
    /**
     * Embedded documents as a LONGVARCHAR column.
     */
    OBJECT(5, 2, 16777204, "OBJECT", 3),
    
    /**
     * Arrays as a LONGVARCHAR column.
     */
    ARRAY(6, 3, 16777204, "ARRAY", 3),
    
    /**
     * Columns to store integer values.
     */
    INTEGER(7, 1, 10, "INTEGER", 3),
    
    /**
     * Columns to store bigint values.
     */
    BIGINT(8, 1, 19, "BIGINT", 3),
    
    /**
     * Columns to store double values.
     */
    DOUBLE(9, 1, 15, "DOUBLE", 3),

    /**
     * Columns to store binary data values.
     */
    BINARY_DATA(10, 1, 8000, "BINDATA", 2),
    
    /**
     * Columns to store boolean values.
     */
    BOOLEAN(11, 1, 1, "BOOLEAN", 3),
    
    /**
     * Columns to store datetime values.
     */
    DATE(12, 1, 23, "DATE", 3),

    /**
     * Columns to store Decimal128 values.
     */
    DECIMAL128(13, 1, 68, "DECIMAL128", 3);

    /**
     * typeId must equal the constant's declaration position plus one, because MongoDbMetaData maps
     * ids to constants with values()[id - 1]. Reordering or inserting constants changes every id.
     * sizeSource picks how getColumnSize reports size: 1 uses the native size, 2 the actual size,
     * and 3 the fixed precision.
     */
    final int typeId;
    final Integer baseKind;
    final Integer precision;
    final String typeName;
    final int sizeSource;
    /**
     * Every type reports columnNullable; no constructor case changes it.
     */
    Integer nullable = java.sql.ResultSetMetaData.columnNullable;
    Integer scale;
    Integer minScale;
    Boolean autoIncrement;
    Integer sqlType;
    Boolean caseSensitive = Boolean.FALSE;
    Boolean unsigned;
    Integer radix;
    DataType typeInfo;
    ValueMapper converter;
    StringTypeOptions typeSettings;
    int length;
    int numericPrecision;
    int fractionalDigits;

    /**
     * Derives the SQL type, converter and metadata values from typeId alone, so constants that
     * share a typeName (the three STRING ones) differ only through their ids.
     */
    MongoDbType(int typeId, int baseKind, int precision, String typeName, int sizeSource) {
        this.typeId = typeId;
        this.baseKind = baseKind;
        this.precision = precision;
        this.typeName = typeName;
        this.sizeSource = sizeSource;
        
        // The type details depend on the type id.
        switch (typeId) {
        // Only the CHAR form uses the fixed-length string options; every other string kind uses
        // the variable-length ones.
        case 1:
            typeSettings = MongoDbMetaData.quotedStringType;
            typeInfo = new CharacterType(typeSettings, Types.CHAR, precision, typeId);
            converter = StringHandler.INSTANCE;
            length = precision;
            caseSensitive = Boolean.TRUE;
            break;
        case 2:
        case 3:
            typeSettings = MongoDbMetaData.plainStringType;
            typeInfo = new CharacterType(typeSettings, Types.VARCHAR, precision, typeId);
            converter = StringHandler.INSTANCE;
            length = precision;
            caseSensitive = Boolean.TRUE;
            break;
        case 4:
        case 5:
        case 6:
            typeSettings = MongoDbMetaData.plainStringType;
            typeInfo = new CharacterType(typeSettings, Types.LONGVARCHAR, precision, typeId);
            converter = StringHandler.INSTANCE;
            length = precision;
            caseSensitive = Boolean.TRUE;
            break;
        case 7:
            typeInfo = new NumericType(Types.INTEGER, 10L, 0, typeId);
            converter = IntegerHandler.INSTANCE;
            numericPrecision = precision;
            unsigned = Boolean.FALSE;
            minScale = 0;
            scale = 0;
            radix = 10;
            break;
        case 8:
            // The same SQL type code 25 on BIGINT is what getDecimalDigits lists, and what the
            // finder methods compare against. Changing it here means changing it there too.
            typeInfo = new NumericType(25, 19L, 0, typeId);
            converter = LongHandler.INSTANCE;
            numericPrecision = precision;
            unsigned = Boolean.FALSE;
            minScale = 0;
            scale = 0;
            radix = 10;
            break;
        case 9:
            typeInfo = new NumericType(Types.DOUBLE, 15L, 0, typeId);
            converter = DoubleHandler.INSTANCE;
            numericPrecision = precision;
            unsigned = Boolean.FALSE;
            minScale = 0;
            scale = 0;
            radix = 10;
            break;
        case 10:
            typeInfo = new BinaryType(61, precision, typeId);
            converter = BinaryHandler.INSTANCE;
            length = precision;
            break;
        case 11:
            typeInfo = new BooleanType(typeId);
            converter = BooleanHandler.INSTANCE;
            numericPrecision = precision;
            break;
        case 12:
            // scale is set before the DateTimeType is built because it is passed into it; 3
            // fractional digits matches the precision of 23.
            scale = 3;
            typeInfo = new DateTimeType(Types.TIMESTAMP, Types.TIMESTAMP, scale, typeId);
            converter = DateHandler.INSTANCE;
            numericPrecision = precision;
            fractionalDigits = 3;
            minScale = 3;
            break;
        case 13:
            minScale = 0;
            // Scale 34 with precision 68 gives room for 34 digits on either side of the point.
            // setExact(false) below marks the type as not exact.
            fractionalDigits = scale = 34;
            typeInfo = new NumericType(Types.DECIMAL, precision, scale, typeId);
            converter = Decimal128Handler.INSTANCE;
            numericPrecision = precision;
            unsigned = Boolean.FALSE;
            radix = 10;
            autoIncrement = Boolean.FALSE;
            ((NumericType) typeInfo).setExact(false);
            break;
        // Every constant's typeId needs a case above; otherwise typeInfo stays null and the next
        // line throws NullPointerException during enum initialization.
        default:
            break;
        }

        this.sqlType = typeInfo.sqlType;
    }

    /**
     * Find a {@code MongoDbType} by its name and SQL type.
     * 
     * @param name
     *        The type name searched for.
     * @param sqlType
     *        The SQL type of the type searched for. If no type has both the given name and SQL type, the first type
     *        with this SQL type is returned.
     * @return The {@code MongoDbType} that matches both the {@code name} parameter and the {@code sqlType} parameter,
     *         just the {@code sqlType} parameter, or the {@link #STRING_VARCHAR} type as a last resort.
     * @see java.sql.Types
     */
    public static MongoDbType findByNameAndSqlType(String name, int sqlType) {
        // Keeps the first constant, in declaration order, whose SQL type matches but whose name
        // does not. A null or unknown name therefore still yields a type of the right SQL kind.
        // For example, ("OBJECTID", VARCHAR) gives OBJECT_ID, but ("X", VARCHAR) gives
        // STRING_VARCHAR.
        MongoDbType type = null;
        
        for (MongoDbType t : values()) {
            if (t.typeInfo.sqlType == sqlType) {
                if (t.typeName.equals(name))
                    return t;
                else if (null == type)
                    type = t;
            }
        }
        
        if (null != type)
            return type;
        else
            return MongoDbType.STRING_VARCHAR;
    }

    /**
     * Find a {@code MongoDbType} by its SQL type.
     * 
     * @param sqlType
     *        The SQL type of the datatype to be found.
     * @return a {@code MongoDbType} found by its SQL type, or {@link #STRING_VARCHAR} if no such type can be found.
     */
    public static MongoDbType findBySqlType(int sqlType) {
        // Several constants share an SQL type (VARCHAR twice, LONGVARCHAR three times), so
        // declaration order decides which one wins. STRING_VARCHAR is found before OBJECT_ID.
        for (MongoDbType t : values()) {
            if (t.typeInfo.sqlType == sqlType) {
                return t;
            }
        }

        return MongoDbType.STRING_VARCHAR;
    }

    /**
     * Get the name of the type as it is displayed in the native schema and shown to the user in metadata results.
     * 
     * @return a {@code String} with the name of the type.
     */
    public String getTypeName() {
        return typeName;
    }
}
