/*
 * Turns one tile's JSON into a PNG image on a Java2D canvas scaled from a 256-unit tile space to
 * the requested pixel size. The stream-based writeTileAsPng picks a background, then calls
 * getStyles to resolve the style list, parseCoords to decode the "c" string into CoordItem point
 * lists, and drawElements to walk the "e" string and send each element to renderPolygon,
 * renderLine or renderText by its type letter. The finished image is written with ImageIO. The
 * strings share one compact number code: a letter gives the sign and first digit, and any
 * following decimal digits continue the value. Values are mostly deltas from the previous value.
 * The TypefaceRenderer held by the instance draws all text, and the static colour patterns are
 * shared by every instance.
 */
package com.garteren.vectormaps;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

/**
 * Renders encoded vector tiles to PNG images using Java2D.
 */
public class VectorTileRenderer {

	// Size of each element array when parsing the tile coordinates
	private static final int PARSE_BUFFER_INCREMENT = 1000;
	
	// Command to start a new polygon in a tile
	private static final char COMMAND_MOVETO = 'm';
	// Command to continue drawing: draw a line from last coordinate to new coordinate
	private static final char COMMAND_LINETO = 'l';

	// Width and height of the tile coordinate space
	private static final double NATIVE_TILE_SIZE = 256.0;
	
	// Used when no tile is given
	private static final JSONObject EMPTY_JSON_OBJECT = new JSONObject();

	// Patterns for matching colors
	private static Pattern mColorPatternRGB = Pattern.compile(" *rgb *\\( *(\\d+) *, *(\\d+) *, *(\\d+) *\\) *");
	/**
	 * The alpha group accepts forms such as ".5" or "0.75", and a leading sign passes the regex;
	 * parseColor passes the value to Color, which accepts only 0 to 1.
	 */
	private static Pattern mColorPatternRGBA = Pattern.compile(" *rgba *\\( *(\\d+) *, *(\\d+) *, *(\\d+) *, *([-+]?[0-9]*\\.?[0-9]+) *\\) *");


	/**
	 * Set once in the constructor and used by renderText for glyph drawing, text width and cap
	 * height.
	 */
	private TypefaceRenderer mTypefaceRenderer;

	/**
	 * Delegates with null, so the bundled font below is loaded.
	 */
	public VectorTileRenderer() throws IOException {
		this(null);
	}
	public VectorTileRenderer(TypefaceRenderer typefaceRenderer) throws IOException {
		// Fall back to the bundled font
		if(typefaceRenderer == null) {
			// A relative resource name resolves against this class's package on the classpath.
			InputStream fontStream = getClass().getResourceAsStream("fonts/dejavu_sans_condensed.typeface.js");
			typefaceRenderer = new TypefaceRenderer(fontStream);
		}
		mTypefaceRenderer = typefaceRenderer;
		
		// Create a throwaway graphics context once up front
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		// The image and its context go out of scope at once; the constructor keeps nothing from
		// them.
		img.createGraphics();
	}

	/**
	 * File and OutputStream overloads that omit arguments pass overZoom 1, offsets 0 and no
	 * profiler, so the whole tile is drawn at tileSize pixels.
	 */
	public void writeTileAsPng(File imgFile, JSONObject tile, JSONObject stylesJson, int tileSize,
							   SymbolProvider symbolProvider) throws IOException {
		writeTileAsPng(imgFile, tile, stylesJson, tileSize, symbolProvider, 1, 0, 0, null);
	}

	public void writeTileAsPng(File imgFile, JSONObject tile, JSONObject stylesJson, int tileSize,
							   SymbolProvider symbolProvider, Profiler profiler) throws IOException {
		writeTileAsPng(imgFile, tile, stylesJson, tileSize, symbolProvider, 1, 0, 0, profiler);
	}

	public void writeTileAsPng(File imgFile, JSONObject tile, JSONObject stylesJson, int tileSize,
							   SymbolProvider symbolProvider, int overZoom, int overOffsetX, int overOffsetY) throws IOException {
		writeTileAsPng(imgFile, tile, stylesJson, tileSize, symbolProvider, overZoom, overOffsetX, overOffsetY, null);
	}

