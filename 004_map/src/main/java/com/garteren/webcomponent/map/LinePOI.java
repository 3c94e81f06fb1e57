package com.garteren.webcomponent.map;

import java.io.Serializable;

public class LinePOI 
	extends POI 
	implements Serializable {
	
	/**
	 * Enable (de-)serialization.
	 */
	static final long serialVersionUID = 4711L;

	/**
	 * The array is stored and returned as passed, so changes by the caller or a receiver show
	 * through.
	 */
	private double[] _lineCoordinates;

	/**
	 * @param x		   : x smart unit
	 * @param y		   : y smart unit
	 * @param description : some additional text about this record
	 * @param origin	  : data origin
	 */
	public LinePOI(double x, double y, String description, String origin, double[] lineCoordinates) {
		// x and y are the POI's anchor point; lineCoordinates holds the line geometry and is not
		// checked for null or length.
		super(x, y, description, origin);
		_lineCoordinates = lineCoordinates;
	}

	public LinePOI(double x, double y, int flexX, int flexY, String description, String origin,
			double[] lineCoordinates) {
		super(x, y, flexX, flexY, description, origin);
		_lineCoordinates = lineCoordinates;
	}

	public double[] getLineCoordinates() {
		return _lineCoordinates;
	}
}
