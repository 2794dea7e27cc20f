/*
 * Resolves a variable from this row's map first and asks the fallback provider only when the map
 * has no value for that name.
 */
package com.welrelia.xml;

import com.welrelia.xml.StringUtils.VariableProvider;

import java.util.HashMap;

public final class HashVariableProvider implements VariableProvider {
	private HashMap<String,String> variables;
	private VariableProvider fallback;
	
	public HashVariableProvider(VariableProvider fallback, HashMap<String,String> variables) {
		this.fallback = fallback;
		this.variables = variables;
	}
	
	public String getVariableValue(String var) {

		String value = variables.get(var);
		if(value == null)
			value = fallback.getVariableValue(var);
		
		return value;
	}
}
