/*
 * Converts map points between Mercator meters, Smart Units, tile and pixel coordinates and
 * geographic degrees × 10^5. A static table of tile widths covers 24 zoom levels. Every level
 * parameter indexes that table, so it must be 0 to 23, or an ArrayIndexOutOfBoundsException
 * follows.
 */
package com.garteren.webcomponent.map;

public class CoordUtil {
    private static double TILE_WIDTHS[] = new double[24];
    public static final double SMART_UNIT = 4.809543;
    private static double SMART_OFFSET;
    private static int TILE_WIDTH; // in pixels
    
    static {
        // tile widths in Smart Units per zoom level, growing geometrically
        // up to the maximum world size
        double MAX_WORLD_SIZE = 1040384.0; // in Smart Units
        double SCALE_MULT = 1.5874;
        // Each level is 1.5874 times wider than the one below, and level 23 equals MAX_WORLD_SIZE.
        // Level 0 is therefore MAX_WORLD_SIZE / 1.5874^23.
        double minwidth = MAX_WORLD_SIZE / Math.pow(SCALE_MULT, TILE_WIDTHS.length - 1);
        for (int i = 0; i < TILE_WIDTHS.length; i++) {
            TILE_WIDTHS[i] = minwidth * Math.pow(SCALE_MULT, i);
        }
        
        SMART_OFFSET = 20015087.0;
        TILE_WIDTH = 256;
    }

    public static long correctMercatorCoordinate(long merc) {
        if (merc < (-SMART_OFFSET) || (merc > SMART_OFFSET)) {
            // This wraps into [-SMART_OFFSET, SMART_OFFSET]. For example, 30000000 becomes
            // 30000000 − 40030174 = −10030174.
            merc = (long) Math.IEEEremainder(merc, SMART_OFFSET * 2.0);
        }
        return merc;
    }

    public static long correctMercatorCoordinate(long merc, long min) {
        if (merc < (-SMART_OFFSET) || (merc > SMART_OFFSET)) {
            merc = (long) Math.IEEEremainder(merc, SMART_OFFSET * 2.0);
        }
        // The wrapped value is shifted up by one world width when it falls below min. With min=0,
        // −10030174 becomes 30000000.
        if (merc < min) {
            merc = (long) (merc + SMART_OFFSET * 2.0);
        }
        return merc;
    }

    /**
     * The Smart Offset is used to convert Mercator coordinates to Smartunits
     * and vice-versa.
     * 
     * @param mercPoint
     *            Mercator coordinate
     * @return Smartunit coordinate
     */
    public static Point mercator2SmartUnit(Point mercPoint) {
        // The western edge, x = −20015087, maps to Smart Unit 0.
        return new Point((mercPoint.getX() + SMART_OFFSET) / SMART_UNIT, (mercPoint.getY() + SMART_OFFSET) / SMART_UNIT);
    }

    public static Point smartUnit2Mercator(Point suPoint) {
        return new Point(suPoint.getX() * SMART_UNIT - SMART_OFFSET, suPoint.getY() * SMART_UNIT - SMART_OFFSET);
    }

    public static Point mercator2GeoDecimal(Point mercPoint) {
        // in fractions of a degree * 10^-5
        double EARTH_RADIUS = 6371000.0;
        double HALF_PI = 1.5707963267948966, QUARTER_PI = HALF_PI / 2.0;
        double mxf = mercPoint.getX();
        double myf = mercPoint.getY();

        double lambda = 180.0 / Math.PI * (mxf / EARTH_RADIUS);
        // Dividing by 0.5 doubles the angle, giving 2·atan(e^(y/R)) − π/2 in degrees. The origin
        // maps to (0, 0).
        double phip = 180.0 / Math.PI * (Math.atan(Math.exp(myf / EARTH_RADIUS)) - QUARTER_PI) / 0.5;
        return new Point(lambda * 100000.0, phip * 100000.0);
    }

    public static Point geoDecimal2Mercator(Point geoPoint) {
        // in fractions of a degree * 10^-5
        double EARTH_RADIUS = 6371000.0;
        double HALF_PI = 1.5707963267948966, QUARTER_PI = HALF_PI / 2.0;
        double long0 = 0.0;

        double lambda = geoPoint.getX() / 100000.0;
        double phi = geoPoint.getY() / 100000.0;

        // 0.017453292519943295 is π/180. For example, x = 1000000 (10°) gives about 1111949
        // meters.
        return new Point(EARTH_RADIUS * (0.017453292519943295 * (lambda - long0)), EARTH_RADIUS
                * Math.log(Math.tan(QUARTER_PI + 0.017453292519943295 * phi * 0.5)));
    }

    public static Point smartUnit2Tile(Point suPoint, int level) {
        double tilewidth = TILE_WIDTHS[level];
        return new Point(suPoint.getX() / tilewidth, suPoint.getY() / tilewidth);
    }

    public static Point tile2SmartUnit(Point tilePoint, int level) {
        double tilewidth = TILE_WIDTHS[level];
        return new Point(tilePoint.getX() * tilewidth, tilePoint.getY() * tilewidth);
    }

    public static int tile2TileId(Point tilePoint) {
        // The integer parts of x and y are packed into the high and low 16 bits. Tile (3.7, 5.2)
        // gives 3<<16 | 5 = 196613. Values above 65535 wrap.
        return ((((int) tilePoint.getX()) & 0x0ffff) << 16) | (((int) tilePoint.getY()) & 0x0ffff);
    }

    public static Point tileId2Tile(int tileId) {
        // The unsigned shift keeps x non-negative even when bit 31 is set.
        return new Point(tileId >>> 16, tileId & 0xFFFF);
    }

    public static Point smartUnit2Pixel(Point suPoint, int level) {
        double tilewidth = TILE_WIDTHS[level];
        // Tile coordinates are scaled by TILE_WIDTH, so each whole tile spans 256 pixels.
        return new Point(suPoint.getX() / tilewidth * TILE_WIDTH, suPoint.getY() / tilewidth * TILE_WIDTH);
    }

    public static Point pixel2SmartUnit(Point pixPoint, int level) {
        double tilewidth = TILE_WIDTHS[level];
        return new Point(pixPoint.getX() * tilewidth / TILE_WIDTH, pixPoint.getY() * tilewidth / TILE_WIDTH);
    }

    public static double smartUnitToPixels(double suDistance, int zoomLevel) {
        return (suDistance * TILE_WIDTH) / TILE_WIDTHS[zoomLevel];
    }
}
