package com.ellefen.cloud.adapter.metadata;

/**
 * Base class for metadata objects carrying a label
 * 
 * $Revision: #3 $
 */
public abstract class NamedMetadata extends XmlElementReader {

	static String revision = "$Revision: #3 $"; //$NON-NLS-1$
	
	private String label;

	/**
	 * The label is separate from the name inherited from XmlElementReader.
	 */
	public String getLabel() {
		return label;
	}

}
