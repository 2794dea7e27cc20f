package com.welrelia.xml.model;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.welrelia.xml.StringUtils;
import com.welrelia.xml.StringUtils.VariableProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Base object that represent a tag from XML, containing attributes like name, position, size, color, etc.
 * Each attribute of XML is retrieved by using get<type> methods.
 * Those method retrieve attribute, if the attribute does not exists, take in consideration default value 
 * provided by parent (if any, i.e. attribute recursively filled) or take in consideration for default value
 * when parent is null
 */
public abstract class BaseItem implements Cloneable {

	/**
	 * XML children tag
	 */
	private List<BaseItem> children = new ArrayList<BaseItem>();

	/**
	 * Parent
	 */
	private BaseItem parent;

	/**
	 * Attributes of the XML tag this object refers
	 */
	private HashMap<String, String> attributes = new HashMap<String, String>();
	
	/**
	 * Name of the item, which is the XML tag name
	 */
	private String tagName;
	
	
	private VariableProvider variableProvider;	
	private Context context;
	
	protected abstract Enum<?>[] getAttributeNames();
	protected abstract boolean isRecursiveAttribute(String attrName);
	
	
	public BaseItem(Context ctx, VariableProvider provider) {
		this.variableProvider = provider;
		this.context = ctx;
	}
	
	/**
	 * Return children XML tag of this element with the given tag name
	 * @param type
	 * @return
	 */
	public final List<BaseItem> getChildren(String type) {
		// type must be non-null; children without a tag name never match.
		List<BaseItem> list = new ArrayList<BaseItem>();
		for (BaseItem l : children) {
			if (type.equals(l.getTagName()))
				list.add(l);
		}
		return list;
	}

	
	/**
	 * Return children XML tag of this element
	 * @return
	 */
	public final List<BaseItem> getChildren() {
		// Returns the live list; changes are seen by this item.
		return children;
	}
	

	/**
	 * Add a new XML tag child to this element and attach current object as parent
	 * @param child
	 */
	public final void addChild(BaseItem child) {
		children.add(child);
		child.setParent(this);
	}

	/**
	 * The removed child keeps its parent reference.
	 */
	public final void removeChild(BaseItem child) {
		children.remove(child);
	}
	
	/**
	 * Retrieve parent element
	 * @return BaseItem parent or null if no element
	 */
	public final BaseItem getParent() {
		return parent;
	}

	
	/**
	 * Set parent element
	 * @param BaseItem parent or null if no element
	 */
	protected final void setParent(BaseItem parent) {
		this.parent = parent;
	}
	
	
	/**
	 * Set an attribute<br>
	 * If a value already exists then value is overwritten
	 * @param name name of the attribute (XML attribute of the tag)
	 * @param value value of the attribute
	 */
	public final void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	protected final String get(Enum<?> name) {
		return get(name.toString());
	}

	protected final String get(String name) {

		String value = attributes.get(name);
		String result;

		// Lookup order: own value; if absent and the attribute is recursive, the parent's result
		// (using the parent's provider); otherwise the own value with variables substituted;
		// otherwise the default.
		if(value == null && parent != null && isRecursiveAttribute(name)) {
			result = parent.get(name);
		} else {
			
			if(value != null && variableProvider!=null) {
				value = StringUtils.getStringValueWithVariable(value, variableProvider);
			}
			
			// getDefault always returns "", so get never returns null.
			result = value != null ? value : getDefault(name);
		}

		return result;
	}

	protected final double getDouble(Enum<?> name, double defValue) {
		return getDouble(name.toString(),defValue);
	}

	protected final double getDouble(String value, double defValue) {
		double result = defValue;
		try {
			// A missing or non-numeric value ("" included) yields defValue.
			result = Double.parseDouble(get(value));
		} catch (NumberFormatException nfe) {
		}
		return result;
	}

	protected final int getInteger(Enum<?> name, int defValue) {
		return getInteger(name.toString(), defValue);
	}

	protected final int getInteger(String stringValue, int defValue) {
		int result = defValue;
		try {
			// A missing or non-integer value ("" included) yields defValue.
			result = Integer.parseInt(get(stringValue));
		} catch (NumberFormatException nfe) {
		}
		return result;
	}

	protected final String getFromHtml(Enum<?> name) {
		return getFromHtml(name.toString());
	}

	protected final String getFromHtml(String stringValue) {
		String value = get(stringValue);
		return Html.fromHtml(value).toString();
	}

	protected final boolean getBoolean(String stringValue) {
		return getBoolean(stringValue, false);
	}

	protected final boolean getBoolean(String stringValue, boolean defValue) {
		String value = get(stringValue);
		int intValue = defValue ? 1 : 0;
		try {
			intValue = Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
		}
		// True for "yes" or "true" in any case, or for an integer value of 1; "2" gives false. A
		// non-integer value falls back to defValue, so a missing attribute with defValue true
		// gives true.
		return value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true") || intValue == 1;
	}

	protected final String getDefault(String attr) {
		return "";
	}
	
	/**
	 * Replaces the provider on the whole subtree, which is how loop clones get their row
	 * variables.
	 */
	public final void setVariableRecursively(VariableProvider vp) {
		
		this.variableProvider = vp;
		
		for(BaseItem child:children) {
			child.setVariableRecursively(vp);
		}
	}
	
	public final VariableProvider getVariableProvider() {
		return variableProvider;
	}
	
	@Override
	public final BaseItem clone() {
		BaseItem item = null;
		try {
			// Object.clone is shallow: the attributes map, parent and provider are shared with the
			// original, and only the children list is rebuilt.
			item= (BaseItem) super.clone();
			item.children = new ArrayList<BaseItem>(children.size());
			for(BaseItem child:children) {
				// addChild re-parents each cloned child to the new item.
				item.addChild(child.clone());
			}
		} catch (CloneNotSupportedException e) {
			item = null;
		}
		return item;
	}
		
	/**
	 * This method dump tag into a XML
	 */
	public final String dump() {
		StringBuffer sb = new StringBuffer();
		dump(0, sb);
		return sb.toString();
	}

	protected final void dump(int level, StringBuffer sb) {

		levelShift(level, sb);

		sb.append('<');
		sb.append(getTagName());
		// Attribute order follows the HashMap, and raw stored values are written without variable
		// substitution.
		Set<String> names = attributes.keySet();

		for (String name : names) {

			String value = attributes.get(name);
			sb.append(' ');
			sb.append(name);
			sb.append("=\"");
			sb.append(TextUtils.htmlEncode(value));
			sb.append("\"");
		}

		if (children.size() > 0) {
			sb.append(">\n");
			for (BaseItem linked : children) {
				linked.dump(level + 1, sb);
			}

			levelShift(level, sb);
			sb.append("</");
			sb.append(getTagName());
			sb.append(">\n");
		} else {
			sb.append("/>\n");
		}

	}

	private void levelShift(int level, StringBuffer sb) {
		for (int i = 0; i < level; i++)
			sb.append(' ');
	}

	
	// Getter & Setter
	
	public final String getTagName() {
		return tagName;
	}

	public final void setTagName(String tagName) {
		this.tagName = tagName;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public final HashMap<String, String> getAttributes() {
		return attributes;
	}
	
	public final void setAttributes(HashMap<String, String> attributes) {
		// Merges into the existing attributes; keys not in the argument are kept.
		this.attributes.putAll(attributes);
	}

	protected final Context getContext() {
		return context;
	}
}
