package com.ellefen.cloud.adapter.schematool;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ellefen.cloud.adapter.MetadataProvider;
import com.ellefen.cloud.adapter.metadata.XmlConfigWriter;
import com.ellefen.cloud.error.AdapterException;

public class Schema extends SchemaObject
{
	static  String revision = "$Revision: #3 $";

	SchemaProvider provider;
	ArrayList<Table> tables;
	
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
}
