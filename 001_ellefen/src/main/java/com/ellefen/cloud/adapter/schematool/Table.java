/*
 * Represents one table of a schema, whose columns come from the provider on first access and form
 * a tree. getFlatColumns caches a depth-first list of that tree, which writeXml emits as sibling
 * Column elements and addColumn keeps current; setColumns clears the caches. readXml rebuilds the
 * columns through a MetadataProvider. getRowCount derives the row count from bucket counts and
 * caches it: for native tables from the _id column, for other tables from the native table with
 * the same native name.
 */
package com.ellefen.cloud.adapter.schematool;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ellefen.cloud.adapter.MetadataProvider;
import com.ellefen.cloud.adapter.metadata.XmlConfigWriter;
import com.ellefen.cloud.error.AdapterException;

public class Table extends SchemaObject
{
	static  String revision = "$Revision: #4 $";

	private SchemaProvider provider;

	public  Schema schema;
	
	ArrayList<Column> columns;
	ArrayList<Column> flatColumns;
	
	/**
	 * Null means not yet computed; a result of -1 is never stored here.
	 */
	protected Integer cachedRowCount = null;
	/**
	 * True unless readXml reads a type other than NATIVE or setNativeType changes it; writeXml
	 * writes it back as NATIVE or USER_DEFINED.
	 */
	boolean nativeType;
	private java.util.Map<String, String> attributes;

	public Table(String name, Schema schema, SchemaProvider p, boolean upperCase)
	{
	  super(name, upperCase);
		provider     = p;
		this.schema = schema;
		nativeType = true;
	}

	public String getSchemaName() {
		return schema.getNativeName();
	}
	
	public String getSchemaMappedName() {
		return schema.getMappedName();
	}
	
	public void setNativeType(boolean nativeType) {
		this.nativeType = nativeType;
	}
	
	public boolean isNativeType() {
		return nativeType;
	}
	
	@Override
	public void copyFrom(SchemaObject o)
	{
		super.copyFrom(o);
		
	}

	/**
	 * Replaces the columns, e.g. with those of a stored definition of the same table.
	 */
	public void setColumns(ArrayList<Column> columns)
	{
		this.columns = columns;
		flatColumns = null;
		cachedRowCount = null;
	}

	/**
	 * Attributes kept with the table definition, by name; null when it has none.
	 */
	public java.util.Map<String, String> getAttributes()
	{
		return attributes;
	}

	public void setAttributes(java.util.Map<String, String> attributes)
	{
		this.attributes = attributes;
	}

	public ArrayList<Column> getColumns() 
      throws AdapterException
  {
		if(null == columns)
		{
			if(provider==null) 
				columns = new ArrayList<Column>();
			else 
				columns = provider.getColumns(this);
		}		
    return columns; 
  }
	
	/**
	 * Lists every column in preorder, each parent before its children: for column A with children
	 * B and C, where C has child D, followed by column E, the list is A, B, C, D, E.
	 */
	public ArrayList<Column> getFlatColumns() 
	      throws AdapterException
	{
		if(flatColumns != null) return flatColumns;
		
		if(null == columns) {
			getColumns();
		}
		flatColumns = new ArrayList<Column>();
    for(Column c: columns) {
    	if(c.getChildren().isEmpty()) 
    		flatColumns.add(c);
    	else
    		addFlat(c);
    }

    return flatColumns; 
	}

	private final void addFlat(Column c)
	{
		flatColumns.add(c);
		for(Column cc : c.getChildren()) {
    	if(cc.getChildren().isEmpty())
    		flatColumns.add(cc);
    	else
    		addFlat(cc);
		}
	}
	
	public Column findColumn(String name)
    	throws AdapterException
	{
	  return findColumn(name, true);
	}

	public Column findColumn(String name, boolean useNativeName)
      throws AdapterException
  {
    // Each top-level column is checked, then its subtree, before the next top-level column.
    getColumns();
    for(Column c: columns) {
    	String cn;
    	if(useNativeName)
    		cn = c.getNativeName();
    	else
    		cn = c.getMappedName();

    	// A top-level column with a null name is skipped together with its whole subtree.
    	if(null == cn) continue;
    	if(name.equals(cn)) return c;
    	Column cc = c.findChild(name, useNativeName);
    	if(cc!=null)	return cc;
    }
    return null;
  }

