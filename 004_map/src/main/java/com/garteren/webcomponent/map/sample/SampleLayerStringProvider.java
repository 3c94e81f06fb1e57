/*
 * Builds an XMAP custom-layer XML string that places one bitmap at the centre of the requested
 * box, with the layer named after the escaped id. The bitmap dimensions are not used.
 */
package com.garteren.webcomponent.map.sample;

import com.garteren.webcomponent.map.LayerStringProvider;

/**
 * Sample for a Custom Layer Provider (returning an XMAP layer xml directly).
 */
public class SampleLayerStringProvider implements LayerStringProvider {

	@Override
	public String getData(String id, long left, long right, long top, long bottom, int bitmapWidth, int bitmapHeight) {
		// Integer midpoint that truncates toward zero, e.g. left=101 and right=300 give 401/2 =
		// 200.
		long x = (left + right) / 2;
		long y = (top + bottom) / 2;
		String bitmapName = "flagRed.bmp";
		// The description is four fields joined by '#': an id, a title, the position and the
		// symbol name.
		String descr = "SamplePOI-0#Sample POI#at " + x + "/" + y + "#symbol " + bitmapName;

		String res =
		"<Layer xsi:type=\"CustomLayer\" name=\"Custom-POIs-" +
				escapeXmlAttribute(id) +
				"\" visible=\"true\" centerObjects=\"false\" drawPriority=\"25000\" objectInfos=\"REFERENCEPOINT\" "
				+
				"xmlns=\"http://xmap.xserver.garteren.com\">" +
				"<wrappedBitmaps>" +
				"<Bitmaps>" +
				"<wrappedBitmaps>" +
				"<BasicBitmap xsi:type=\"Bitmap\" descr=\"" + descr + "\" name=\"" + bitmapName + "\">" +
				"<position>" +
				"<point x=\"" + x + "\" y=\"" + y + "\" xmlns=\"http://common.xserver.garteren.com\" />" +
				"</position>" +
				"</BasicBitmap>" +
				"</wrappedBitmaps>" +
				"<options>" +
				"<referencePoint xsi:nil=\"true\" />" +
				"<transparencyColor xsi:nil=\"true\" />" +
				"</options>" +
				"</Bitmaps>" +
				"</wrappedBitmaps>" +
				"<wrappedLines xsi:nil=\"true\" />" +
				"<wrappedTexts xsi:nil=\"true\" />" +
				"</Layer>"
		;

		return res;
	}

	// Escapes characters that would break out of an XML attribute value.
	private static String escapeXmlAttribute(String value) {
		// A null id passes through, and the string concatenation then writes the text "null" into
		// the layer name.
		if (value == null) {
			return null;
		}
		// '&' is replaced first so the ampersands of the later entities are not escaped again,
		// e.g. "<" becomes "&lt;" and not "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
