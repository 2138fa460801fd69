package com.velleno.lorax.model.xmlconfig;

/**
 * Bodies of the PUT requests sent to the camera.
 */
public class PutXMLString {

	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	public static String getAudioXML(ALARM_AUDIO audio) {
		return XML_HEAD + "<AudioAlarmConfig>"
				+ "<Type>" + audio.Type + "</Type>"
				+ "<Delay>" + audio.Delay + "</Delay>"
				+ "</AudioAlarmConfig>";
	}
}
