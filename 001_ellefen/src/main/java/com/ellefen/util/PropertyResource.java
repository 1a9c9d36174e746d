/*
 * Loads a properties file looked up relative to a given class, failing with message 1002 whether
 * the resource is absent or unreadable.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A properties file found as a resource beside a class.
 */
public class PropertyResource
{
	private final Class<?> owner;
	private final String name;

	public PropertyResource(Class<?> owner, String name)
	{
		this.owner = owner;
		this.name = name;
	}

	public Properties getProperties() throws UtilException
	{
		Properties properties = new Properties();
		try (InputStream in = owner.getResourceAsStream(name))
		{
			// getResourceAsStream gives null for a missing resource, so this is checked before
			// loading.
			if (null == in)
				throw new UtilException(1002, name);
			properties.load(in);
		}
		catch (IOException e)
		{
			throw new UtilException(1002, name);
		}
		return properties;
	}
}
