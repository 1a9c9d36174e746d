/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. These are its connection settings, which the adapter adjusts in configure().
 */
package com.ellefen.cloud.sql.persist;

import java.util.HashMap;
import java.util.Map;

/** Named settings; a name never set has the value null. */
public class ConnectionSettings
{
	private final Map<String, Object> values = new HashMap<String, Object>();

	public Object get(String name)
	{
		return values.get(name);
	}

	public void setBoolean(String name, boolean value)
	{
		values.put(name, Boolean.valueOf(value));
	}

	public void setInt(String name, int value)
	{
		values.put(name, Integer.valueOf(value));
	}
}
