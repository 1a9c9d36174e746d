/*
 * Holds the naming and visibility state shared by schemas, tables and columns: a native name, a
 * mapped name derived from it (upper-cased when upperCase is set), and a useNativeName switch that
 * picks which of the two getName, toString and compareTo use.
 */
package com.ellefen.cloud.adapter.schematool;

import com.ellefen.cloud.adapter.metadata.XmlElementReader;

public abstract class SchemaObject extends XmlElementReader
	implements Comparable<SchemaObject>
{
	static  String revision = "$Revision: #3 $";
	protected String nativeName;
	protected String mappedName;
	protected boolean upperCase;

	protected boolean useNativeName;

	public boolean available;
	public boolean sortable;
	public boolean searchable;
	public boolean visible;
	
	public SchemaObject(String name, boolean _upperCase)
	{
		nativeName   = name;
		upperCase = _upperCase;
		// With a null name, mappedName stays null and useNativeName stays false, so getName
		// returns null.
		if(null != name)
		{
			if(_upperCase)
				mappedName = name.toUpperCase();
			else
				mappedName = name;
			useNativeName = true;
		}
		
		visible = true;
		searchable = true;
		sortable = true;
		available = true;
	}

	public void setUseNativeName(boolean value) {
		useNativeName = value;
	}
	public String getNativeName()
	{
		return nativeName;
	}
	public void setNativeName(String name, boolean autoMap)
	{
		nativeName = name;

		if(autoMap) {
			if(upperCase)
				setMappedName(name.toUpperCase());
			else
				setMappedName(name);
		}
	}

	public String getMappedName()
	{
		return mappedName;
	}
	public void setMappedName(String name)
	{
		mappedName = name;
	}

	@Override
	public String getName()
	{
		return useNativeName ? nativeName : mappedName;
	}
	
	public void setVisible(boolean value) {
		visible = value;
	}

	public boolean isVisible() {
		return visible;
	}


	/**
	 * Copies the mapped name and the four flags; nativeName, upperCase and useNativeName stay this
	 * object's own.
	 */
	protected void      copyFrom(SchemaObject o)
	{
		mappedName 		 	= o.mappedName;
		available          = o.available;		 	
		sortable		         = o.sortable;		 	
		searchable		         = o.searchable;		 	
		visible		         = o.visible;		 	
	}
	
	public String toString()
	{
		return useNativeName ? nativeName : mappedName;
	}


	/**
	 * Which name is compared depends on this object's useNativeName alone.
	 */
	@Override
	public int compareTo(SchemaObject o) {
		return useNativeName ? nativeName.compareTo(o.getNativeName()) :  mappedName.compareTo(o.getMappedName());
	}
}
