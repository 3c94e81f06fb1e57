/*
 * Serves map tiles, style JSON and symbol images drawn from every subdirectory of a map directory,
 * with an optional theme directory that supplies styles and symbols. The constructor checks each
 * source directory and collects symbol scale factors and per-source styles into two
 * MultiplexerUnit instances. It then stamps both units with a shared timestamp. Each request picks
 * a unit from the "mergestyles" option. getTileJson walks each source's tiles.idx quadtree,
 * inflates the matching record from the tiles file (possibly slicing it out of an 8x8 cluster),
 * and hands every tile it finds to the unit for merging.
 */
package com.garteren.vectormaps;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

public class MultiplexingTileStore {
	/**
	 * writeTile sends this when no source has data for the requested tile, so the client always
	 * receives a JSON object.
	 */
	private final static JSONObject EMPTY_TILE = new JSONObject("{\"t\":[],\"e\":\"\",\"s\":\"\",\"c\":\"\"}");
	private final static Pattern SYMBOL_NAME_PATTERN = Pattern.compile("^([^@]+)(@(\\d+(\\.\\d+)?)x)?\\.png$");
	private File mMapDir, mThemeDir;
	private File[] mSourceDirs;
	/**
	 * Newest modification time among the theme styles, the symbol files and each source's index,
	 * tiles and styles files. It starts at Long.MIN_VALUE so that any real file time replaces it.
	 */
	private long mLastModified;
	private String mMapVersion;
	/**
	 * getMultiplexerUnit picks index 0 when mergestyles is false and index 1 otherwise; both units
	 * are built from the same sources.
	 */
	MultiplexerUnit[] mMultiplexerUnits;
	/**
	 * Decoded symbol images keyed by symbol name, shared by every provider this store creates and
	 * guarded by synchronizing on the map itself.
	 */
	private Map<String, BufferedImage> mSymbolImageCache;

	private void readSymbols(File dir, Map<String, LinkedHashSet<Double>> symbols) {
		File symbolsDir = new File(dir, "symbols");
		File[] files = symbolsDir.listFiles();
		if (files != null) {
			for (File file : files) {
				mLastModified = Math.max(mLastModified, file.lastModified());
				Matcher m = SYMBOL_NAME_PATTERN.matcher(file.getName());
				if (m.matches()) {
					String baseFilename = m.group(1) + ".png";
					String factorStr = m.group(3);
					double factor = (factorStr == null) ? 1.0 : Double.parseDouble(factorStr);
					LinkedHashSet<Double> factors = symbols.get(baseFilename);
					if (factors == null) {
						factors = new LinkedHashSet<Double>();
						symbols.put(baseFilename, factors);
					}
					factors.add(factor);
				}
			}
		}
	}