	/**
	 * Creating the FileOutputStream truncates an existing file. The stream is closed quietly in
	 * the finally block even when rendering or encoding throws, so a failed render can leave a
	 * partial file behind.
	 */
	public void writeTileAsPng(File imgFile, JSONObject tile, JSONObject stylesJson, int tileSize,
							   SymbolProvider symbolProvider, int overZoom, int overOffsetX, int overOffsetY, Profiler profiler) throws IOException {

		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(imgFile);
			if(profiler != null) {
				profiler.addPoint("Creating FileOutputStream to " + imgFile.getName());
			}
			writeTileAsPng(stream, tile, stylesJson, tileSize, symbolProvider, overZoom, overOffsetX, overOffsetY, profiler);
		} finally {
			IOUtils.closeQuietly(stream);
		}
		
	}

	public void writeTileAsPng(OutputStream os, JSONObject tile, JSONObject stylesJson, int tileSize,
							   SymbolProvider symbolProvider) throws IOException {

		writeTileAsPng(os, tile, stylesJson, tileSize, symbolProvider, 1, 0, 0, null);
	}

	public void writeTileAsPng(OutputStream os, JSONObject tile, JSONObject stylesJson, int tileSize,
							   SymbolProvider symbolProvider, int overZoom, int overOffsetX, int overOffsetY) throws IOException {

		writeTileAsPng(os, tile, stylesJson, tileSize, symbolProvider, overZoom, overOffsetX, overOffsetY, null);
	}

	/**
	 * Does the real work; every other overload ends here. The caller keeps ownership of os, which
	 * is written to but never closed.
	 */
	public void writeTileAsPng(OutputStream os, JSONObject tile, JSONObject stylesJson, int tileSize,
			SymbolProvider symbolProvider, int overZoom, int overOffsetX, int overOffsetY, Profiler profiler) throws IOException {
		// A null tile has none of the "e", "c" and "s" keys, so only the background is painted;
		// with no global "b" either, the PNG is fully transparent.
		if(tile == null) {
			tile = EMPTY_JSON_OBJECT;
		}
		
		// Background color from the tile...
		Color bgColor = parseColor(tile.optString("b", null), null);
		// ...otherwise from the global styles
		if(bgColor == null && stylesJson != null) {
			// The tile's own "b" wins; the global value is used only when the tile has none. A
			// malformed colour string throws from parseColor.
			bgColor = parseColor(stylesJson.optString("b", null), null);
		}
		// Transparent image when no background color is given
		final int imgType = bgColor == null ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		
		// Initialize an image of "tileSize" in width and "tileSize" in height
		BufferedImage img = new BufferedImage(tileSize, tileSize, imgType);
		// Rendering hints are applied before any drawing so that fills, strokes and glyphs are all
		// antialiased.
		Graphics2D ctx = img.createGraphics();
		// Smooth rendering of curves and rotated texts
		ctx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		ctx.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		ctx.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		// Scale the tile coordinate space to the image, enlarged by overZoom
        double scale = (overZoom * tileSize) / NATIVE_TILE_SIZE;
		// Everything after this draws in 256-unit tile coordinates. Example: tileSize 512 with
		// overZoom 2 gives scale 4, so one tile unit becomes four pixels and only a quarter of the
		// tile fits the image.
		ctx.scale(scale, scale);
        if(overOffsetX != 0 || overOffsetY != 0) {
            // Shift to the requested part of the enlarged tile
            final double tilePosX = overOffsetX * NATIVE_TILE_SIZE / overZoom;
            final double tilePosY = overOffsetY * NATIVE_TILE_SIZE / overZoom;
            // Offsets count image-sized steps across the enlarged tile. With overZoom 2 and
            // overOffsetX 1, tilePosX = 1*256/2 = 128, so the right half of the tile fills the
            // image.
            ctx.translate(-1.0 * tilePosX, -1.0 * tilePosY);
        }
        
		if(bgColor != null) {
			ctx.setPaint(bgColor);
			// The rectangle is in tile units after scaling and translating, so it covers the whole
			// visible part of the tile.
			ctx.fillRect(0, 0, (int)NATIVE_TILE_SIZE, (int)NATIVE_TILE_SIZE);
		}
		if(profiler != null) {
			profiler.addPoint("Initializing tile buffer");
		}
		
		// All three keys must be present, or nothing but the background is drawn. getStyles must
		// run before parseCoords and drawElements, which index into its result.
		if(tile.has("e") && tile.has("c") && tile.has("s")) {
			JSONArray styles = getStyles(tile, stylesJson);
			if(profiler != null) {
				profiler.addPoint("Getting styles");
			}
			
			List<CoordItem> coords = parseCoords(tile, styles);
			if(profiler != null) {
				profiler.addPoint("Parsing coordinates");
			}
			
			drawElements(ctx, tile, styles, coords, symbolProvider, tileSize);
			if(profiler != null) {
				profiler.addPoint("Rendering tile");
			}
		}
		
		// The PNG encoder writes straight into the caller's stream.
		ImageIO.write(img, "png", os);
		if(profiler != null) {
			profiler.addPoint("Writing tile as PNG");
		}
	}

	/**
	 * Decodes the "c" string with a five-state machine into a list of CoordItem, one per
	 * ':'-separated group, with each point stored as absolute integers plus a moveto or lineto
	 * command. Example: "A5B3" starts in LOOKING_FOR_COMMAND, where 'A' selects moveto and is read
	 * again. As the X sign, 'A' gives digit 0, and '5' makes x 5. 'B' ends X and gives y 1, and
	 * '3' makes y 13. Because that is the last character, point (5,13) is added. The element index
	 * in drawElements refers to positions in the returned list.
	 */
	private List<CoordItem> parseCoords(JSONObject tile, JSONArray styles) {
		final int LOOKING_FOR_COMMAND = 0;
		final int LOOKING_FOR_SIGN_X = 1;
		final int LOOKING_FOR_X = 2;
		final int LOOKING_FOR_SIGN_Y = 3;
		final int LOOKING_FOR_Y = 4;
		int parseState = LOOKING_FOR_COMMAND;

		List<CoordItem> parsedCoords = new ArrayList<CoordItem>();
		int[] xValuesBuffer = null, yValuesBuffer = null;
		char[] commandsBuffer = null;
		int parsedCoordLength = 0;

		String coordStrings = tile.getString("c");
		int length = coordStrings.length();

        // Coordinates are delta-encoded; the running values and signs are reset at each ':' separator
		int lastX = 0, lastY = 0;
		// These sign flags persist between points and are flipped by each K to S letter, so a
		// negative delta stays negative until the next such letter.
		boolean lastDeltaXNegative = false, lastDeltaYNegative = false;
		int x = 0, y = 0;
		char currentCommand = COMMAND_MOVETO;

		for(int i=0; i<length; ++i) {
			char c = coordStrings.charAt(i);
			boolean addElement = false;
			
			if(parseState == LOOKING_FOR_COMMAND) {
				// COMMAND_MOVETO or COMMAND_LINETO
				if(c == ',') {
					// A comma forces a moveto for the next point. A comma as the last character
					// still adds a point with zero deltas, which repeats the previous position.
					currentCommand = COMMAND_MOVETO;
					if(i == length-1) {
						addElement = true;
					} else {
						parseState = LOOKING_FOR_SIGN_X;
					}
					x = 0;
					y = 0;
				} else if(c >= 'A' && c <= 'J' || c >= 'K' && c <= 'S' || c >= '0' && c <= '9') {
					// A sign letter or digit starts a point without consuming it (i is
					// decremented). The point is a lineto unless it is the first point of the
					// current group.
					currentCommand = parsedCoordLength == 0 ? COMMAND_MOVETO : COMMAND_LINETO;
					parseState = LOOKING_FOR_SIGN_X;
					--i;
					x = 0;
					y = 0;
				} else if(c == ':') {
					// Closes the current group and resets the deltas so the next group starts from
					// the origin. The buffers are kept and overwritten from index 0, because
					// CoordItem copies only the first parsedCoordLength entries.
					parsedCoords.add(new CoordItem(xValuesBuffer, yValuesBuffer, commandsBuffer, parsedCoordLength));
					parsedCoordLength = 0;
					lastX = 0;
					lastY = 0;
					lastDeltaXNegative = false;
					lastDeltaYNegative = false;
				}
			} else if(parseState == LOOKING_FOR_SIGN_X) {
				// Sign of X
				if(c >= 'A' && c <= 'J') {
					// 'A' to 'J' give a first digit of 0 to 9 and leave the sign unchanged.
					x = c-0x41; // 0x41 is 'A'
					if(i == length-1) {
						addElement = true;
					} else {
						parseState = LOOKING_FOR_X;
					}
				} else if(c >= 'K' && c <= 'S') {
					// 'K' to 'S' give a first digit of 1 to 9 and flip the running sign. Example:
					// with the sign positive, "K2" yields delta -12.
					lastDeltaXNegative = !lastDeltaXNegative;
					x = c-0x4a; // 0x4a is 'J', so 'K' gives 1
					if(i == length-1) {
						addElement = true;
					} else {
						parseState = LOOKING_FOR_X;
					}
				} else {
					// With no sign letter, the digits are read directly with the sign unchanged
					// and x starting at 0.
					parseState = LOOKING_FOR_X;
					--i;
				}
				
			} else if(parseState == LOOKING_FOR_X) {
				// X
				if(c >= '0' && c <= '9') {
					// Further decimal digits extend the value, so "B23" reads as 123.
					x *= 10;
					x += c-0x30; // 0x30 is '0'
					if(i == length-1) {
						addElement = true;
					}
				} else {
					parseState = LOOKING_FOR_SIGN_Y;
					--i;
				}
				
			} else if(parseState == LOOKING_FOR_SIGN_Y) {
				// Sign of Y
				if(c >= 'A' && c <= 'J') {
					y = c-0x41;
					if(i == length-1) {
						addElement = true;
					} else {
						parseState = LOOKING_FOR_Y;
					}
				} else if(c >= 'K' && c <= 'S') {
					lastDeltaYNegative = !lastDeltaYNegative;
					y = c-0x4a;
					if(i == length-1) {
						addElement = true;
					} else {
						parseState = LOOKING_FOR_Y;
					}
				} else {
					parseState = LOOKING_FOR_Y;
					--i;
				}
				
			} else if(parseState == LOOKING_FOR_Y) {
				// Y
				if(c >= '0' && c <= '9') {
					y *= 10;
					y += c-0x30;
					if(i == length-1) {
						addElement = true;
					}
				} else {
					// Any non-digit ends Y and completes the point, and the character is read
					// again as the next command.
					addElement = true;
					parseState = LOOKING_FOR_COMMAND;
					--i;
				}
				
			}
			
			// The sign is applied to the whole magnitude, and the delta is then added to the
			// running position. Example: lastX 40 with a negative delta of 12 gives x 28.
			if(addElement) {
				if(lastDeltaXNegative) {
					x = -x;
				}
				if(lastDeltaYNegative) {
					y = -y;
				}
				x += lastX;
				y += lastY;
				lastX = x;
				lastY = y;
				
				xValuesBuffer = addToBuffer(parsedCoordLength, x, xValuesBuffer);
				yValuesBuffer = addToBuffer(parsedCoordLength, y, yValuesBuffer);
				commandsBuffer = addToBuffer(parsedCoordLength, currentCommand, commandsBuffer);
				++parsedCoordLength;
			}
		}
		// The final group has no trailing ':', so it is flushed here. A string that produced no
		// points adds nothing.
		if(xValuesBuffer != null && yValuesBuffer != null && commandsBuffer != null) {
			parsedCoords.add(new CoordItem(xValuesBuffer, yValuesBuffer, commandsBuffer, parsedCoordLength));
		}
		
		return parsedCoords;
	}
	
	/**
	 * Walks the "e" string. Each element is a lowercase type letter, then an optional style index
	 * delta, then an optional coordinate index delta, in that order. Both indexes start at -1 and
	 * default to a delta of +1, so "pl" draws polygon style 0 over coords 0, then line style 1
	 * over coords 1. Example: "pB3C" gives style delta 13 and coord delta 2, so it uses style 12
	 * and coords 1. Each completed element is drawn at once, so later elements paint over earlier
	 * ones.
	 */
	private void drawElements(Graphics2D ctx, JSONObject tile, JSONArray styles, List<CoordItem> coords, SymbolProvider symbolProvider, int tileSize) throws IOException {
		final int LOOKING_FOR_TYPE = 0;
		final int LOOKING_FOR_COORD_INDEX_SIGN = 1;
		final int LOOKING_FOR_COORD_INDEX = 2;
		final int LOOKING_FOR_STYLE_INDEX_SIGN = 3;
		final int LOOKING_FOR_STYLE_INDEX = 4;
		
		String elements = tile.getString("e");
		JSONArray texts = tile.optJSONArray("t");
		int length = elements.length();
		
		// Parse state
		int parseState = LOOKING_FOR_TYPE;
		// 'p', 'l' or 't'
		char currentType = 'l';
		// The index in the coordinates array. This index is computed as a delta from the last
		int lineStringIndex = -1;
		// The index in the styles array. This index is computed as a delta from the last
		int styleIndex = -1;
		// Tentative delta value
		int lineStringIndexDelta = 1;
		// Sign of the delta value
		boolean lineStringIndexDeltaNegative = false;
		// Tentative delta value
		int styleIndexDelta = 1;
		// Sign of the delta value
		boolean styleIndexDeltaNegative = false;
		// Tracks which text is to be drawn
		int textIndex = 0;

		boolean draw;
		char c;
		for(int i=0; i<length; ++i) {
			c = elements.charAt(i);
			draw = false;
			
			if(parseState == LOOKING_FOR_TYPE) {
				// 'p', 'l' or 't'
				if(c >= 'a' && c <= 'z') {
					// Each new element resets its deltas to +1 and positive, so omitted indexes
					// simply advance by one.
					currentType = c;
					lineStringIndexDelta = 1;
					styleIndexDelta = 1;
					lineStringIndexDeltaNegative = false;
					styleIndexDeltaNegative = false;
					if(i == length-1) {
						draw = true;
					} else {
						parseState = LOOKING_FOR_STYLE_INDEX_SIGN;
					}
				}

			} else if(parseState == LOOKING_FOR_STYLE_INDEX_SIGN) {
				// Sign of styles index
				if(c >= 'A' && c <= 'J') {
					// Same letter code as the coordinates: the letter is the first digit and 'A'
					// to 'J' keep the delta positive.
					styleIndexDelta = c-0x41;
					if(i == length-1) {
						draw = true;
					} else {
						parseState = LOOKING_FOR_STYLE_INDEX;
					}
				} else if(c >= 'K' && c <= 'S') {
					// Unlike parseCoords, a K to S letter here marks only this delta negative; the
					// flag is reset at the next type letter.
					styleIndexDelta = c-0x4a;
					styleIndexDeltaNegative = true;
					if(i == length-1) {
						draw = true;
					} else {
						parseState = LOOKING_FOR_STYLE_INDEX;
					}
				} else {
					draw = true;
					parseState = LOOKING_FOR_TYPE;
					--i;
				}
				
			} else if(parseState == LOOKING_FOR_COORD_INDEX_SIGN) {
				// Sign of coord index
				if(c >= 'A' && c <= 'J') {
					lineStringIndexDelta = c-0x41;
					if(i == length-1) {
						draw = true;
					} else {
						parseState = LOOKING_FOR_COORD_INDEX;
					}
				} else if(c >= 'K' && c <= 'S') {
					lineStringIndexDelta = c-0x4a;
					lineStringIndexDeltaNegative = true;
					if(i == length-1) {
						draw = true;
					} else {
						parseState = LOOKING_FOR_COORD_INDEX;
					}
				} else {
					draw = true;
					parseState = LOOKING_FOR_TYPE;
					--i;
				}

			} else if(parseState == LOOKING_FOR_STYLE_INDEX) {
				// Styles index
				if(c >= '0' && c <= '9') {
					styleIndexDelta *= 10;
					styleIndexDelta += c-48;
					if(i == length-1) {
						draw = true;
					}
				} else if(c >= 'A' && c <= 'J' || c >= 'K' && c <= 'S') {
					// A second sign letter ends the style digits and starts the coordinate index.
					parseState = LOOKING_FOR_COORD_INDEX_SIGN;
					--i;
				} else {
					draw = true;
					parseState = LOOKING_FOR_TYPE;
					--i;
				}
				
			} else if(parseState == LOOKING_FOR_COORD_INDEX) {
				// Coord index
				if(c >= '0' && c <= '9') {
					lineStringIndexDelta *= 10;
					lineStringIndexDelta += c-48;
					if(i == length-1) {
						draw = true;
					}
				} else { 
					draw = true;
					parseState = LOOKING_FOR_TYPE;
					--i;
				}
			}
			
			// Both running indexes must stay within range: org.json throws JSONException for a bad
			// style index, and List.get throws IndexOutOfBoundsException for a bad coordinate
			// index.
			if(draw) {
				if(lineStringIndexDeltaNegative) {
					lineStringIndexDelta = -lineStringIndexDelta;
				}
				if(styleIndexDeltaNegative) {
					styleIndexDelta = -styleIndexDelta;
				}
				lineStringIndex += lineStringIndexDelta;
				styleIndex += styleIndexDelta;
				
				JSONObject style = styles.getJSONObject(styleIndex);
				CoordItem coordItem = coords.get(lineStringIndex);
				if(currentType == 'p') {
					if(!style.optBoolean("disabled")) {
						renderPolygon(ctx, coordItem, style);
					}
					
				} else if(currentType == 'l') {
					// Lines are skipped when their "s" width is missing, zero or negative, as well
					// as when they are disabled.
					if(!style.optBoolean("disabled") && style.optDouble("s", 0d) > 0) {
						renderLine(ctx, coordItem, style);
					}
					
				} else if(currentType == 't') {
					if(!style.optBoolean("disabled")) {
						renderText(ctx, texts.getString(textIndex), coordItem, style, symbolProvider, tileSize);
					}
					// The text counter advances even for disabled styles, so the "t" array stays
					// aligned with the 't' elements in order.
					++textIndex;
				}
			}
		}
	}

	/**
	 * Fills each subpath that begins with a moveto as a separate shape, so rings in one CoordItem
	 * are painted one over another rather than combined. A moveto with no following lineto gets a
	 * zero-length line back to itself before filling.
	 */
	private void renderPolygon(Graphics2D ctx, CoordItem coordItem, JSONObject style) {
		ctx.setPaint(parseColor(style.getString("c"), null));
		
		int x, y, count = coordItem.length(), start = 0, moveX = -1, moveY = -1;
		boolean needToClose = false, needLine = false;
		char command;
		GeneralPath path = new GeneralPath();
		
		for(int i=start; i<count; ++i) {
			x = coordItem.xValues[i];
			y = coordItem.yValues[i];
			command = coordItem.commands[i];

			if(command == COMMAND_MOVETO) {
				if(needToClose) {
					// Polygon is not closed yet
					if(needLine) {
						path.lineTo(moveX, moveY);
					}
					// Fill closes the path implicitly, so no explicit closePath is needed before
					// resetting for the next ring.
					ctx.fill(path);
					path.reset();
				}
				
				moveX = x;
				moveY = y;
				path.moveTo(moveX, moveY);
				needToClose = true;
				needLine = true;
				
			} else if(command == COMMAND_LINETO) {
				// Continue line
				path.lineTo(x, y);
				needLine = false;
			}
		}
		
		if(needToClose) {
			// Polygon is not closed yet
			if(needLine) {
				path.lineTo(moveX, moveY);
			}
			ctx.fill(path);
		}
	}
	
	/**
	 * Builds all subpaths into one GeneralPath and strokes it once with the style's colour, width
	 * "s", optional dash array "d", cap and join. Unknown linecap or linejoin values throw
	 * IllegalArgumentException.
	 */
	private void renderLine(Graphics2D ctx, CoordItem coordItem, JSONObject style) {
		ctx.setColor(parseColor(style.getString("c"), null));

		int cap = parseLineCap(style.optString("linecap", "butt"));
		int join = parseLineJoin(style.optString("linejoin", "miter"));
		float[] dash = null;
		JSONArray dashJson = style.optJSONArray("d");
		if(dashJson != null) {
			dash = new float[dashJson.length()];
			for(int i=dashJson.length()-1; i>=0; --i) {
				dash[i] = (float)dashJson.getDouble(i);
			}
		}
		float strokeWidth = (float)style.optDouble("s", 1d);
		// Miter limit 10 with dash phase 0; dash lengths are in tile units because the stroke is
		// scaled with the context.
		float miterLimit = 10;
		ctx.setStroke(new BasicStroke(strokeWidth, cap, join, miterLimit, dash, 0));
		
		int count;
		boolean needLine = false;
		int moveX = -1, moveY = -1;
		
		GeneralPath path = new GeneralPath();
		
		final int start = 0;
		count = coordItem.length();
		
		for(int i=start; i<count; ++i) {
			int x = coordItem.xValues[i];
			int y = coordItem.yValues[i];
			char command = coordItem.commands[i];
			
			if(command == COMMAND_MOVETO) {
				// Start new line
				if(needLine) {
					// Single point: add a zero-length segment so it is still drawn
					path.lineTo(moveX, moveY);
				}
				
				moveX = x;
				moveY = y;
				path.moveTo(moveX, moveY);
				needLine = true;
				
			} else if(command == COMMAND_LINETO) {
				// Continue line
				path.lineTo(x, y);
				needLine = false;
			}
		}
		if(needLine) {
			// Single point: add a zero-length segment so it is still drawn
			path.lineTo(moveX, moveY);
		}
		
		ctx.draw(path);
	}

	/**
	 * Chooses a layout from the point count. With twice as many points as characters, each
	 * character is placed and rotated on its own. With two points and more than one character, the
	 * whole string is rotated along the segment. Anything else is drawn horizontally, centred on
	 * the first point, with an optional symbol below it. Text coordinates are stored at double
	 * resolution and halved here.
	 */
	private void renderText(Graphics2D ctx, String text, CoordItem coordItem, JSONObject style, SymbolProvider symbolProvider, int tileSize) throws IOException {
		int textLength = text.length();
		int coordLength = coordItem.length();
		// A single character with two points matches this case before isStraight, which needs more
		// than one character.
		boolean isLinePath = coordLength == textLength*2;
		boolean isStraight = coordLength == 2 && textLength > 1;

		float fontSize = (float)style.optDouble("s", 1d);
		Color fillColor = parseColor(style.optString("c", null), Color.BLACK);
		Color haloColor = parseColor(style.optString("halofill", null), Color.WHITE);
		// Missing "c" and "halofill" fall back to black fill and white halo; a zero halo radius
		// gives a zero-width halo stroke.
		float haloWidth = (float)(style.optDouble("haloradius", 0d)) * 2;	// Halo stroke width is twice the halo radius

		if(isLinePath) {
			// Render char by char along a path
			for(int iteration=0; iteration<2; ++iteration) { // 0 is halo, 1 is fill
				// Halos for all characters are drawn first and fills second, so no character's
				// halo covers a neighbour's fill.
				for(int charIdx=0; charIdx<textLength; ++charIdx) {
					char singleChar = text.charAt(charIdx);
					int refIdx = charIdx + textLength;
					// The first textLength points are character positions and the next textLength
					// points are per-character direction vectors.
					float x = coordItem.xValues[charIdx]/2f, y = coordItem.yValues[charIdx]/2f;
					// Only the direction of the vector matters, so it is not halved.
					int refX = coordItem.xValues[refIdx], refY = coordItem.yValues[refIdx];
					
					// Angle from the x axis in radians
					double angle = Math.PI/2 - Math.atan2(refX, refY);
					
					// Draw the char
					AffineTransform oldTransform = ctx.getTransform();
					// angle equals atan2(refY, refX): vector (1,0) gives 0 and (0,1) gives PI/2,
					// which turns glyphs downward because y grows down. The transform is saved and
					// restored around each character.
					ctx.translate(x, y);
					ctx.rotate(angle);
					mTypefaceRenderer.renderText(Character.toString(singleChar), fontSize, ctx,
							iteration == 0 ? haloColor : null, haloWidth, iteration == 1 ? fillColor : null);
					ctx.setTransform(oldTransform);
				}
			}
		} else if(isStraight) {
			// Render at an angle
			int lastIdx = coordLength - 1;
			
			// The angle runs from the first point to the last, which is index 1 in this case.
			float x = coordItem.xValues[0]/2f, y = coordItem.yValues[0]/2f;
			float x2 = coordItem.xValues[lastIdx]/2f, y2 = coordItem.yValues[lastIdx]/2f;
			
			// Angle from the x axis in radians
			double angle = Math.PI/2 - Math.atan2(x2 - x, y2 - y);
			
			// Draw the text
			AffineTransform oldTransform = ctx.getTransform();
			ctx.translate(x, y);
			ctx.rotate(angle);
			mTypefaceRenderer.renderText(text, fontSize, ctx, haloColor, haloWidth, fillColor);
			ctx.setTransform(oldTransform);
		} else {
			// Render horizontally
			float textWidth = mTypefaceRenderer.getTextWidth(text, fontSize);
			// The x coordinate is centred using the text width, and the baseline is moved down by
			// half the cap height so the text sits vertically centred on the point.
			float x = coordItem.xValues[0]/2f, y = coordItem.yValues[0]/2f;
			
			// Do we have a symbol?
			String shieldUrl = style.optString("u", null);
			// "u" names a PNG symbol. It is drawn before the text, so the label appears on top of
			// it.
			if(shieldUrl != null) {
				// The tile size is the image size in pixels, so tileScale is the
				// pixel-per-unit factor. Example: a 512 px image gives 2.
				double tileScale = tileSize / NATIVE_TILE_SIZE;
				// tileScale reflects tileSize only, not overZoom. Example: a 512 px tile asks the
				// provider for a symbol factor suited to scale 2.
				double symbolScale = symbolProvider.getBestSymbolFactor(shieldUrl, tileScale);

				// Symbol file name suffix such as "@2x"
				String scale = "";
				// Whole factors print without a decimal point, so 2.0 gives "@2x" and 1.5 gives
				// "@1.5x". A factor of exactly 1 uses no suffix.
				if(symbolScale != 1) {
					if(symbolScale == Math.round(symbolScale)) {
						scale = Integer.toString((int)symbolScale);
					} else {
						scale = Double.toString(symbolScale);
					}
					
					scale = "@" + scale + "x";
				}
				
				
				String scaledSymbolName = shieldUrl.substring(0, shieldUrl.length() - ".png".length()) + scale + ".png";
				BufferedImage symbolImg = symbolProvider.getSymbol(scaledSymbolName);
				// Dividing by the factor gives the size in tile units. A 40 px image at factor 2
				// becomes 20 units, which is 40 pixels again on a 512 px tile.
				int width = (int)Math.round(symbolImg.getWidth() / symbolScale);
				int height = (int)Math.round(symbolImg.getHeight() / symbolScale);
				// The symbol's centre is placed on the label point, with the int casts truncating
				// fractional positions.
				ctx.drawImage(symbolImg, (int)x - width/2, (int)y - height/2, width, height, null);
			}
			
			// Draw the text
			AffineTransform oldTransform = ctx.getTransform();
			ctx.translate(x - textWidth/2f, y + mTypefaceRenderer.getCapHeight(fontSize)/2f);
			mTypefaceRenderer.renderText(text, fontSize, ctx, haloColor, haloWidth, fillColor);
			ctx.setTransform(oldTransform);
		}
	}
	
	/**
	 * Returns the buffer to use from now on, which may be a new array, so callers must store the
	 * result. Callers write positions in order, so one growth step of PARSE_BUFFER_INCREMENT
	 * entries always makes room for pos.
	 */
	private int[] addToBuffer(int pos, int value, int[] buffer) {
		if(buffer == null) {
			buffer = new int[PARSE_BUFFER_INCREMENT];
		}
		if(pos > buffer.length-1) {
			int[] oldBuffer = buffer;
			buffer = new int[oldBuffer.length + PARSE_BUFFER_INCREMENT];
			System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
		}
		buffer[pos] = value;
		return buffer;
	}
	
	/**
	 * Same growth rule as the int version, for the command letters.
	 */
	private char[] addToBuffer(int pos, char value, char[] buffer) {
		if(buffer == null) {
			buffer = new char[PARSE_BUFFER_INCREMENT];
		}
		if(pos > buffer.length-1) {
			char[] oldBuffer = buffer;
			buffer = new char[oldBuffer.length + PARSE_BUFFER_INCREMENT];
			System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
		}
		buffer[pos] = value;
		return buffer;
	}
	
	/**
	 * Resolves the tile's "s" into a JSONArray of style objects that drawElements indexes by
	 * position. A string holds delta-coded indexes into the global "s" array, and any other value
	 * is cast to JSONArray and used directly. In the second case, the tile's own array is modified
	 * in place.
	 */
	private JSONArray getStyles(JSONObject tile, JSONObject stylesJson) {
		Object stylesObj = tile.get("s");
		JSONArray styles;
		
		if(stylesObj instanceof String) {
			// The styles object is of the form "ABBJFGM"
			if(stylesJson == null) {
				// A tile that refers to global styles cannot be drawn without them.
				throw new IllegalArgumentException("Tile uses global styles, but stylesJson is null");
			}
			JSONArray defaultStyles = stylesJson.getJSONArray("s");
			
			styles = parseStyleIndices((String)stylesObj);
			for(int i=0, il=styles.length(); i<il; ++i) {
				int styleIndex = styles.getInt(i);
				// Each index is replaced by the global entry itself, so the resolved list holds
				// the same style objects as stylesJson.
				styles.put(i, defaultStyles.get(styleIndex));
			}
			
		} else {
			// A value that is neither a string nor an array makes this cast throw
			// ClassCastException.
			styles = (JSONArray)stylesObj;
		}
		
		for(int i=0, il=styles.length(); i<il; ++i) {
			Object styleObj = styles.get(i);
			// Plain strings are colour shorthands and are wrapped so that every entry has a "c"
			// key.
			if(styleObj instanceof String) {
				// Plain color string: wrap it in a style object
				JSONObject style = new JSONObject();
				style.put("c", styleObj);
				styles.put(i, style);
			}
		}
		
		return styles;
	}


	///////////////////////////////////////////////////////////////
	// parsing "ABAA" style-indexes to styles style-enum-ids set //
	///////////////////////////////////////////////////////////////


	private static JSONArray parseStyleIndices(String indexString) {
		// Decodes an index string in which every index must start with a sign letter: the delta
		// defaults to 0, the sign is set rather than toggled, and the running index starts at 0.
		// Example: "C3L" reads 'C' and '3' as +23, giving index 23, then 'L' as -2, giving 21, so
		// the result is [23,21]. Characters outside the letter ranges are skipped while waiting
		// for a sign.
		final int LOOKING_FOR_INDEX_SIGN = 0;
		final int LOOKING_FOR_INDEX = 1;
		int parseState = LOOKING_FOR_INDEX_SIGN;
		
		int length = indexString.length();
		int index = 0;
		int indexDelta = 0;
		boolean indexDeltaNegative = false;
		
		JSONArray indexList = new JSONArray();
		
		boolean addIndex;
		char c;
		for(int i=0; i<length; ++i) {
			c = indexString.charAt(i);
			addIndex = false;
			
			if(parseState == LOOKING_FOR_INDEX_SIGN) {
				// Sign of styles index
				if(c >= 'A' && c <= 'J') {
					indexDelta = c - 0x41;
					indexDeltaNegative = false;
					if(i == length-1) {
						addIndex = true;
					} else {
						parseState = LOOKING_FOR_INDEX;
					}
				} else if(c >= 'K' && c <= 'S') {
					indexDelta = c - 0x4a;
					indexDeltaNegative = true;
					if(i == length-1) {
						addIndex = true;
					} else {
						parseState = LOOKING_FOR_INDEX;
					}
				}
				
			} else if(parseState == LOOKING_FOR_INDEX) {
				// Styles index
				if(c >= '0' && c <= '9') {
					indexDelta *= 10;
					indexDelta += c - 0x30;
					if(i == length-1) {
						addIndex = true;
					}
				} else {
					// A non-digit ends the current index and is read again as the next sign.
					addIndex = true;
					parseState = LOOKING_FOR_INDEX_SIGN;
					--i;
				}
			}
			
			if(addIndex) {
				if(indexDeltaNegative) {
					indexDelta = -indexDelta;
				}
				index += indexDelta;
				indexList.put(index);
			}
		}
		
		return indexList;
	}


	////////////////////
	// Helper methods //
	////////////////////

	static private Color parseColor(String colorStr, Color defaultColor) {
		// A missing string returns the fallback, which may itself be null; this is how
		// writeTileAsPng detects that there is no background.
		if(colorStr == null) {
			return defaultColor;
		}
		
		Pattern[] patterns = new Pattern[] {mColorPatternRGB, mColorPatternRGBA};
		for(Pattern pattern : patterns) {
			Matcher matcher = pattern.matcher(colorStr);
			if(matcher.matches()) {
				if(pattern == mColorPatternRGB) {
					int r = Integer.parseInt(matcher.group(1));
					int g = Integer.parseInt(matcher.group(2));
					int b = Integer.parseInt(matcher.group(3));
					return new Color(r, g, b);
				} else if(pattern == mColorPatternRGBA) {
					int r = Integer.parseInt(matcher.group(1));
					int g = Integer.parseInt(matcher.group(2));
					int b = Integer.parseInt(matcher.group(3));
					double a = Double.parseDouble(matcher.group(4));
					return new Color(r / 255f, g / 255f, b / 255f, (float) a);
				}
			}
		}
		
		// Only the rgb and rgba forms are accepted, so hex and named colours end up here.
		// Component values outside the range Color accepts make its constructor throw
		// IllegalArgumentException instead.
		throw new RuntimeException("Illegal color format: " + colorStr);
	}
	
	/**
	 * Maps a CSS-style cap name to the BasicStroke constant; names are case-sensitive.
	 */
	public int parseLineCap(String cap) {
		if("butt".equals(cap))
			return BasicStroke.CAP_BUTT;
		else  if("round".equals(cap))
			return BasicStroke.CAP_ROUND;
		else if("square".equals(cap))
			return  BasicStroke.CAP_SQUARE;
		throw new IllegalArgumentException("Illegal line cap: '" + cap + "'");
	}
	/**
	 * Maps a CSS-style join name to the BasicStroke constant, and throws for anything else.
	 */
	private int parseLineJoin(String join) {
		if("miter".equals(join))
			return BasicStroke.JOIN_MITER;
		else if("round".equals(join))
			return BasicStroke.JOIN_ROUND;
		else if("bevel".equals(join))
			return BasicStroke.JOIN_BEVEL;
		throw new IllegalArgumentException("Illegal line join: '" + join + "'");
	}

	/**
	 * Holds one decoded coordinate group as three parallel arrays of equal length: absolute x,
	 * absolute y and the command for each point.
	 */
	private static class CoordItem {
		int[] xValues, yValues;
		char[] commands;
		
		/**
		 * Copies exactly length entries, which lets parseCoords reuse its larger working buffers
		 * for the next group.
		 */
		public CoordItem(int[] xValuesBuffer, int[] yValuesBuffer, char[] commandsBuffer, int length) {
			xValues = new int[length];
			yValues = new int[length];
			commands = new char[length];
			
			System.arraycopy(xValuesBuffer, 0, xValues, 0, length);
			System.arraycopy(yValuesBuffer, 0, yValues, 0, length);
			System.arraycopy(commandsBuffer, 0, commands, 0, length);
		}
		
		/**
		 * The copied point count; the arrays are exactly this long.
		 */
		public int length() {
			return xValues.length;
		}
	}

}
