package com.lantetix.network;

import android.util.Xml;

import com.lantetix.meta.ResponseItem;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a query or consume reply (<code>, <points>). Returns null when in is null or the XML cannot be read.
 */
public class ItemParser {
	public ResponseItem parse(InputStream in) {
		if (in == null)
			return null;
		ResponseItem item = new ResponseItem();

		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		try {
			parser.setInput(in, "UTF-8"); // 设置输入流 并指明编码方式
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
					.next()) {
				switch (type) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("code")) {
						item.setCode(parser.nextText());
					} else if (tag.equalsIgnoreCase("points")) {
						item.setPoints(parser.nextText());
					}
					break;
				}
			}
		} catch (XmlPullParserException | IOException e) {
			return null;
		}
		return item;
	}
}
