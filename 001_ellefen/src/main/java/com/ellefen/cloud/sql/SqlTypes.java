package com.ellefen.cloud.sql;

import java.sql.JDBCType;

import com.ellefen.cloud.error.ErrorCatalog;
import com.ellefen.cloud.error.AdapterException;

/**
 * Maps SQL type names such as VARCHAR to their java.sql.Types codes and back.
 */
public class SqlTypes
{
	public static int getTypeCode(String typeName) throws AdapterException
	{
		try
		{
			return JDBCType.valueOf(typeName.trim().toUpperCase()).getVendorTypeNumber();
		}
		catch (IllegalArgumentException e)
		{
			throw ErrorCatalog.createException(503, new Object[]{ typeName });
		}
	}

	public static String getTypeName(int typeCode)
	{
		return JDBCType.valueOf(typeCode).getName();
	}
}
