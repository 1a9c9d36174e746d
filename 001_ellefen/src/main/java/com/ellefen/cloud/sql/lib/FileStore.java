/*
 * Gives the tools the local file system through one shared instance, with plain file paths:
 * configuration is read through openStream, and files are written through getOutputStream, which
 * creates or truncates them.
 */
package com.ellefen.cloud.sql.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The local file system, as the configuration source and store of the tools.
 */
public class FileStore implements ConfigSource
{
	private static final FileStore instance = new FileStore();

	public static FileStore getInstance()
	{
		return instance;
	}

	public boolean exists(String path)
	{
		return new File(path).exists();
	}

	public OutputStream getOutputStream(String path) throws IOException
	{
		return new FileOutputStream(path);
	}

	@Override
	public InputStream openStream(String path) throws IOException
	{
		// A missing file throws FileNotFoundException, as ConfigSource expects.
		return new FileInputStream(path);
	}
}
