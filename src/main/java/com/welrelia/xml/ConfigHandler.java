/*
 * Builds a tree of BaseItem objects from SAX events: each tag found in the class map is created by
 * reflection with the context and variable provider, pushed on a stack and attached to the item
 * below it. Attributes and element text are stored on whichever item is on top of the stack. Tags
 * not in the map create nothing, so their attributes and text go to the enclosing item. When loop
 * support is on, a closed loop element is replaced in its parent by copies of its children, one
 * set per chosen CSV row; each copy resolves variables from that row first.
 */
package com.welrelia.xml;

import android.content.Context;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import com.welrelia.xml.StringUtils.VariableProvider;
import com.welrelia.xml.model.BaseItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public final class ConfigHandler extends DefaultHandler2 {
	
	private Context mCtx;
	
	/**
	 * Maps a tag name to a class that must extend BaseItem and declare a (Context,
	 * VariableProvider) constructor.
	 */
	private HashMap<String,Class<?>> modelClassMap;
	/**
	 * Holds the open registered elements, with the innermost one on top.
	 */
	private Stack<BaseItem> objectStack;
	/**
	 * Collects the text of the current element. It is null after an end tag, so text that follows
	 * a child's end tag is dropped.
	 */
	private StringBuffer buffer;
	private VariableProvider variableProvider;
	
	/**
	 * Holds the last registered element popped. The outermost element closes last, so it ends up
	 * here.
	 */
	private BaseItem root;
	
	public ConfigHandler(Context ctx, VariableProvider variableProvider) {
		mCtx = ctx;
		this.variableProvider = variableProvider;
		modelClassMap = new HashMap<String, Class<?>>();
		objectStack = new Stack<BaseItem>();
	}
	
	/**
	 * Must run before parsing. A later addClassModel with the tag "loop" replaces this entry.
	 */
	public void enableLoopSupport() {
		addClassModel("loop", LoopElement.class);
	}
	
	public void setVariableProvider(VariableProvider variableProvider) {
		this.variableProvider = variableProvider;
	}
	
	public void addClassModel(String xmlTag, Class<?> c) {
		modelClassMap.put(xmlTag, c);
	}
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		
		super.startElement(uri, localName, qName, attributes);

		if (modelClassMap.containsKey(qName)) {

			Class<?> c = modelClassMap.get(qName);

			// The parent is read before the push, so the new item is attached to the element that
			// encloses it.
			BaseItem parentObject = getTopObject();

			try {
				Constructor<?> ctor = c.getDeclaredConstructor(Context.class, VariableProvider.class);
				BaseItem newObject = (BaseItem) ctor.newInstance(mCtx, variableProvider);

				newObject.setTagName(qName);
				objectStack.push(newObject);

				if (parentObject != null) {
					parentObject.addChild(newObject);
				}
			}
		 catch (IllegalAccessException e) {
			// Every reflective failure is logged and rethrown as a SAXException, which stops the
			// parse.
			Log.e("XH", qName + " " + c.toString(), e);
			throw new SAXException(e.getLocalizedMessage());
		} catch (InstantiationException e) {
			Log.e("XH", qName + " " + c.toString(), e);
			throw new SAXException(e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
			Log.e("XH", qName + " " + c.toString(), e);
			throw new SAXException(e.getLocalizedMessage());
		} catch (SecurityException e) {
			Log.e("XH", qName + " " + c.toString(), e);
			throw new SAXException(e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			Log.e("XH", qName + " " + c.toString(), e);
			throw new SAXException(e.getLocalizedMessage());
		} catch (NoSuchMethodException e) {
			Log.e("XH", qName + " " + c.toString(), e);
			throw new SAXException(e.getLocalizedMessage());
		}

		} else {
			Log.d("XH", "Item unknown: " + qName);
		}

		// Process attribute
		int nAttributes = attributes.getLength();
		// This runs after the push, so attributes land on the new item. For an unregistered tag
		// they land on the enclosing item, and with an empty stack they are logged and dropped.
		for (int i = 0; i < nAttributes; i++) {
			setAttribute(attributes.getQName(i), attributes.getValue(i));
		}

		// Prepare to receive character data
		buffer = new StringBuffer();

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		super.characters(ch, start, length);

		// A null buffer means no element has started since the last end tag.
		if (buffer != null) {
			buffer.append(new String(ch, start, length));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		super.endElement(uri, localName, qName);

		if (buffer != null) {
			// Text is stored as an attribute named after the tag. A nested unregistered element
			// such as <title>x</title> therefore sets "title" on the enclosing item.
			setAttribute(qName, buffer.toString());
		}
		buffer = null;

		if (modelClassMap.containsKey(qName)) {
			BaseItem element = objectStack.pop();
			root = element;
			
			// The loop is expanded only when it closes, once its attributes and children are
			// complete.
			if(element instanceof LoopElement)
				expandLoop((LoopElement)element);
		}
	}
	
	/**
	 * Row selection example: with offset 1 and length 2, rows 1 and 2 (counting from 0) are used.
	 * Rows skipped for a wrong column count still advance the index.
	 */
	private void expandLoop(LoopElement loop) {
		
		String[] variables = loop.getVariables();
		String fileName = loop.getFile();
		BaseItem parent = loop.getParent();
		
		// Clean for loop
		parent.removeChild(loop);
		
		try {
			// The asset name is the file attribute plus ".csv".
			InputStream is = mCtx.getAssets().open(fileName + ".csv");
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			BufferedReader in = new BufferedReader(isr);
			CSVReader csv = new CSVReader(in);
			
			String[] line = null;
			int lineNumber = 0;
			while((line=csv.readNext())!=null) {
				if(line.length != variables.length) {
					Log.e("VP", "Number of variable does not match: " + line.length + " instead of " + variables.length + " " + fileName + "@" + (lineNumber+1));				   
				} else {
					// A length of -1, the default, leaves no upper bound.
					if(lineNumber>=loop.getOffset() && (loop.getLength()==-1 || lineNumber<loop.getOffset()+loop.getLength())) {
						addLoopLine(loop, variables, line, parent);
					}
					
				}
				lineNumber++;
			}
			
			// Clean
			isr.close();
			is.close();
			in.close();
		} catch (IOException e) {
			// On a read error, rows already added stay in place and the loop element stays
			// removed.
			Log.e("VP", "expandLoop CSV file " + fileName, e);
		}
	}
	
	/**
	 * Pairs each variable name with the cell at the same index. A row reaches this method only
	 * when its cell count equals the variable count.
	 */
	private void addLoopLine(LoopElement loop, String[] variables, String[] line, BaseItem parent) {

		HashMap<String,String> loopVariables = new HashMap<String,String>();
		for(int i=0;i<variables.length;i++)
			loopVariables.put(variables[i], line[i]);
		
		// A cache is built per row, so children that share a provider share one wrapper for that
		// row.
		HashMap<VariableProvider, HashVariableProvider> variableProviderCache = new HashMap<VariableProvider, HashVariableProvider>();
		
		for(BaseItem child:loop.getChildren()) {
			
			HashVariableProvider vp = variableProviderCache.get(child.getVariableProvider());
			if(vp == null) {
				vp = new HashVariableProvider(child.getVariableProvider(), loopVariables);
				variableProviderCache.put(child.getVariableProvider(), vp);
			}
			
			// Clone children and set variables
			BaseItem newChild = child.clone();
			// The clone is deep, so the whole copied subtree resolves through the row's values
			// before falling back.
			newChild.setVariableRecursively(vp);
			
			parent.addChild(newChild);			
		}
	}
	private void setAttribute(String baseName, String value) {
		BaseItem item = getTopObject();
		if (item != null) {
			item.setAttribute(baseName, value);
		} else {
			Log.e("XMLHandler", "No top object for attribute: " + baseName + " " + value);
		}
	}

	private BaseItem getTopObject() {
		// Returns null when no registered element is open.
		return objectStack.size() == 0 ? null : objectStack.peek();
	}

	public BaseItem getRoot() {
		return root;
	}
	
	/**
	 * Reads the offset, length, file and variables attributes.
	 */
	static private class LoopElement extends BaseItem {
		public LoopElement(Context ctx, VariableProvider parentProvider) {
			super(ctx, parentProvider);
		}
		

		@Override
		protected Enum<?>[] getAttributeNames() {
			return LoopElement.attr.values();
		}

		public static enum attr {
			offset, length, file, variables
		}
		
		public String[] getVariables() {
			String variables = get(attr.variables);
			// Names are split on commas without trimming, so "a, b" yields "a" and " b".
			return variables.split(",");
		}
		
		public String getFile() {
			return get(attr.file);
		}
		
		public int getOffset() {
			// getInteger falls back to the default when the value does not parse, including the
			// empty string returned for a missing attribute.
			return getInteger(attr.offset,0);
		}
		
		public int getLength() {
			return getInteger(attr.length,-1);
		}

		@Override
		protected boolean isRecursiveAttribute(String name) {
			// Returning false means loop attributes are never taken from a parent.
			return false;
		}
	}
}