  public void       readXml(XMLStreamReader r, MetadataProvider mp)
    throws XMLStreamException, AdapterException
  {
  	if(null == columns) 
  		columns = new ArrayList<Column>();
  	super.visible = readBooleanAttribute(r, null, "visible", true);
		// The type attribute must be present; only the exact value NATIVE marks the table native.
		nativeType = 0 == r.getAttributeValue(null, "type").compareTo("NATIVE");
  	int event = r.next();
  	
  	while(event != XMLStreamConstants.END_ELEMENT)
  	{
  		if(event == XMLStreamConstants.START_ELEMENT)
  		{
 				requireElement(r, "Column");
  			String mappedName           = r.getAttributeValue(null, "mappedName");
  			
  			String nativeName  = r.getAttributeValue(null, "nativeName");
  			String simpleName  = r.getAttributeValue(null, "simpleName");
  			
	  		Column cols = mp.getSchemaObject(nativeName, simpleName,  upperCase);
	  		// The mapped name from XML replaces the one the constructor derived, before readXml
	  		// reads the remaining attributes.
	  		cols.setMappedName(mappedName);
	  		
  			// Column.readXml leaves the reader on the column's end tag, so the next call moves
  			// past it.
  			cols.readXml(r);
  			columns.add(cols);
		}
		event = r.next();
  	}
  }
  
  public void addColumn(Column c) 
  		throws AdapterException
  {
    if (columns == null) {
       columns = new ArrayList<Column>();
       columns.add(c);
    } else {    	
    	columns.add(c);
    }
    // Keeps the cached flat list in step: c and its children, as getFlatColumns lists them.
    if(flatColumns!=null) addFlat(c);
  }
  
  public void       writeXml(XmlConfigWriter w)
    throws XMLStreamException, AdapterException
  {
		w.startElement("Table");
		w.writeAttribute("type", nativeType ? "NATIVE" : "USER_DEFINED");
		if(null!=super.mappedName) w.writeAttribute("mappedName", super.mappedName);
		
		w.writeAttribute("nativeName", super.nativeName);
		w.writeBooleanAttribute("visible", super.visible);
		
    writeExtraXml(w);
    
    // Because the flat list is written, nested columns become sibling elements, and readXml reads
    // them back as top-level columns.
    if(flatColumns==null) 
    	getFlatColumns();
    for(Column col : flatColumns) {
      col.writeXml(w);
    }
    w.endIndentedElement();
  }

  public void       writeExtraXml(XmlConfigWriter w)
  	throws XMLStreamException
  {
	}
  
	public int getRowCount() 
  	throws AdapterException
	  {
			if (cachedRowCount != null)
				return cachedRowCount.intValue();

	    if (! getColumns().isEmpty()) {
	    	if(isNativeType()) {
	    		int count = 0;
	    		// For a native table the count is the sum of all _id buckets, so buckets holding
	    		// 3, 0 and 5 give 8; with no _id column the result is -1.
	    		Column id = findColumn("_id");
	    		if(id==null) return -1;
		    	int cnt = id.getBucketCount();
		      for(int i = 0; i<cnt; i++) {
		    		count+=id.buckets[i].count;
		    	}
		    	cachedRowCount = count;
		    	return cachedRowCount.intValue();
	    	}
	    	List<Column> cs = getColumns();
	    	boolean arrayTable = false;
	    	String fctn = null;
	    	for(Column c : cs) {
	    		// The first column that is a normalized array without a foreign-key table marks
	    		// this as an array table.
	    		if(c.fkTable==null && c.normalizedArray) {
	    			arrayTable = true;
	    			fctn = c.getNativeName();
	    			break;
	    		}
	    	}
	    	//checking if table represents json array 
	    	if(arrayTable) {
	    		List<Table> ts = schema.getTables();
	    		Table t = null;
	    		for(int i = 0; i<ts.size(); i++) {
	    			Table tt = ts.get(i);
	    			if(tt.isNativeType() 
	    					&& tt.getNativeName().equals(getNativeName())) 
	    			{ t = tt; break; }
	    		}
	    		if(t==null) return -1;
	    		// Rows are counted from the children of the same-named column in the native table,
	    		// adding every bucket of each child.
	    		List<Column> ccs = t.findColumn(fctn).getChildren();
	    		int count = 0;
	    		for(int i = 0; i<ccs.size();i++) {
	    			Column c = ccs.get(i);
	    			int cnt = c.getBucketCount();
	    			for(int j = 0; j<cnt; j++) {
	    				count += c.buckets[j].count;
	    			}
	    		}
	    		cachedRowCount = count;
	    		return cachedRowCount.intValue();
	    	}
	    	// otherwise use the row count of the native table with the same name
	    	List<Table> ts = schema.getTables();
	    	for(int i = 0; i<ts.size(); i++) {
	    		Table t = ts.get(i);
	    		if(t.isNativeType() && t.getNativeName().equals(getNativeName())) {
	    			int count = t.getRowCount();
	    			if (-1 != count) cachedRowCount = count;
			    	return count;
	    		}
	    	}
	    	return -1;
	    }
	    // A table without columns counts as 0 rows, and that value is cached.
	    cachedRowCount = 0;
	    return cachedRowCount.intValue();
	  }

	public String uniqueName(String name) 
			throws AdapterException 
	{
		// Checks mapped names, nested ones included: if name and name__1 are taken, the loop
		// returns name__2.
		if (null == findColumn(name, false))
			return name;

		String un;
		String base = name + "__";
		int i = 1;
		while ((null != findColumn((un = base + i), false))) {
			i++;
		}
		return un;
	}

}
