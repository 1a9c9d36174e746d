/*
 * Reads one Schema element of the configuration: its name and type attributes, the text of
 * ConfigOptions and SessionOptions, and, when a provider is given, the mapped schemas of a
 * SchemaView. Each mapped schema is fetched from the provider by name and then reads its own
 * definition from the stream. Unknown children are skipped whole, so every branch leaves the
 * reader on that child's end tag and the outer loop stops only at the Schema end tag.
 */
package com.ellefen.cloud.adapter.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ellefen.cloud.adapter.MetadataProvider;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.error.AdapterException;

/**
 * schema description in the configuration file
 * 
 * $Revision: #6 $
 */
public class SchemaMetadata extends XmlElementReader {
	static String revision = "$Revision: #6 $"; //$NON-NLS-1$

	private String type;
	private String sessionOptions = "";
	private String configOptions = "";
	private DatabaseInfo catalog;
	private ArrayList<Schema> views;
	private boolean local;
	private boolean remote;

	SchemaMetadata(){}

	/** 
	 * Reads the schema element from the config file
	 */
	final void readSchema(String baseName, XMLStreamReader reader, MetadataProvider provider)
	throws XMLStreamException, AdapterException
	{
		name = reader.getAttributeValue(null, "name");
		type = reader.getAttributeValue(null, "type");
		// Any type other than local, such as an adapter type name, marks the schema remote, so
		// exactly one of the two flags is set.
		if( type.equals("local") ){
			local = true;
		} else {
			remote = true;
		}
		int event = reader.next();
		while (event != XMLStreamConstants.END_ELEMENT) {
			if (event == XMLStreamConstants.START_ELEMENT) {
				String localName = reader.getLocalName();
				if (localName.compareTo("ConfigOptions") == 0) {
					configOptions = readText(reader);
				} else if (localName.compareTo("SessionOptions") == 0) {
					sessionOptions = readText(reader);
				} else if( null != provider && localName.compareTo("SchemaView") == 0 ) {
					views = readViews(reader, provider);
				} else {
					//skip over any elements we don't understand
					boolean finished = false;
					// The reader sits on the unknown element's start tag, so depth starts at 1;
					// nested starts raise it and the loop stops on the matching end tag, e.g.
					// <A><B/></A> goes 1, 2, 1, 0.
					int depth = 1;
					while (!finished) {
						event = reader.next();
						if (event == XMLStreamConstants.START_ELEMENT) {
							depth++;
						} else if (event == XMLStreamConstants.END_ELEMENT) {
							depth--;
							if (0 == depth) {
								finished = true;
							}
						}
					}
				}
			}
			event = reader.next();
		}
	}

	/**
	 * Reads inline view definitions in the config file
	 */
	final ArrayList<Schema> readViews(XMLStreamReader reader, MetadataProvider provider ) throws XMLStreamException, AdapterException {
		ArrayList<Schema> views = new ArrayList<Schema>();

		boolean uppercaseIdentifiers = true;
		// Splits options such as "UppercaseIdentifiers=false;x=1" into name and value pairs; only
		// the name uppercaseidentifiers, in any case, with value false turns upper-casing off.
		// ConfigOptions counts only if it appears earlier in the Schema element; otherwise the
		// empty default leaves upper-casing on.
		String[] opts = configOptions.split(";");
		for( int x = 0; x < opts.length; ++x ){
			String[] pair = opts[ x ].split("=", 2);
			if( pair[0].equalsIgnoreCase("uppercaseidentifiers")) {
				if( 2 == pair.length && pair[1].equalsIgnoreCase("false")){
					uppercaseIdentifiers = false;
				}
			}
		}

		int event = reader.next();
		while( event != XMLStreamConstants.END_ELEMENT){
			if (event == XMLStreamConstants.START_ELEMENT) {
				// Every child of SchemaView must be a MappedSchema, or requireElement throws.
				requireElement(reader, "MappedSchema");
				String schemaName = reader.getAttributeValue( null, "name" );

				// get the schema from the provider and read its definition
				Schema schema = provider.getCatalogSchema( schemaName, uppercaseIdentifiers );
				// The schema reads its own content and must leave the reader on the MappedSchema
				// end tag, so this loop ends only at the SchemaView end tag.
				schema.readXml( reader, provider );
				views.add( schema );
			}
			event = reader.next();
		}
		return views;
	}

	public ArrayList<Schema> getViews() {
		return views;
	}

	/**
	 * True when the definition maps schemas, whose stored columns are then used instead of
	 * sampling the server again.
	 */
	public boolean getUseExistingSchemas() {
		// views is set whenever a SchemaView was read with a provider, even one listing no
		// schemas.
		return null != views;
	}

	public DatabaseInfo getCatalog() {
		return catalog;
	}

}
