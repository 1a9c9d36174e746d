/*
 * Holds a database's metadata container, exposed read-only through getCatalog, beside the
 * inherited name.
 */
package com.ellefen.cloud.adapter.metadata;

/**
 * Element for the database
 */
public class DatabaseInfo extends XmlElementReader {

	static String revision = "$Revision: #6 $";  //$NON-NLS-1$
	
	private MetadataContainer catalog;
	
	public MetadataContainer getCatalog() {
		return catalog;
	}
}
