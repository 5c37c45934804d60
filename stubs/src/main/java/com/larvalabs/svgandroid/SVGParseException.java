/*
 * Small stand-in for the svg-android library (com.larvalabs.svgandroid), written for this project.
 * This exception reports a failure to read or parse an SVG. It is unchecked, because callers load icons without try/catch.
 */
package com.larvalabs.svgandroid;

public class SVGParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SVGParseException(Throwable cause) {
		super(cause);
	}
}
