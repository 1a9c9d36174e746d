/*
 * An abstract element reader adding nothing to the inherited name and helpers.
 */
package com.ellefen.cloud.adapter.metadata;

public abstract class XmlFactories extends XmlElementReader {
    static String revision = "$Revision: #6 $";  //$NON-NLS-1$
}
