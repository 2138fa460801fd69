package com.velleno.lorax.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Reads the camera's replies: a status line, headers, a blank line, then the XML body.
 */
public class HttpUtils {

	private static final String HEADER_END = "\r\n\r\n";

	/**
	 * False when there is no reply or its status line is not a 2xx one, as a camera answers a
	 * request it does not support or could not carry out.
	 */
	public static boolean checkInvalid(String http) {
		if (http == null) {
			return false;
		}
		String[] statusLine = http.split("\r\n", 2)[0].split(" ");
		return statusLine.length > 1 && statusLine[0].startsWith("HTTP/") && statusLine[1].startsWith("2");
	}

	/**
	 * The body after the header block, "" when there is none.
	 */
	public static String getResponseXML(String http) {
		if (http == null) {
			return null;
		}
		int end = http.indexOf(HEADER_END);
		return end < 0 ? "" : http.substring(end + HEADER_END.length());
	}

	/**
	 * The name of the XML's root element, null when the text holds no XML.
	 */
	public static String getHttpXmlInfo(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					return parser.getName();
				}
			}
		} catch (Exception e) {
			LogManager.w("HttpUtils", "no xml: " + e.getMessage());
		}
		return null;
	}
}
