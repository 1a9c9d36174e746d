package com.ellefen.cloud.adapter.metadata;

/**
 * Base class entities that contain one or more sub-items 
 */
public abstract class MetadataContainer extends XmlElementReader {
	static String revision = "$Revision: #9 $"; //$NON-NLS-1$

	private NamedMetadata[] items;
	private Boolean enabled = false;
	
	public int getCount() {
		// Valid getItem indices run from 0 to getCount() - 1; any other index throws
		// ArrayIndexOutOfBoundsException.
		return items.length;
	}

	public NamedMetadata getItem(int index) {
		return items[index];
	}
		
}
