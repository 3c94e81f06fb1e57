package com.garteren.webcomponent.map;

public interface LayerStringProvider 
{
	/**
	 * The two corner points span the bounding box, and width and height give the requested output
	 * size in pixels.
	 */
	String getData(String name,	long bboxx1, long bboxy1, long bboxx2, long bboxy2, int width, int height);
}
