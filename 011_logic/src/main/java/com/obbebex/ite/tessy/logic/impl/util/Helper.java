package com.obbebex.ite.tessy.logic.impl.util;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Helper {
	
	public static String hexString(long val) {
		// Left-pads to eight hex digits, e.g. 0xAB gives "000000ab". Values wider than 32 bits
		// lose their high digits, and a negative value keeps only its low eight digits.
		String s = "0000000"+Long.toHexString(val);
		return (s.substring(s.length() - 8)); 
	}
	
	public static String binString(long val) {
		// Same idea in binary: 5 gives thirty zeros then "101", and only the low 32 bits survive.
		String s = "0000000000000000000000000000000"+Long.toBinaryString(val);
		return (s.substring(s.length() - 32)); 
	}
	
	/**
	 * Produces upper-case hex with "0x". One digit becomes "0x0F" and five become "0x000" plus the
	 * digits. Lengths 2, 4, 8 and 16 get no padding.
	 */
	public static String toHexString(long val) {
		String p = "0x";
		//time to format the output
		String s = Long.toHexString(val).toUpperCase();
		//pad with leading zeros depending on the number of digits
		switch(s.length()) {
	    	case 1:
	    		p="0x0";
	    		break;    
	    	case 3:    
	    		p="0x0";    
	    		break;    
	    	case 5:    
	    		p="0x000";    
	    		break;    
	    	case 6:    
	    		p="0x00";    
	    		break;    
	    	case 7:    
	    		p="0x0";   
	    		break;    
	    	case 9:    
	    		p="0x0000000";    
	    		break;    
	    	case 10:    
	    		p="0x000000";    
	    		break;    
	    	case 11:    
	    		p="0x00000";    
	    		break;    
	    	case 12:    
	    		p="0x0000";    
	    		break;    
	    	case 13:    
	    		p="0x000";   
	    		break;    
	    	case 14:    
	    		p="0x00";    
	    		break;    
	    	case 15:    
	    		p="0x0";    
	    		break;
	    	default:
	    		p="0x";        
	    		break;    
	    	}
	    return p+s;
	}
	
	/**
	 * Parses a hex string, skipping everything up to and including an 'x' prefix.
	 */
	public static long parseHexLong(String s) {
		// Everything up to the first 'x' is dropped, so "0x1F" and "1F" both give 31.
		// Values above 0x7FFFFFFFFFFFFFFF, as toHexString writes negative ones, are read back as
		// negative; bad input throws NumberFormatException.
		int pos = s.indexOf('x');
		if(pos >= 0) {
			s = s.substring(pos+1);
		}
		return s.startsWith("-") ? Long.parseLong(s,16) : Long.parseUnsignedLong(s,16);
	}
	
	/**
	 * Returns a new empty XML Document or null if no parser can be configured.
	 */
	public static Document getDocument() {
		// A ParserConfigurationException is swallowed here, so callers must be ready for null.
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.newDocument();
		} catch (ParserConfigurationException e) {
		}
		return doc;
	}
	
	/**
	 * Configuration and transform errors are rethrown as unchecked exceptions, so the caller can
	 * tell whether the file was written.
	 */
	public static void writeDocument(Document doc, File file) {
		TransformerFactory factory = TransformerFactory.newInstance();
		try {
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
   		 	transformer.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");
			transformer.transform(new DOMSource(doc), new StreamResult(file));
		} catch (TransformerConfigurationException e) {
			throw new IllegalStateException(e);
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Reads the given XML file and retrieves the whole tree under one document.
	 * @param f the file to read from
	 * @return The document or null, on any error.
	 */
	public static Document readDocument(File f) {
		Document doc = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// External entities and external DTDs are switched off, so parsing reads only the
			// given file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(f);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		catch (SAXException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	public static Element getElementByTagName(Element parent, String name) {
		Element elem = null;
		NodeList list = parent.getElementsByTagName(name);
		// getElementsByTagName searches all descendants in document order, not just direct
		// children.
		if(list.getLength() > 0) {
			Node node = list.item(0);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				elem = (Element)node;
			}
		}
		return elem;
	}
	
	/**
	 * Returns the first Element with the given tagName below the root of the document <b>doc</b>.
	 */
	public static Element getElementByTagName(Document doc, String name) {
		return getElementByTagName(doc.getDocumentElement(), name);
	}
	
	/**
	 * !TODO: ensure it is valid XML like using &#xxx; for special tags
	 * 
	 * Replaces all characters with value <b>> 128</b> by the decimal representation enclosed in
	 * <pre>&#xxx;</pre> strings.
	 */
	public static String encode(String s) {
		String res = "";
		char[] c = s.toCharArray();
		for(int i=0;i<c.length;i++) {
			// A char is unsigned, so this check never matches.
			if(c[i] < 0) {
				continue;
			}
			// Characters 0 to 128 are copied unchanged, and '<' or '&' are not escaped. Surrogate
			// pairs come out as two separate references.
			if(c[i] > 128) {
				res += "&#" + (int)c[i] + ";";				
			}
			else {
				res += c[i];
			}
		}
		return res;
	}

	/**
	 * Reverses {@link #encode(String)}: each "&#" plus decimal value plus ";" becomes its character
	 * again.
	 */
	public static String decode(String s) {
		return Pattern.compile("&#(\\d{1,5});").matcher(s).replaceAll(
			m -> Matcher.quoteReplacement(String.valueOf((char)Integer.parseInt(m.group(1)))));
	}
}
