/*
 * An element reader adding no members beyond the inherited name.
 */
package com.ellefen.cloud.adapter.metadata;

public class OptionsMetadata extends XmlElementReader {

	static String revision = "$Revision: #1 $";  //$NON-NLS-1$


}
