/*
 * Carries one client log entry: a numeric severity, the message text, an indent width, and the
 * throwable and stack already reduced to strings. The level constants are ordered so that a higher
 * value means a more severe entry.
 */
package com.garteren.webcomponent.common.log;

public class LogEvent {
		
	/**
	 * LEVEL_ALL and LEVEL_OFF have no name in getLevelAsString, so they print as their numbers.
	 */
	public static final int LEVEL_ALL = 0;
	public static final int LEVEL_DEBUG = 200;
	public static final int LEVEL_INFO = 500;
	public static final int LEVEL_WARN = 600;
	public static final int LEVEL_ERROR = 700;
	public static final int LEVEL_FATAL = 800;
	public static final int LEVEL_OFF = 1000;

	private int mLevel;

	private String mMessage;

	/**
	 * Holds a text form rather than a Throwable object, so the event can be filled from plain
	 * string data.
	 */
	private String mThrowable;

	private String mStack;

	/**
	 * Specifies the indentation level, that's the number of space characters
	 * put in front of the message.
	 */
	private int mIndent;

	
	public int getIndent() {
		return mIndent;
	}

	public void setIndent(int indent) {
		mIndent = indent;
	}

	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int level) {
		mLevel = level;
	}
	
	/**
	 * Maps the five named levels to their labels; any other value, such as 1000 or 350, comes back
	 * as its decimal digits.
	 */
	public String getLevelAsString() {
		switch(mLevel) {
		case LEVEL_DEBUG:
			return "DEBUG";
		case LEVEL_INFO:
			return "INFO";
		case LEVEL_WARN:
			return "WARN";
		case LEVEL_ERROR:
			return "ERROR";
		case LEVEL_FATAL:
			return "FATAL";
		default:
			return Integer.toString(mLevel); 
		}
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getThrowable() {
		return mThrowable;
	}

	public void setThrowable(String throwable) {
		mThrowable = throwable;
	}

	public String getStack() {
		return mStack;
	}

	public void setStack(String stack) {
		mStack = stack;
	}
	
}
