/*
 * Parses XML from a file path or an app asset with a SAX parser. Each parse gets a new
 * ConfigHandler fed with this object's context, variable provider, loop setting and tag-to-class
 * map. It returns the root item the handler built. Errors during parsing are logged and give null,
 * while a failure to open the input is thrown to the caller.
 */
package com.welrelia.xml;

import android.content.Context;
import android.util.Log;

import com.welrelia.xml.StringUtils.VariableProvider;
import com.welrelia.xml.model.BaseItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Generic XML class parser will transform XML file into object depending on XML Tag name
 * Usually programmer:
 * - instanciate a XmlParser object
 * - add class model map using tag name i.e. addClassModel(<tag>, <Model class>.class);
 * - call parse<Asset|Local>() method to parse the XML file with a SAX parser
 */
public final class XmlParser {

	public static final String TAG = "Welrelia";
	/**
	 * Entries are copied into the handler at each parse, so a change here affects only later
	 * parses.
	 */
	private Map<String,Class<?>> mapClassModel;
	private Context context;
	private VariableProvider variableProvider;
	private boolean loopExpansion;

	public XmlParser(Context ctx, VariableProvider variableProvider) {
		this.context = ctx;
		this.mapClassModel = new HashMap<String, Class<?>>();
		this.variableProvider = variableProvider;
	}


	public void addClassModel(String key, Class<?> c) {
		mapClassModel.put(key, c);
	}
	
	public BaseItem parseLocal(String path) throws Exception {
		File f = new File(path);
		BaseItem root;
		FileInputStream fis;

		// The stream is closed in finally even when parsing fails.
		fis = new FileInputStream(f);
		try {
			root = parse(fis);
		} finally {
			fis.close();
		}

		return root;
	}
	
	public BaseItem parseAsset(String name) throws Exception {
		Log.d(TAG, "Parsing xml asset: " + name);
		InputStream is = context.getAssets().open(name);
		try {
			return parse(is);
		} finally {
			is.close();
		}
	}
	
	private BaseItem parse(InputStream is) throws Exception {
		
		BaseItem root = null;

		try {
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// Do not resolve external entities, where the parser supports it
			try {
				// If the reader rejects these features, a warning is logged and parsing goes on
				// with the reader's defaults.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				Log.w(TAG, "External entity features not supported", e);
			}

			ConfigHandler myXMLHandler = new ConfigHandler(context, variableProvider);
			// Loop support is registered before the copied map, so a class mapped to "loop" here
			// replaces the built-in loop element.
			if(loopExpansion)
				myXMLHandler.enableLoopSupport();
			
			xr.setContentHandler(myXMLHandler);

			for (Map.Entry<String, Class<?>> entry : mapClassModel.entrySet()) {
				myXMLHandler.addClassModel(entry.getKey(), entry.getValue());
			}

			xr.parse(new InputSource(is));
			// This is null when the document contains no registered tag.
			root = myXMLHandler.getRoot();
			
		} catch (Exception e) {
			// Malformed XML and reflection failures raised by the handler end here, and null is
			// returned.
			Log.e(TAG, "Error while parsing xml", e);
			return root;
		}
		
		return root;
	}

	public VariableProvider getVariableProvider() {
		return variableProvider;
	}


	public void setVariableProvider(VariableProvider variableProvider) {
		this.variableProvider = variableProvider;
	}


	public boolean isLoopExpansion() {
		return loopExpansion;
	}


	public void setLoopExpansion(boolean loopExpansion) {
		this.loopExpansion = loopExpansion;
	}

}
