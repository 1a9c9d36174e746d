/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Its JDBC layer's map from a Java type code (JavaTypeResolver) to a java.sql.Types code.
 */
package com.ellefen.jdbc.base;

import java.sql.Types;

public class JdbcTypeMapper
{
	public static int toJdbcType(int javaType)
	{
		switch (javaType)
		{
		case JavaTypeResolver.NULL:
			return Types.NULL;
		case JavaTypeResolver.STRING:
			return Types.VARCHAR;
		case JavaTypeResolver.INTEGER:
			return Types.INTEGER;
		case JavaTypeResolver.LONG:
			return Types.BIGINT;
		case JavaTypeResolver.DOUBLE:
			return Types.DOUBLE;
		case JavaTypeResolver.DECIMAL:
			return Types.DECIMAL;
		case JavaTypeResolver.BOOLEAN:
			return Types.BOOLEAN;
		case JavaTypeResolver.DATE:
			return Types.TIMESTAMP;
		case JavaTypeResolver.BYTES:
			return Types.VARBINARY;
		case JavaTypeResolver.OBJECT:
			return Types.JAVA_OBJECT;
		default:
			throw new IllegalArgumentException("Unknown Java type code " + javaType);
		}
	}
}
