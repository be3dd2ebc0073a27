/*
 * Shared helpers for the XPath update actions. They choose the output encoding for a parsed
 * document and turn a nonexistent file or a SAX failure into a false BooleanResult, logging SAX
 * failures through this class's logger.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.ActionsUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *	Collection of xpath-related utility methods for Xpath-**-XML actions
 */
public class XpathUtils
{
	private static final Logger _log = LoggerFactory.getLogger(XpathUtils.class);
	
	/**
	 * @return the document's XML encoding
	 */
	public static String getXmlEncoding(Document doc)
	{
		// Uses the encoding from the XML declaration first, then the one detected when the input
		// was read, and UTF-8 when neither is known.
		String encoding = doc.getXmlEncoding();
		encoding = (encoding!=null)? encoding : doc.getInputEncoding();
		encoding = (encoding!=null)? encoding : "UTF-8";
		return encoding;
	}
	
	public static BooleanResult createFileNotExistsResult(String xmlFilePath)
	{
		String msg = "The path [" + xmlFilePath + "] does not lead to an existing file.";
		return new BooleanResult(false, msg);
	}
	
	/**
	 * Line and column are added only when the parser reported them, since SAX uses -1 for an
	 * unknown position.
	 */
	public static BooleanResult logAndCreateParseErrorResult(final SAXParseException e)
	{
		_log.error("SAXParseException while parsing the new XML node", e);
		return new BooleanResult(false, "Failed parsing the new XML element: <br> "
				+ (e.getLineNumber() != -1 ? " Line Number: " + e.getLineNumber() : "")
				+ (e.getColumnNumber() != -1 ? "; Column Number: " + e.getColumnNumber() + "<br/>" : "")
				+ e.getMessage());
	}
	
	public static BooleanResult logAndCreateSaxErrorResult(final SAXException ex)
	{
		_log.error("SAXException while parsing the new XML node", ex);
		// The message comes from the innermost cause found by ActionsUtils.getRootCause, not from
		// the wrapper.
		Throwable rootCause = ActionsUtils.getRootCause(ex);
		return new BooleanResult(false, "Failed parsing the new XML element: <br/> " + rootCause.getMessage());
	}
}
