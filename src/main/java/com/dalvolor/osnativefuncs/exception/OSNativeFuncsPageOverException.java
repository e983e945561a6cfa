/*
 * Checked exception with no message or cause, so callers can tell the condition only by its type.
 */
package com.dalvolor.osnativefuncs.exception;

/**
 * Thrown when a web page capture would exceed the page limit.
 */
public class OSNativeFuncsPageOverException extends Exception {
	public OSNativeFuncsPageOverException() {
		super();
	}
}
