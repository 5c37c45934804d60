/*
 * Small stand-in for the svg-android library (com.larvalabs.svgandroid), written for this project.
 * It draws what the project's SVG files hold: an svg root with a width and a height, and rect and
 * circle shapes with a solid #rrggbb fill. Anything else in a file is not drawn.
 */
package com.larvalabs.svgandroid;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SVGParser {

	/**
	 * Parses the raw resource once and returns its picture, scaled to the screen density.
	 */
	public static SVG getSVGFromResource(Resources resources, int resId) {
		SVGHandler handler = new SVGHandler(new Picture());
		// Records at the root's size times density / 160, where the library's parser keeps the
		// document's own size.
		handler.setDpi(resources.getDisplayMetrics().densityDpi);
		try {
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(readRaw(resources, resId))));
		} catch (Exception e) {
			throw new SVGParseException(e);
		}
		return new SVG(handler.picture);
	}

	/**
	 * Only reads the text; SVGXml parses it each time it draws, at the screen density.
	 */
	public static SVGXml getSVGXmlFromResource(Resources resources, int resId) {
		SVGXml svgXml = new SVGXml(null, null, false, resources.getDisplayMetrics().densityDpi);
		svgXml.setXml(readRaw(resources, resId));
		return svgXml;
	}

	private static String readRaw(Resources resources, int resId) {
		try {
			InputStream in = resources.openRawResource(resId);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new SVGParseException(e);
		}
	}

	/**
	 * Records the document into picture; every parse starts a new recording, so one handler can
	 * be reused. The picture is the root's width and height times dpi / 160.
	 */
	static class SVGHandler extends DefaultHandler {
		final Picture picture;

		private Integer searchColor = null;
		private Integer replaceColor = null;
		private boolean whiteMode = false;
		private float dpi = 160f;
		private int alpha = 255;
		private PorterDuffColorFilter colorFilter = null;
		private Canvas canvas = null;

		SVGHandler(Picture picture) {
			this.picture = picture;
		}

		void setColorSwap(Integer searchColor, Integer replaceColor) {
			this.searchColor = searchColor;
			this.replaceColor = replaceColor;
		}

		void setWhiteMode(boolean whiteMode) {
			this.whiteMode = whiteMode;
		}

		void setDpi(float dpi) {
			this.dpi = dpi;
		}

		void setColorFilter(int color, PorterDuff.Mode mode) {
			colorFilter = new PorterDuffColorFilter(color, mode);
		}

		void setAlpha(int alpha) {
			this.alpha = alpha;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			if ("svg".equals(qName)) {
				float scale = dpi / 160f;
				canvas = picture.beginRecording(Math.round(number(atts, "width") * scale),
						Math.round(number(atts, "height") * scale));
				canvas.scale(scale, scale);
			} else if (canvas != null && !"none".equals(atts.getValue("fill"))) {
				// Only rect and circle are drawn, where the library also draws path, line,
				// ellipse, polygon and polyline shapes and groups.
				if ("rect".equals(qName)) {
					float x = number(atts, "x"), y = number(atts, "y");
					canvas.drawRect(x, y, x + number(atts, "width"), y + number(atts, "height"), paint(atts));
				} else if ("circle".equals(qName)) {
					canvas.drawCircle(number(atts, "cx"), number(atts, "cy"), number(atts, "r"), paint(atts));
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("svg".equals(qName) && canvas != null) {
				picture.endRecording();
				canvas = null;
			}
		}

		/** A missing attribute is 0. */
		private static float number(Attributes atts, String name) {
			String value = atts.getValue(name);
			// A unit such as px makes Float.parseFloat throw, ending the parse with
			// SVGParseException; the library strips a px suffix.
			return value == null ? 0f : Float.parseFloat(value);
		}

		/** The fill (black when none is given) after colour swap and white mode, with alpha and filter. */
		private Paint paint(Attributes atts) {
			// Reads only the fill attribute, where the library also takes fill from a style
			// attribute.
			String fill = atts.getValue("fill");
			int rgb = fill == null ? 0 : Color.parseColor(fill) & 0xFFFFFF;
			if (searchColor != null && replaceColor != null && rgb == (searchColor & 0xFFFFFF)) {
				rgb = replaceColor & 0xFFFFFF;
			}
			if (whiteMode) {
				rgb = 0xFFFFFF;
			}
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor((alpha << 24) | rgb);
			paint.setColorFilter(colorFilter);
			return paint;
		}
	}
}