	/**
	 * Throws FileNotFoundException if any source directory lacks tiles.idx, tiles or styles.json,
	 * or if a theme directory lacks styles.json. With a theme, symbols come only from the theme.
	 * Without one, they come from every source, and a base name found in several sources merges
	 * its factors.
	 */
	public MultiplexingTileStore(File mapDir, File themeDir, String primarySource, boolean ignorePriorities, String mapVersion) throws FileNotFoundException {
		mMapDir = mapDir;
		mThemeDir = themeDir;
		mLastModified = Long.MIN_VALUE;
		String timestampString = mapVersion;

		JSONObject themeStyles = null;
		if (themeDir != null) {
			File f = new File(themeDir, "styles.json");
			if (f.exists()) {
				mLastModified = Math.max(mLastModified, f.lastModified());
			}
			FileInputStream is = null;
			try {
				is = new FileInputStream(f);
				themeStyles = new JSONObject(new JSONTokener(is));
			} finally {
				IOUtils.closeQuietly(is);
			}
		}

		mMultiplexerUnits = new MultiplexerUnit[] {
			new MultiplexerUnit(false, primarySource, themeStyles, false, ignorePriorities),
			new MultiplexerUnit(true, primarySource, themeStyles, false, ignorePriorities)
		};
		mSymbolImageCache = new HashMap<String, BufferedImage>();

		// list all directories in mMapDir
		mSourceDirs = mMapDir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}});

		// Each unit gets its own symbols map and parses the source styles again, so both units end
		// up with the same symbol table.
		for (MultiplexerUnit unit : mMultiplexerUnits) {
			Map<String, LinkedHashSet<Double>> symbols = new HashMap<String, LinkedHashSet<Double>>();
			if (mThemeDir != null) {
				readSymbols(mThemeDir, symbols);
			}
			for (File dir : mSourceDirs) {
				File[] files = new File[] {
					new File(dir, "tiles.idx"),
					new File(dir, "tiles"),
					new File(dir, "styles.json"),
				};
				for (File file : files) {
					if (!file.exists()) {
						throw new FileNotFoundException("Illegal map directory. File not found: " + file.getAbsolutePath());
					}
					mLastModified = Math.max(mLastModified, file.lastModified());
				}

				if (mThemeDir == null) {
					readSymbols(dir, symbols);
				}

				// dir.getName() is the source name
				JSONObject innerStyles = null;
				FileInputStream is = null;
				try {
					is = new FileInputStream(new File(dir, "styles.json"));
					innerStyles = new JSONObject(new JSONTokener(is));
				} finally {
					IOUtils.closeQuietly(is);
				}
				if (innerStyles != null) {
					unit.addGlobalStyle(dir.getName(), innerStyles);
				}
			}
			// Factors are sorted ascending because getBestSymbolFactor scans them in order and
			// stops at the first one that is large enough.
			JSONObject symbolsJson = new JSONObject();
			for (String baseFilename : symbols.keySet()) {
				LinkedHashSet<Double> factors = symbols.get(baseFilename);
				Double[] factorsArray = factors.toArray(new Double[factors.size()]);
				Arrays.sort(factorsArray);
				symbolsJson.put(baseFilename, new JSONArray(factorsArray));
			}
			// The symbols table goes into the object returned by getMultiplexedStyles, the same
			// object whose "symbols" key getBestSymbolFactor later reads.
			JSONObject stylesJson = unit.getMultiplexedStyles();
			stylesJson.put("symbols", symbolsJson);
		}
		// The timestamp is set only after both units are built, because mLastModified is complete
		// only once every directory has been scanned; a newest time of 1000 ms gives "rs" in base
		// 36.
		if (timestampString == null) {
			// if mapVersion is not set, use modification date as id
			timestampString = Long.toString(mLastModified, 36);
		}
		for (MultiplexerUnit unit : mMultiplexerUnits) {
			// set timestamp to present style data
			JSONObject stylesJson = unit.getMultiplexedStyles();
			stylesJson.put("timestamp", timestampString);
		}
	}

	/**
	 * Defaults to index 1, and only an explicit Boolean false under "mergestyles" selects index 0.
	 * A non-Boolean value throws ClassCastException, and a null value throws NullPointerException
	 * on unboxing.
	 */
	private MultiplexerUnit getMultiplexerUnit(HashMap<String, Object> options) {
		int unitIdx = 1;
		if (options.containsKey("mergestyles")) {
			boolean value = (Boolean) options.get("mergestyles");
			if (!value) {
				unitIdx = 0;
			}
		}
		return mMultiplexerUnits[unitIdx];
	}
	
	/**
	 * Creates the provider on first use and stores it on the unit, so later calls that resolve to
	 * the same unit get the stored instance.
	 */
	public SymbolProvider getSymbolProvider(HashMap<String, Object> options) {
		final MultiplexerUnit unit = getMultiplexerUnit(options);
		SymbolProvider symbolProvider = unit.getSymbolProvider();
		if (symbolProvider == null) {
			symbolProvider = new SymbolProvider() {
				// Returns the smallest available factor that is at least nativeFactor, or the
				// largest factor if none is that big; with factors [1, 2, 3], nativeFactor 1.5
				// gives 2 and nativeFactor 4 gives 3. Unknown names throw
				// IllegalArgumentException.
				public double getBestSymbolFactor(String symbolName, double nativeFactor) {
					JSONObject multiplexedStyles = unit.getMultiplexedStyles();
					JSONObject symbolsJson = multiplexedStyles.getJSONObject("symbols");
					JSONArray factors = symbolsJson.optJSONArray(symbolName);
					if (factors == null) {
						throw new IllegalArgumentException("Unknown symbol: " + symbolName);
					}
					double actualFactor = 1.0;
					for (int j = 0; j < factors.length(); j++) {
						actualFactor = factors.getDouble(j);
						if (actualFactor >= nativeFactor) {
							break;
						}
					}
					return actualFactor;
				}
				// Holding the cache lock during the read means each name is decoded once, even
				// when several threads ask for it at the same time.
				public BufferedImage getSymbol(String symbolName) throws IOException {
					BufferedImage symbolImg;
					synchronized (mSymbolImageCache) {
						symbolImg = mSymbolImageCache.get(symbolName);
						if (symbolImg == null) {
							File symbolFile = getSymbolFile(symbolName);
							symbolImg = ImageIO.read(symbolFile);
							mSymbolImageCache.put(symbolName, symbolImg);
						}
					}
					return symbolImg;
				}
			};
			unit.setSymbolProvider(symbolProvider);
		}
		return symbolProvider;
	}
	
	public long getLastModified() {
		return mLastModified;
	}

	public JSONObject getStylesJson(HashMap<String, Object> options) throws IOException {
		return getMultiplexerUnit(options).getMultiplexedStyles();
	}

	/**
	 * Writes the unit's prepared styles bytes as they are and leaves the stream open for the
	 * caller.
	 */
	public void writeStylesJson(OutputStream os, HashMap<String, Object> options) throws IOException {
		MultiplexerUnit unit = getMultiplexerUnit(options);
		byte[] buffer = unit.getStylesJsonBuffer();
		os.write(buffer);
	}

	/**
	 * Copies the raw file bytes without decoding them; the output stream is not closed here.
	 */
	public void writeSymbol(OutputStream os, String symbolName) throws IOException {
		File file = getSymbolFile(symbolName);
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			IOUtils.copy(is, os);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Rejects names containing '/' or '\\'. With a theme directory, only the theme is searched and
	 * a miss throws. Otherwise sources are tried in listFiles order and the first existing file
	 * wins.
	 */
	private File getSymbolFile(String symbolName) {
		if (symbolName.indexOf('/') != -1 || symbolName.indexOf('\\') != -1) {
			throw new IllegalArgumentException("Illegal symbol name: " + symbolName);
		}
		File symbolFile = null;
		if (mThemeDir != null) {
			symbolFile = new File(mThemeDir, "symbols/" + symbolName);
			if (symbolFile.exists()) {
				return symbolFile;
			}
			throw new IllegalArgumentException("Symbol not found in theme directory: " + symbolName);
		}
		for (File mapDir : mSourceDirs) {
			symbolFile = new File(mapDir, "symbols/" + symbolName);
			if (symbolFile.exists()) {
				return symbolFile;
			}
		}
		throw new IllegalArgumentException("Unknown symbol: " + symbolName);
	}

	/**
	 * A non-null id must equal the unit's current timestamp; otherwise an object with an "Error"
	 * key is returned instead of tile data. Each source holding the tile adds its name and parsed
	 * JSON at matching positions of the two arrays given to getMultiplexedTile. If no source holds
	 * it, the result is null.
	 */
	public JSONObject getTileJson(String id, int zoom, int x, int y, HashMap<String, Object> options) throws Exception {
		JSONObject result;
		MultiplexerUnit unit = getMultiplexerUnit(options);
		if (id != null) {
			// Check if id is still valid
			JSONObject multiplexedStyles = unit.getMultiplexedStyles();
			String stylesId = multiplexedStyles.optString("timestamp");
			if (!id.equals(stylesId)) {
				result = new JSONObject();
				result.put("Error", "The requested ID is no longer valid");
				return result;
			}
		}
		ArrayList<JSONObject> allTilesArray = new ArrayList<JSONObject>();
		ArrayList<String> sourceNamesArray = new ArrayList<String>();
		for (File dir : mSourceDirs) {
			// fetch map data
			TileData tileData = getTileData(dir, zoom, x, y);
			if (tileData != null) {
				sourceNamesArray.add(dir.getName());
				ByteArrayInputStream is = new ByteArrayInputStream(tileData.buffer, tileData.offset, tileData.length);
				allTilesArray.add(new JSONObject(new JSONTokener(new InputStreamReader(is, "utf-8"))));
			}
		}
		result = (sourceNamesArray.size() == 0)
				? null
				: unit.getMultiplexedTile(
					sourceNamesArray.toArray(new String[sourceNamesArray.size()]),
					allTilesArray.toArray(new JSONObject[allTilesArray.size()]));
		return result;
	}

	/**
	 * Flushes the writer but does not close it, so the caller's stream stays open.
	 */
	public void writeTile(OutputStream os, String id, int zoom, int x, int y, HashMap<String, Object> options) throws Exception {
		JSONObject tile = getTileJson(id, zoom, x, y, options);
		if (tile == null) {
			tile = EMPTY_TILE;
		}
		PrintWriter wr = new PrintWriter(new OutputStreamWriter(os, "utf-8"));
		wr.write(tile.toString());
		wr.flush();
	}

	/**
	 * First looks for the tile stored on its own, then for an 8x8 cluster record that contains it.
	 */
	private TileData getTileData(File mapDir, int zoom, int x, int y) throws IOException {
		TileData result = getTileData(mapDir, zoom, x, y, 0);
		if(result == null) {
			result = getTileData(mapDir, zoom, x, y, 8);
		}
		return result;
	}

	/**
	 * Walks the tiles.idx quadtree from the root, one 24-byte record per node. With clusterWidth
	 * 8, x and y are rounded down to the cluster origin, so x=13 is looked up as 8.
	 */
	private TileData getTileData(File mapDir, int zoom, int x, int y, int clusterWidth) throws IOException {
		int actualX = x;
		if (clusterWidth > 0) {
			actualX -= x % clusterWidth;
		}
		int actualY = y;
		if (clusterWidth > 0) {
			actualY -= y % clusterWidth;
		}
		// 0. search root node
		long currentTileIndex = 0;
		byte[] indexBuffer = new byte[24];
		RandomAccessFile tilesIdx = new RandomAccessFile(new File(mapDir, "tiles.idx"), "r");
		try {
			// Reads zoom+1 records; at level == zoom the loop breaks before descending, leaving
			// indexBuffer holding the target node's record.
			for (int level = 0; level <= zoom; level++) {
				// 1. read meta info for current tile
				tilesIdx.seek(currentTileIndex * 24);
				tilesIdx.read(indexBuffer);
				
				if (level == zoom) {
					break;
				}

				// 2. map x,y to node number (0 to 3)
				// x&y to subtile number
				int xsub = actualX >> (zoom - level - 1);
				int ysub = actualY >> (zoom - level - 1);
				// Bytes 8 to 23 hold four big-endian child indices; the x bit adds 2 and the y bit
				// adds 1, so x=1, y=0 reads slot 2 at offset 16.
				int addr = 0;
				if ((xsub & 1) != 0) {
					addr += 2;
				}
				if ((ysub & 1) != 0) {
					addr += 1;
				}
				int offs = 8 + addr * 4;
				currentTileIndex = ((long) (indexBuffer[offs] & 0xff) << 24)
						| ((long) (indexBuffer[offs + 1] & 0xff) << 16)
						| ((long) (indexBuffer[offs + 2] & 0xff) << 8)
						| ((long) (indexBuffer[offs + 3] & 0xff));
				// Index 0 is the root, so the value 0 also marks a missing child.
				if (currentTileIndex == 0) {
					return null;
				}
			}
		} finally {
			tilesIdx.close();
		}
		// In the final record, bytes 5 to 7 hold the stored size as a 24-bit big-endian value, and
		// bytes 1 to 4 hold the 32-bit offset into the tiles file.
		int size = ((indexBuffer[5] & 0xff) << 16) | ((indexBuffer[6] & 0xff) << 8) | (indexBuffer[7] & 0xff);
		if (size == 0) {
			// tile does not exist
			return null;
		}
		long offset = ((long) (indexBuffer[1] & 0xff) << 24) | ((long) (indexBuffer[2] & 0xff) << 16) | ((long) (indexBuffer[3] & 0xff) << 8) | ((long) (indexBuffer[4] & 0xff));
		
		// 3. read tile of current level
		RandomAccessFile tiles = new RandomAccessFile(new File(mapDir, "tiles"), "r");
		try {
			tiles.seek(offset);
			// Each stored tile starts with a 4-byte big-endian uncompressed length that sizes the
			// output buffer. The remaining size-4 bytes are raw deflate data, hence
			// Inflater(true), which expects no zlib header.
			byte[] sizeBuffer = new byte[4];
			tiles.read(sizeBuffer);
			int uncompressedSize = ((sizeBuffer[0] & 0xff) << 24) | ((sizeBuffer[1] & 0xff) << 16) | ((sizeBuffer[2] & 0xff) << 8) | (sizeBuffer[3] & 0xff);
			size -= 4;
			byte[] compressedData = new byte[size+1];
			tiles.read(compressedData, 0, size);
			Inflater decompresser = new Inflater(true);
			decompresser.setInput(compressedData);
			byte[] uncompressedData = new byte[uncompressedSize];
			try {
				decompresser.inflate(uncompressedData);
			} finally {
				decompresser.end();
			}
			// A cluster record is a JSON array of tile objects, so a leading '[' tells it apart
			// from a single tile.
			if (uncompressedData[0] != '[') {
				if (clusterWidth > 0) {
					// JSON tile is not clustered
					return null;
				}
				// JSON tile is not clustered, as required
				return new TileData(uncompressedData, 0, uncompressedData.length);
			}
			// find subtiles
			ArrayList<Integer> beginIndices = new ArrayList<Integer>();
			ArrayList<Integer> endIndices = new ArrayList<Integer>();
			int level = 0;
			// Counting brace depth marks where each top-level object starts and ends;
			// "[{a:{}},{}]" gives starts 1 and 8 and ends 6 and 9.
			for (int i = 0, jl = uncompressedData.length; i < jl; i++) {
				if (uncompressedData[i] == '{') {
					if (level == 0) {
						beginIndices.add(i);
					}
					level += 1;
				} else if (uncompressedData[i] == '}') {
					level -= 1;
					if (level == 0) {
						endIndices.add(i);
					}
				}
			}
			int clusterSize = beginIndices.size();
			// With width 8 the array must hold exactly 64 objects; any other count gives null.
			if (clusterSize != clusterWidth * clusterWidth) {
				return null;
			}
			int subx = x % clusterWidth;
			int suby = y % clusterWidth;
			// Tiles are stored column by column within a cluster: x=13, y=10 gives subx 5, suby 2
			// and position 5*8+2=42.
			int subpos = subx * clusterWidth + suby;
			int begin = beginIndices.get(subpos);
			int end = endIndices.get(subpos);
			return new TileData(uncompressedData, begin, end - begin + 1);
		} catch (DataFormatException e) {
			throw new IOException("Data format error", e);
		} finally {
			tiles.close();
		}
	}

	/**
	 * Views one tile's UTF-8 JSON as buffer[offset, offset+length), which for clusters points into
	 * the whole decompressed array without copying it.
	 */
	private static class TileData {
		byte[] buffer;
		int offset, length;
		TileData(byte[] buffer, int offset, int length) {
			this.buffer = buffer;
			this.offset = offset;
			this.length = length;
		}
	}
}
