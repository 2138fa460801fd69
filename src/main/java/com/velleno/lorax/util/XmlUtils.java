package com.velleno.lorax.util;

import android.util.Xml;

import com.velleno.lorax.model.xmlconfig.MOVE;
import com.velleno.lorax.model.xmlconfig.P2PV2;
import com.velleno.lorax.model.xmlconfig.RESPONSESTATUS;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the camera's XML, whose elements are named as the fields of the model classes.
 */
public class XmlUtils {

	public static RESPONSESTATUS parseResponse(String xml) {
		List<RESPONSESTATUS> list = parse(xml, "ResponseStatus", RESPONSESTATUS.class);
		return list.isEmpty() ? new RESPONSESTATUS() : list.get(0);
	}

	public static MOVE parseMove(String xml) {
		List<MOVE> list = parse(xml, "Motion", MOVE.class);
		return list.isEmpty() ? new MOVE() : list.get(0);
	}

	public static List<P2PV2> parseP2p(String xml) {
		return parse(xml, "P2PV2", P2PV2.class);
	}

	/**
	 * One item per itemTag element; each element inside it sets the item's field of that name.
	 */
	private static <T> List<T> parse(String xml, String itemTag, Class<T> type) {
		List<T> items = new ArrayList<T>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			T item = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if (itemTag.equals(parser.getName())) {
					item = type.getConstructor().newInstance();
					items.add(item);
				} else if (item != null) {
					setField(item, parser);
				}
			}
		} catch (Exception e) {
			LogManager.e("XmlUtils", "parse " + itemTag + " failed: " + e.getMessage());
		}
		return items;
	}

	private static void setField(Object item, XmlPullParser parser) throws Exception {
		Field field;
		try {
			field = item.getClass().getField(parser.getName());
		} catch (NoSuchFieldException e) {
			return;
		}
		String text = parser.nextText().trim();
		if (field.getType() == boolean.class) {
			field.setBoolean(item, Boolean.parseBoolean(text));
		} else {
			field.set(item, text);
		}
	}
}
