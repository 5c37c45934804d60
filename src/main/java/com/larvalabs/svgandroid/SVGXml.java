/*
 * Turns a stored SVG document into drawing commands and renders them. The constructor builds one
 * SVGParser.SVGHandler around a fresh Picture, carrying the color swap, white mode and dpi
 * settings; setColorFilter and setAlpha pass straight to that handler. Once setXml supplies the
 * text, draw parses it and scales the result into the rectangle given to setBounds.
 * createPictureDrawable parses it and wraps the handler's picture. Both do nothing while no XML is
 * set.
 */
package com.larvalabs.svgandroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.PictureDrawable;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import ru.rl.android.spkey.core.log.Logger;

public class SVGXml {
	private String xml = null;
	private SVGParser.SVGHandler svgHandler = null;
	/**
	 * Starts as an empty rectangle, so draw needs setBounds with a positive width and height
	 * first.
	 */
	private Rect bounds = null;
	
	SVGXml(Integer searchColor, Integer replaceColor, boolean whiteMode, float dpi) {
		Picture picture = new Picture();
		svgHandler = new SVGParser.SVGHandler(picture);
		svgHandler.setColorSwap(searchColor, replaceColor);
		svgHandler.setWhiteMode(whiteMode);
		svgHandler.setDpi(dpi);
		bounds = new Rect();
	}
	
	public void setColorFilter(int color, PorterDuff.Mode mode) {
		svgHandler.setColorFilter(color, mode);
	}
	
	public void setAlpha(int alpha) {
		svgHandler.setAlpha(alpha);
	}
	
	public void setBounds(int x1, int y1, int x2, int y2) {
		bounds.set(x1, y1, x2, y2);		
	}
	
	void setXml(String xml) {
		this.xml = xml;
	}
	
    public void draw(Canvas canvas) throws SVGParseException {        
        if (xml != null) {
            // Parse SVG XML
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                xr.setContentHandler(svgHandler);
                // The XML is parsed again on every call, into the same handler, from bytes in the
                // platform default charset.
                xr.parse(new InputSource(new ByteArrayInputStream(xml.getBytes())));
            } catch (Exception e) {
            	Logger.error("Parse error: ", e);
            	// Any parser failure is logged and rethrown wrapped, so callers see one exception
            	// type.
            	throw new SVGParseException(e);
            }
            // Draw 
            try {
	            Picture newPicture = new Picture();
	            int width = bounds.width();
	            int height = bounds.height();                             
	            // Both sizes come from bounds: for example, setBounds(10, 20, 110, 70) gives 100
	            // by 50. A zero or negative size makes createBitmap throw, and that ends up as an
	            // SVGParseException.
	            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	            Canvas bitmapCanvas = new Canvas(bitmap);                              
	            Canvas resizeCanvas = newPicture.beginRecording(width, height);                              
	            // drawPicture stretches the parsed picture to fill the bounds rectangle, and this
	            // re-recorded copy is what reaches the caller's canvas.
	            resizeCanvas.drawPicture(svgHandler.picture, bounds);
	            newPicture.endRecording();
	            newPicture.draw(canvas);
            } catch (Exception e) {
            	Logger.error("Draw error: ", e);
            	throw new SVGParseException(e);
            }
        }
    }	
    
    public PictureDrawable createPictureDrawable() {
    	if (xml != null) {
            PictureDrawable result = null;
            // Parse SVG XML
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                xr.setContentHandler(svgHandler);
                xr.parse(new InputSource(new ByteArrayInputStream(xml.getBytes())));
                result = new PictureDrawable(svgHandler.picture);
            } catch (Exception e) {
            	Logger.error("Parse error: ", e);
            	// This method declares no throws clause yet can throw SVGParseException, so that
            	// exception is unchecked.
            	throw new SVGParseException(e);
            }
            return result;
        }
    	// Without XML the caller gets null rather than an empty drawable.
    	return null;
    }
}
