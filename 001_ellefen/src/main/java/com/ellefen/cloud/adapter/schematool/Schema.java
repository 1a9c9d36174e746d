package com.ellefen.cloud.adapter.schematool;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.adapter.MetadataProvider;
import com.ellefen.cloud.adapter.metadata.XmlConfigWriter;
import com.ellefen.cloud.error.AdapterException;

public class Schema extends SchemaObject
{
	static  String revision = "$Revision: #3 $";

	SchemaProvider provider;
	ArrayList<Table> tables;
	private int normalizeDepth = -1;
	private boolean skipped;
	private int updateFlags;
	
	public Schema(String name, SchemaProvider p, boolean upperCase)
	{
		super(name, upperCase);
		provider = p;
	}

	/**
	 * Replaces any existing list. Without a provider the list is empty.
	 */
	public void loadTables()
    throws AdapterException
  {
		if(provider==null) {
			tables = new ArrayList<Table>();
		}
		else {
			tables = provider.getTables(this);
		}
  }

	public void addTable(Table t) {
		if(null == tables) 
			tables = new ArrayList<Table>();
		tables.add(t);
	}
	
	public ArrayList<Table> getTables() 
		throws AdapterException
	{
		if(null == tables) 
			loadTables();
		return tables;
	}

	public Table findTable(String name, boolean useNativeName)
		throws AdapterException
	{
		getTables();
		for(Table t : tables) {
			String tn = useNativeName ? t.getNativeName() : t.getMappedName();
			if(null != tn && tn.equals(name)) return t;
		}
		return null;
	}
	
	/**
	 * Matches native tables only, by native name.
	 */
	public Table findTable(String name)
		throws AdapterException
	{
		getTables();
		for(Table t : tables) {
			if((t.isNativeType()) && name.equals(t.getNativeName())) return t;
		}
		return null;
	}

	/**
	 * Every child element must be a Table. The reader ends on the MappedSchema end tag.
	 */
	public void       readXml(XMLStreamReader r, MetadataProvider mp)
  	throws XMLStreamException, AdapterException
  {
		if(null == tables) 
			tables = new ArrayList<Table>();
		super.visible           = readBooleanAttribute(r, null, "visible", true);		
		int event = r.next();		
		while(event != XMLStreamConstants.END_ELEMENT)
		{
			if(event == XMLStreamConstants.START_ELEMENT)
			{
				requireElement(r, "Table");
				
				String nm           = r.getAttributeValue(null, "mappedName");
				String nn           = r.getAttributeValue(null, "nativeName");

				Table t = mp.getTableSchema(nn, this, upperCase);
				t.setNativeType(! containsTableNamed(nn));
				
				// The XML mapped name, possibly null, replaces the one derived in the Table
				// constructor.
				t.setMappedName(nm);
				
				t.readXml(r, mp);
				tables.add(t);
			}
			event = r.next();
		}
	}

	private final boolean containsTableNamed(String name)
	{
		String s;
		for(Table t : tables)
		{
			if(null != (s = t.getNativeName()) && 0 == s.compareTo(name)) return true;
		}		
		return false;
	}
	
	public void writeXml(XmlConfigWriter w)
		throws XMLStreamException, AdapterException
	{
		w.startElement("MappedSchema");
		w.writeAttribute("name",   getNativeName()  );
		w.writeBooleanAttribute("visible",   visible);
		writeExtraXml(w);
		// getTables may call the provider when no tables are loaded yet.
		if(null != getTables())
		{
			for(Table t : tables)
			{
				t.writeXml(w);
			}
		}
		w.endIndentedElement();
	}

	public void writeExtraXml(XmlConfigWriter w) 
		throws XMLStreamException
	{
	}

	
	@Override
	public void copyFrom(SchemaObject o)
	{
		super.copyFrom(o);
	}

	/**
	 * Reads the schema's tables from the given session from now on. depth limits how deep
	 * normalize relationalizes nested arrays; a negative depth sets no limit.
	 */
	public void attach(SchemaProvider session, int depth)
	{
		provider = session;
		normalizeDepth = depth;
	}

	/**
	 * Marks a schema that is left as it is when schemas are normalized.
	 */
	public void setSkipped(boolean skipped)
	{
		this.skipped = skipped;
	}

	/**
	 * Records which parts of the schema were updated: 2 for a schema taken from existing native
	 * metadata.
	 */
	public void setUpdateFlags(int updateFlags)
	{
		this.updateFlags = updateFlags;
	}

	/**
	 * True when the schema's tables are already known, from native metadata or an earlier read.
	 */
	public boolean hasNativeMetadata()
	{
		return null != tables && !tables.isEmpty();
	}

	/**
	 * Relationalizes the schema: the fields of every table that hold embedded documents or arrays
	 * become child tables of the schema, as the normalized view of the schema tool shows them,
	 * and are hidden in the table.
	 */
	public void normalize(AdapterSupport session)
		throws AdapterException
	{
		int depth = (normalizeDepth < 0) ? Integer.MAX_VALUE : normalizeDepth;
		ArrayList<Table> childTables = new ArrayList<Table>();
		for (Table table : getTables())
		{
			for (Column column : table.getColumns())
			{
				if (column.getChildren().isEmpty())
					continue;
				ArrayList<Table> resolved = column.resolveTables(session, this, table, column.getChildren(), depth);
				if (null != resolved)
					childTables.addAll(resolved);
				column.setVisible(false);
				column.hideChildren();
			}
		}
		for (Table childTable : childTables)
			addTable(childTable);
	}

	/**
	 * Upper-cases the mapped names of the schema, its tables and their columns when the schema
	 * upper-cases identifiers.
	 */
	public void normalizeNames()
		throws AdapterException
	{
		if (!upperCase)
			return;
		setMappedName(getMappedName().toUpperCase());
		for (Table table : getTables())
		{
			table.setMappedName(table.getMappedName().toUpperCase());
			for (Column column : table.getFlatColumns())
				column.setMappedName(column.getMappedName().toUpperCase());
		}
	}
}
