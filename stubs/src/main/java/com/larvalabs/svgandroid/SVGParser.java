/*
 * Small stand-in for the svg-android library (com.larvalabs.svgandroid), written for this project.
 * It draws the basic shapes that the project's SVG files use: rect, circle and ellipse with a
 * solid fill, optionally grouped with g. Paths, text, gradients, strokes and transforms are not
 * supported.
 */
package com.larvalabs.svgandroid;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayDeque;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SVGParser {

	/**
	 * Parses the raw resource once and returns its picture. The picture is scaled to the screen
	 * density, as getSVGXmlFromResource does.
	 */
	public static SVG getSVGFromResource(Resources resources, int resId) {
		String xml = readRaw(resources, resId);
		SVGHandler handler = new SVGHandler(new Picture());
		handler.setDpi(resources.getDisplayMetrics().densityDpi);
		try {
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new SVGParseException(e);
		}
		return new SVG(handler.picture);
	}

	/**
	 * Only reads the text; SVGXml parses it each time it draws. The dpi passed on is the screen
	 * density.
	 */
	public static SVGXml getSVGXmlFromResource(Resources resources, int resId) {
		String xml = readRaw(resources, resId);
		SVGXml svgXml = new SVGXml(null, null, false, resources.getDisplayMetrics().densityDpi);
		svgXml.setXml(xml);
		return svgXml;
	}

	private static String readRaw(Resources resources, int resId) {
		InputStream in = null;
		try {
			in = resources.openRawResource(resId);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), Charset.forName("UTF-8"));
		} catch (Exception e) {
			throw new SVGParseException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Records the document into picture. Every parse starts a new recording, so one handler can be
	 * reused. Lengths are SVG user units; the picture size is the root width and height multiplied
	 * by dpi / 160, so 160 dpi keeps one unit per pixel.
	 */
	static class SVGHandler extends DefaultHandler {
		private static final float BASE_DPI = 160f;

		final Picture picture;

		private Integer searchColor = null;
		private Integer replaceColor = null;
		private boolean whiteMode = false;
		private float dpi = BASE_DPI;
		private int alpha = 255;
		private PorterDuffColorFilter colorFilter = null;

		private Canvas canvas = null;
		private final ArrayDeque<Style> styles = new ArrayDeque<Style>();
		// Depth inside an element that is not drawn (defs, title, nested svg and the like).
		private int skipDepth = 0;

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

		/** Values of zero or less mean 160, that is no scaling. */
		void setDpi(float dpi) {
			this.dpi = dpi > 0 ? dpi : BASE_DPI;
		}

		void setColorFilter(int color, PorterDuff.Mode mode) {
			colorFilter = new PorterDuffColorFilter(color, mode);
		}

		/** Multiplies the alpha of every fill, 0 to 255. */
		void setAlpha(int alpha) {
			this.alpha = Math.max(0, Math.min(255, alpha));
		}

		@Override
		public void startDocument() {
			finishRecording();
			styles.clear();
			skipDepth = 0;
		}

		@Override
		public void endDocument() {
			finishRecording();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts)
				throws SAXException {
			String name = elementName(localName, qName);
			if (skipDepth > 0) {
				skipDepth++;
				return;
			}
			if (styles.isEmpty()) {
				if (!"svg".equals(name)) {
					throw new SAXException("Root element is not svg: " + name);
				}
				startRoot(atts);
				return;
			}
			if ("g".equals(name)) {
				styles.push(styles.peek().derive(atts));
			} else if ("rect".equals(name) || "circle".equals(name) || "ellipse".equals(name)) {
				Style style = styles.peek().derive(atts);
				drawShape(name, atts, style);
				styles.push(style);
			} else {
				skipDepth = 1;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (skipDepth > 0) {
				skipDepth--;
				return;
			}
			if (!styles.isEmpty()) {
				styles.pop();
				if (styles.isEmpty()) {
					finishRecording();
				}
			}
		}

		private void startRoot(Attributes atts) throws SAXException {
			float[] viewBox = parseViewBox(atts.getValue("viewBox"));
			Float width = parseSize(atts.getValue("width"));
			Float height = parseSize(atts.getValue("height"));
			if (width == null) {
				width = viewBox != null ? viewBox[2] : null;
			}
			if (height == null) {
				height = viewBox != null ? viewBox[3] : null;
			}
			if (width == null || height == null) {
				throw new SAXException("svg needs width and height or a viewBox");
			}
			float scale = dpi / BASE_DPI;
			int pictureWidth = Math.max(1, Math.round(width * scale));
			int pictureHeight = Math.max(1, Math.round(height * scale));
			canvas = picture.beginRecording(pictureWidth, pictureHeight);
			if (viewBox != null && viewBox[2] > 0 && viewBox[3] > 0) {
				// Uniform scale, centred, like the default preserveAspectRatio (xMidYMid meet).
				float s = Math.min(pictureWidth / viewBox[2], pictureHeight / viewBox[3]);
				canvas.translate((pictureWidth - viewBox[2] * s) / 2f,
						(pictureHeight - viewBox[3] * s) / 2f);
				canvas.scale(s, s);
				canvas.translate(-viewBox[0], -viewBox[1]);
			} else {
				canvas.scale(pictureWidth / width, pictureHeight / height);
			}
			styles.push(new Style().derive(atts));
		}

		private void finishRecording() {
			if (canvas != null) {
				picture.endRecording();
				canvas = null;
			}
		}

		private void drawShape(String name, Attributes atts, Style style) throws SAXException {
			Paint paint = createPaint(style);
			if (paint == null) {
				return;
			}
			if ("rect".equals(name)) {
				float x = length(atts, "x");
				float y = length(atts, "y");
				float w = length(atts, "width");
				float h = length(atts, "height");
				if (w <= 0 || h <= 0) {
					return;
				}
				String rxValue = atts.getValue("rx");
				String ryValue = atts.getValue("ry");
				float rx = length(atts, "rx");
				float ry = length(atts, "ry");
				if (rxValue == null) {
					rx = ry;
				}
				if (ryValue == null) {
					ry = rx;
				}
				rx = Math.min(rx, w / 2f);
				ry = Math.min(ry, h / 2f);
				RectF rect = new RectF(x, y, x + w, y + h);
				if (rx > 0 && ry > 0) {
					canvas.drawRoundRect(rect, rx, ry, paint);
				} else {
					canvas.drawRect(rect, paint);
				}
			} else if ("circle".equals(name)) {
				float r = length(atts, "r");
				if (r > 0) {
					canvas.drawCircle(length(atts, "cx"), length(atts, "cy"), r, paint);
				}
			} else {
				float cx = length(atts, "cx");
				float cy = length(atts, "cy");
				float rx = length(atts, "rx");
				float ry = length(atts, "ry");
				if (rx > 0 && ry > 0) {
					canvas.drawOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), paint);
				}
			}
		}

		/** Returns null when nothing is to be drawn (fill none). */
		private Paint createPaint(Style style) {
			if (style.fill == null) {
				return null;
			}
			int rgb = style.fill & 0xFFFFFF;
			if (searchColor != null && replaceColor != null && rgb == (searchColor & 0xFFFFFF)) {
				rgb = replaceColor & 0xFFFFFF;
			}
			if (whiteMode) {
				rgb = 0xFFFFFF;
			}
			int a = Math.round(255f * style.fillOpacity * style.opacity * alpha / 255f);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor((a << 24) | rgb);
			if (colorFilter != null) {
				paint.setColorFilter(colorFilter);
			}
			return paint;
		}

		private static String elementName(String localName, String qName) {
			String name = localName != null && localName.length() > 0 ? localName : qName;
			int colon = name.indexOf(':');
			return colon >= 0 ? name.substring(colon + 1) : name;
		}

		/** A missing attribute is 0. */
		private static float length(Attributes atts, String name) throws SAXException {
			String value = atts.getValue(name);
			if (value == null) {
				return 0f;
			}
			Float f = parseSize(value);
			if (f == null) {
				throw new SAXException("Unsupported length " + name + "=\"" + value + "\"");
			}
			return f;
		}

		/** A plain number or a number in px; anything else (%, em, ...) gives null. */
		private static Float parseSize(String value) {
			if (value == null) {
				return null;
			}
			String v = value.trim();
			if (v.endsWith("px")) {
				v = v.substring(0, v.length() - 2).trim();
			}
			try {
				return Float.parseFloat(v);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		private static float[] parseViewBox(String value) throws SAXException {
			if (value == null) {
				return null;
			}
			String[] parts = value.trim().split("[\\s,]+");
			if (parts.length != 4) {
				throw new SAXException("Bad viewBox \"" + value + "\"");
			}
			float[] result = new float[4];
			try {
				for (int i = 0; i < 4; i++) {
					result[i] = Float.parseFloat(parts[i]);
				}
			} catch (NumberFormatException e) {
				throw new SAXException("Bad viewBox \"" + value + "\"");
			}
			return result;
		}
	}

	/**
	 * Fill state of one element. fill, fill-opacity and opacity are taken from the element (the
	 * style attribute wins over the plain attributes) or inherited from the parent. opacity is
	 * simply multiplied into the children, which is exact for a group of non-overlapping shapes.
	 */
	private static class Style {
		/** RGB, or null for none. */
		Integer fill = 0x000000;
		float fillOpacity = 1f;
		float opacity = 1f;

		Style derive(Attributes atts) {
			Style s = new Style();
			s.fill = fill;
			s.fillOpacity = fillOpacity;
			s.opacity = opacity;
			float ownOpacity = 1f;
			String fillValue = atts.getValue("fill");
			String fillOpacityValue = atts.getValue("fill-opacity");
			String opacityValue = atts.getValue("opacity");
			String styleValue = atts.getValue("style");
			if (styleValue != null) {
				for (String declaration : styleValue.split(";")) {
					int colon = declaration.indexOf(':');
					if (colon < 0) {
						continue;
					}
					String key = declaration.substring(0, colon).trim();
					String value = declaration.substring(colon + 1).trim();
					if ("fill".equals(key)) {
						fillValue = value;
					} else if ("fill-opacity".equals(key)) {
						fillOpacityValue = value;
					} else if ("opacity".equals(key)) {
						opacityValue = value;
					}
				}
			}
			if (fillValue != null) {
				String v = fillValue.trim();
				if ("none".equals(v)) {
					s.fill = null;
				} else {
					Integer rgb = parseHexColor(v);
					// Colours in other notations are ignored, and the inherited fill stays.
					if (rgb != null) {
						s.fill = rgb;
					}
				}
			}
			if (fillOpacityValue != null) {
				s.fillOpacity = parseOpacity(fillOpacityValue, s.fillOpacity);
			}
			if (opacityValue != null) {
				ownOpacity = parseOpacity(opacityValue, 1f);
			}
			s.opacity = opacity * ownOpacity;
			return s;
		}

		/** #rrggbb or #rgb; anything else gives null. */
		private static Integer parseHexColor(String v) {
			if (!v.startsWith("#")) {
				return null;
			}
			String hex = v.substring(1);
			if (hex.length() == 3) {
				hex = new StringBuilder()
						.append(hex.charAt(0)).append(hex.charAt(0))
						.append(hex.charAt(1)).append(hex.charAt(1))
						.append(hex.charAt(2)).append(hex.charAt(2)).toString();
			}
			if (!hex.matches("[0-9a-fA-F]{6}")) {
				return null;
			}
			return Integer.parseInt(hex, 16);
		}

		private static float parseOpacity(String value, float fallback) {
			try {
				float f = Float.parseFloat(value.trim());
				return Math.max(0f, Math.min(1f, f));
			} catch (NumberFormatException e) {
				return fallback;
			}
		}
	}
}
