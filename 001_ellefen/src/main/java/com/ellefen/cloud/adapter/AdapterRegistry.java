/*
 * Builds a java.util.logging logger named "datadirect.cloud.adapter." plus the given suffix and
 * hands it out through getLogger; each AdapterSupport session takes its logger from here.
 */
package com.ellefen.cloud.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class AdapterRegistry
{
	public AdapterRegistry(String suffix)
	{
		// Logger.getLogger returns the same logger for the same name, so registries built with one
		// suffix log through one logger.
		logger = Logger.getLogger("datadirect.cloud.adapter."+suffix);
		
	}
	static String revision = "$Revision: #4 $";
	
	private ArrayList<AdapterSupport> adapters = new ArrayList<AdapterSupport>();
	
	private HashMap<String,AdapterSupport> adaptersByName = new HashMap<String,AdapterSupport>();
	
	private SettingsDefaults settings = new SettingsDefaults();
	
	private final Logger logger;
	
	public Logger getLogger()
	{
		return logger;
	}
}
