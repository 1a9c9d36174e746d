package com.ellefen.cloud.sql.lib;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where configuration files are read from; a missing file is a FileNotFoundException.
 */
public interface ConfigSource
{
	InputStream openStream(String path) throws IOException;
}
