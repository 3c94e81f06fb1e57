package com.garteren.webcomponent.map;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class GoogleMapsLoader {

	private static int TILE_WIDTH_IN_PIXELS = 512;
	/**
	 * Zoom base is the tile width at zoom level 0 in smart units; each zoom step halves it.
	 */
	private static double ZOOM_BASE;
	
	static
	{
		// Smart units per degree of longitude, measured between 0 and 45 degrees
		// (geo coordinates are given in 1/100000 degrees). The tile width at
		// zoom level 0 is derived from it with the factor 360 / 256.
		Point geo1 = new Point(0.0, 0.0);
		// 4.5E06 is 45 degrees in 1/100000-degree units.
		Point geo2 = new Point(4.5E06, 0.0);
		Point su1 = CoordUtil.mercator2SmartUnit(CoordUtil.geoDecimal2Mercator(geo1));
		Point su2 = CoordUtil.mercator2SmartUnit(CoordUtil.geoDecimal2Mercator(geo2));
		double suPerDegree = (su2.getX() - su1.getX()) / 45.0;
		// 1.40625 is 360 / 256.
		ZOOM_BASE = 1.40625 * suPerDegree * TILE_WIDTH_IN_PIXELS;
	}

	/**
	 * Width of a Google Map tile in SmartUnits. This differs depending on pixel width of the returned image
	 * and the current zoom level.
	 */
	public static double getTileWidth(double zoomLevel)
	{
		return ZOOM_BASE / Math.pow(2, zoomLevel);
	}

	/**
	 * Return Google Map zoom level for a given tile width (see getTileWidth)
	 */
	public static double getZoomLevel(double tileWidth)
	{
		// Inverse of getTileWidth: if tileWidth equals ZOOM_BASE / 8, the result is log2(8) = 3.
		return Math.log(ZOOM_BASE / tileWidth) / Math.log(2);
	}

	/**
	 * Return pixel coordinate for smart unit coordinates
	 * using the given tile width.
	 */
	public static Point pixelForSmartUnitWithTileWidth(Point su, double tileWidth)
	{
		return new Point(su.getX() / tileWidth * TILE_WIDTH_IN_PIXELS, su.getY() / tileWidth * TILE_WIDTH_IN_PIXELS);
	}

	/**
	 * Return pixel coordinate for smart unit coordinates
	 * using the given zoom level
	 */
	public static Point pixelForSmartUnit(Point su, double zoomLevel)
	{
		return pixelForSmartUnitWithTileWidth(su, getTileWidth(zoomLevel));
	}

	/**
	 * Return Smart Unit coordinates for tile coordinates (in the tiling scheme used by Google Maps)
	 * and zoom level
	 */
	public static Point smartUnitForTile(Point tile, double zoomLevel)
	{
		double tileWidth = getTileWidth(zoomLevel);
		return new Point(tile.getX() * tileWidth, tile.getY() * tileWidth);
	}

	/**
	 * Return Smart Unit coordinates for tile coordinates (in the tiling scheme used by Google Maps)
	 * and zoom level
	 */
	public static Point smartUnitForTile(int tileX, int tileY, double zoomLevel)
	{
		double tileWidth = getTileWidth(zoomLevel);
		return new Point(tileX * tileWidth, tileY * tileWidth);
	}

	/**
	 * Load the image from the given URL; responses of 512 KB or more are rejected
	 */
	private static Image loadImage(HttpClient httpClient, String url) throws HttpException, IOException 
	{
		GetMethod getMethod = new GetMethod(url);
		try
		{
			int status = httpClient.executeMethod(getMethod);

			// The fixed 512 KB buffer is the size limit. A response that fills it exactly is already
			// treated as too large.
			byte[] buffer = new byte[512 * 1024];
			int offset = 0;
			InputStream responseStream = getMethod.getResponseBodyAsStream();
			boolean responseSizeOK = true;
			while(true)
			{
				// Once the limit is hit, the rest of the body is still read and discarded, so the
				// stream reaches its end before the exception is thrown.
				if(!responseSizeOK)
				{
					if (responseStream.read(buffer, 0, buffer.length) == -1) break;
				}
				else
				{
					int bytesread = responseStream.read(buffer, offset, buffer.length - offset);
					if (bytesread == -1) break;
					offset += bytesread;
					if (offset == buffer.length)
						responseSizeOK = false;
				} 
			}
			// The status is checked only after the body has been consumed.
			if(status != HttpStatus.SC_OK)
			{
				throw new HttpException("HttpClient returned status " + status);
			}
			if(!responseSizeOK)
			{
				throw new HttpException("Response too large");
			}
			// ImageIO.read returns null for data it cannot decode; that null reaches drawImage.
			return ImageIO.read(new ByteArrayInputStream(buffer, 0, offset));
		}
		finally
		{
			getMethod.releaseConnection();
		}
	}

	/**
	 * Get the Map image for the given SmartUnit bounding box
	 */
	public static BufferedImage getMapImage(HttpClient httpClient, String apiKey, Point suBottomLeft, Point suTopRight, int width, int height, boolean roundZoomLevel) throws HttpException, IOException
	{
		BufferedImage resultImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D gfx = resultImage.createGraphics();

		Point suCenter = new Point((suBottomLeft.getX() + suTopRight.getX()) / 2, (suBottomLeft.getY() + suTopRight.getY()) / 2);
		// Compute zoom levels and pixel coords
		double suPerPixel = Math.max((suTopRight.getX() - suBottomLeft.getX()) / width, (suTopRight.getY() - suBottomLeft.getY()) / height);
		double visibleZoomLevel = getZoomLevel(suPerPixel * TILE_WIDTH_IN_PIXELS);
		// Tiles are fetched at an integer zoom level, while placement uses the fractional
		// visibleZoomLevel, so tiles are scaled to fit the requested box.
		int zoomLevel = (int)(roundZoomLevel ? Math.round(visibleZoomLevel) : Math.floor(visibleZoomLevel));
		// Zoom levels < 0 or > 19 currently are not supported
		if(zoomLevel < 0)
			zoomLevel = 0;
		else if(zoomLevel > 19)
			zoomLevel = 19;
		Point pixelCenter = pixelForSmartUnit(suCenter, zoomLevel);
		// The asked box measured in pixels of the fetched zoom level
		double zoomFactor = Math.pow(2, zoomLevel - visibleZoomLevel);
		double pixelLeft = pixelCenter.getX() - width * zoomFactor / 2.0;
		double pixelBottom = pixelCenter.getY() - height * zoomFactor / 2.0;
		// IEEEremainder can return a negative result; adding the tile width gives an offset in the
		// range [0, 512).
		double tileOffsetLeft = Math.IEEEremainder(pixelLeft, TILE_WIDTH_IN_PIXELS);
		if (tileOffsetLeft < 0)
			tileOffsetLeft += TILE_WIDTH_IN_PIXELS;
		double tileOffsetBottom = Math.IEEEremainder(pixelBottom, TILE_WIDTH_IN_PIXELS);
		if (tileOffsetBottom < 0)
			tileOffsetBottom += TILE_WIDTH_IN_PIXELS;

		// Number of tiles needed
		int tileXCount = (int)Math.ceil((tileOffsetLeft + width * zoomFactor) / TILE_WIDTH_IN_PIXELS);
		int tileYCount = (int)Math.ceil((tileOffsetBottom + height * zoomFactor) / TILE_WIDTH_IN_PIXELS);
		// Start tile
		int startTileX = (int)Math.floor(pixelLeft / TILE_WIDTH_IN_PIXELS);
		int startTileY = (int)Math.floor(pixelBottom / TILE_WIDTH_IN_PIXELS);

		// Target positions are measured from the center at the visible zoom level, so rounding
		// errors of different tiles do not add up.
		Point pixelVisibleCenter = pixelForSmartUnit(suCenter, visibleZoomLevel);

		// Build and insert images
		for(int y = 0; y < tileYCount; y++)
		{
			for(int x = 0; x < tileXCount; x++)
			{
				int tileX = startTileX + x;
				int tileY = startTileY + y;
				Point tileSuBottomLeft = smartUnitForTile(tileX, tileY, zoomLevel);
				Point tileSuTopRight = smartUnitForTile(tileX + 1, tileY + 1, zoomLevel);
				Point tileSuCenter = new Point((tileSuBottomLeft.getX() + tileSuTopRight.getX()) / 2,
					(tileSuBottomLeft.getY() + tileSuTopRight.getY()) / 2);
				Point tilePixelBottomLeft = pixelForSmartUnit(tileSuBottomLeft, visibleZoomLevel);
				Point tilePixelTopRight = pixelForSmartUnit(tileSuTopRight, visibleZoomLevel);
				// Both corners are rounded before the width is taken, so neighbouring tiles share
				// their edge pixel and no gaps appear.
				tilePixelBottomLeft = new Point(Math.round(tilePixelBottomLeft.getX()), Math.round(tilePixelBottomLeft.getY()));
				tilePixelTopRight = new Point(Math.round(tilePixelTopRight.getX()), Math.round(tilePixelTopRight.getY()));
				int targetX = (int)Math.round(width / 2.0 + tilePixelBottomLeft.getX() - pixelVisibleCenter.getX());
				// Y is flipped here because image rows grow downward while smart units grow
				// upward.
				int targetY = (int)Math.round(height / 2.0 - tilePixelTopRight.getY() + pixelVisibleCenter.getY());
				int targetWidth = (int)(tilePixelTopRight.getX() - tilePixelBottomLeft.getX());
				int targetHeight = (int)(tilePixelTopRight.getY() - tilePixelBottomLeft.getY());
				if(targetX >= width || targetY >= height || targetX + targetWidth <= 0 || targetY + targetHeight <= 0)
					continue; // Not visible
				Point tileGeoCenter = CoordUtil.mercator2GeoDecimal(CoordUtil.smartUnit2Mercator(tileSuCenter));
				// Converts from 1/100000 degrees to decimal degrees; the URL expects latitude
				// first, then longitude.
				tileGeoCenter = new Point(tileGeoCenter.getX() / 100000, tileGeoCenter.getY() / 100000);
				String url = "http://maps.google.com/staticmap?center=" +
					tileGeoCenter.getY() + "," + tileGeoCenter.getX() + "&zoom=" + zoomLevel + "&size=" +
					TILE_WIDTH_IN_PIXELS + "x" + TILE_WIDTH_IN_PIXELS + "&key=" + apiKey;
				Image tileImage = loadImage(httpClient, url);
				gfx.drawImage(tileImage, targetX, targetY, targetWidth, targetHeight, null);
			}
		}
		return resultImage;
	}
}
