package com.welrelia.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

	/**
	 * Variable pattern used to identify variables inside a string,
	 * Example: a string like "This is my @dynamic@ string" provides a variable named "dynamic"
	 */
	private final static Pattern VARPATTERN = Pattern.compile("@(\\w*)@");

	private StringUtils() {
		// no constructor, all methods are static methods
	}
	
	public interface VariableProvider {
		/**
		 * Returns a variable String value associated to the given variable name
		 * @param var variable name
		 * @return String value
		 */
		public String getVariableValue(String var);
	}
	
	/**
	 * This methods replaces in given value, the variables tag @VARIABLE@ by values provided by variableProvider
	 * Example: a string like "This is my @dynamic@ string" provides a variable named "dynamic", using this method return a string like "This is my BLUE string"
	 * @param value string containing variables
	 * @param variableProvider Java object in order to provide variable value
	 * @return value with variables replaced
	 */
	public static String getStringValueWithVariable(String value, VariableProvider variableProvider) {

		StringBuffer varValue = new StringBuffer(value.length());

		// Find variables
		boolean found = false;
		Matcher nameMatcher = VARPATTERN.matcher(value);

		while (nameMatcher.find()) {

			String var = nameMatcher.group(1);
			String vValue;

			// Manage escaped @@ -> @
			if (var.length() == 0) {
				// "a@@b" becomes "a@b".
				vValue = "@";
			} else {
				vValue = variableProvider.getVariableValue(var);
			}
			// quoteReplacement keeps "$" and "\" in values literal instead of treating them as
			// group references.
			nameMatcher.appendReplacement(varValue, Matcher.quoteReplacement(vValue));
			found = true;
		}

		// Without any match, the input string is returned as it is.
		if (found) {
			nameMatcher.appendTail(varValue);
			value = varValue.toString();
		}

		return value;
	}
}
