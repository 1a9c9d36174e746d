package com.ellefen.cloud.sql.lib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where generated files are written; a file whose writing failed is discarded.
 */
public interface StorageContainer
{
	OutputStream openOutputStream(String path) throws IOException;

	void discard(String path);
}
