/*
 * Serializable value object for one point of interest. It holds double map coordinates, optional
 * integer flex values, a description and an origin, and offers only getters.
 */
package com.garteren.webcomponent.map;

import java.io.Serializable;

/**
 * An object of this class contains information about a point of interest.
 */
public class POI implements Serializable {
	static final long serialVersionUID = 4711;

	private double _x;
	private double _y;
	/**
	 * The four-argument constructor leaves both flex values at 0.
	 */
	private int _flexX = 0;
	private int _flexY = 0;
	private String _description;
	private String _origin;

	public POI(double x, double y, String description, String origin) {
		_x = x;
		_y = y;
		_description = description;
		_origin = origin;
	}

	public POI(double x, double y, int flexX, int flexY, String description, String origin) {
		_x = x;
		_y = y;
		_flexX = flexX;
		_flexY = flexY;
		_description = description;
		_origin = origin;
	}

	public double getX() {
		return _x;
	}

	public double getY() {
		return _y;
	}

	public int getFlexX() {
		return _flexX;
	}

	public int getFlexY() {
		return _flexY;
	}

	public String getDescription() {
		return _description;
	}

	public String getOrigin() {
		return _origin;
	}
}
