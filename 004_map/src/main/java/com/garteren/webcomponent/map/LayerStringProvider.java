package com.garteren.webcomponent.map;

public interface LayerStringProvider 
{
	/**
	 * Left, right, top and bottom span the bounding box, and width and height give the requested output
	 * size in pixels.
	 */
	String getData(String name,	long left, long right, long top, long bottom, int width, int height);
}
