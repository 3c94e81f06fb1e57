/*
 * Serves one map directory's styles JSON, symbol images and tiles. The constructor first checks
 * that tiles.idx, tiles and styles.json exist and records the newest modification time among them
 * and the symbol files. It then groups symbol files by base name with their sorted scale factors
 * and puts that table into the parsed styles JSON as "symbols". Tile lookups walk a quadtree index
 * in tiles.idx from the root record down to the requested zoom. They then inflate the referenced
 * record from the tiles file and return it whole, or cut one tile out of an 8-by-8 cluster array.
 */
package com.garteren.vectormaps;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

public class VectorTileStore {
    private static final Pattern SYMBOL_NAME_PATTERN = Pattern.compile("^([^@]+)(@(\\d+(\\.\\d+)?)x)?\\.png$");
    private File mMapDir;
    /**
     * Newest modification time of the three required files and of every entry in the symbols
     * folder, including entries the pattern rejects.
     */
    private long mLastModified;
    private JSONObject mStylesJson;
    /**
     * UTF-8 bytes of mStylesJson, built on the first writeStylesJson call and reused afterwards,
     * so later edits to the object returned by getStylesJson do not reach writeStylesJson.
     */
    private byte[] mStylesJsonBuffer;
    private SymbolProvider mSymbolProvider;
    private Map<String, BufferedImage> mSymbolImageCache;

    public VectorTileStore(File mapDir) throws FileNotFoundException {
        mMapDir = mapDir;

        mSymbolImageCache = new HashMap<>();

        // check for existence of required map files
        File[] mapFiles = new File[] {
                new File(mMapDir, "tiles.idx"),
                new File(mMapDir, "tiles"),
                new File(mMapDir, "styles.json")
        };
        // Starting at the smallest long lets the first Math.max take the first file's time
        // unchanged.
        mLastModified = Long.MIN_VALUE;
        for (File file : mapFiles) {
            if (!file.exists()) {
                throw new FileNotFoundException("Illegal map directory. File not found: " + file.getAbsolutePath());
            }
            mLastModified = Math.max(mLastModified, file.lastModified());
        }

        // group symbol files and available factors by symbol name
        Map<String, List<Double>> symbolsMap = new HashMap<>();
        File symbolsDir = new File(mMapDir, "symbols");
        // listFiles returns null when the symbols folder is absent, and the symbols section is
        // then an empty object.
        File[] symbolFiles = symbolsDir.listFiles();
        if (symbolFiles != null) {
            for (File symbolFile : symbolFiles) {
                mLastModified = Math.max(mLastModified, symbolFile.lastModified());
                Matcher matcher = SYMBOL_NAME_PATTERN.matcher(symbolFile.getName());
                if (matcher.matches()) {
                    // The key drops the "@...x" part, so every scale variant of one symbol shares
                    // a key; a factor of 1.0 and a plain name both add 1.0.
                    String symbolKey = matcher.group(1) + ".png";
                    String factorStr = matcher.group(3);
                    // if no factor is specified, set 1.0
                    double factor = factorStr == null ? 1.0 : Double.parseDouble(factorStr);
                    List<Double> factors = symbolsMap.get(symbolKey);
                    if (factors == null) {
                        factors = new ArrayList<>();
                        symbolsMap.put(symbolKey, factors);
                    }
                    factors.add(factor);
                }
            }
        }

        // assemble JSON for symbols section
        JSONObject symbolsJson = new JSONObject();
        for (String symbolKey : symbolsMap.keySet()) {
            List<Double> factors = symbolsMap.get(symbolKey);
            // sort factors in ascending order
            Collections.sort(factors);
            symbolsJson.put(symbolKey, new JSONArray(factors));
        }

        // read styles.json from map dir to JSONObject
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(new File(mMapDir, "styles.json"));
            // A parse failure throws out of the constructor after the finally block closes the
            // stream.
            mStylesJson = new JSONObject(new JSONTokener(stream));
        } finally {
            IOUtils.closeQuietly(stream);
        }

        // update symbols section in styles.json
        mStylesJson.put("symbols", symbolsJson);
    }

    /**
     * Creates one provider on first call; it reads the symbol table from mStylesJson and shares
     * mSymbolImageCache with this store.
     */
    public SymbolProvider getSymbolProvider() {
        if (mSymbolProvider == null) {
            mSymbolProvider = new SymbolProvider() {
                @Override
                public double getBestSymbolFactor(String symbolName, double nativeFactor) {
                    // Returns the smallest listed factor at or above nativeFactor, or else the
                    // largest: with factors [1, 2, 3], a native factor of 1.5 gives 2 and 4 gives
                    // 3. Every listed key has at least one factor, so the initial 1 is always
                    // overwritten.
                    JSONArray factors = mStylesJson.getJSONObject("symbols").optJSONArray(symbolName);
                    if (factors == null) {
                        throw new IllegalArgumentException("Unknown symbol: " + symbolName);
                    }
                    double bestFactor = 1;
                    for (int i = 0; i < factors.length(); i++) {
                        bestFactor = factors.getDouble(i);
                        if (bestFactor >= nativeFactor) {
                            break;
                        }
                    }
                    return bestFactor;
                }

                @Override
                public BufferedImage getSymbol(String symbolName) throws IOException {
                    BufferedImage symbolImg;
                    // The lock covers the disk read too, so two threads asking for the same symbol
                    // read it once, but all reads of uncached symbols run one at a time.
                    synchronized (mSymbolImageCache) {
                        // get symbol from cache or read from disk
                        symbolImg = mSymbolImageCache.get(symbolName);
                        if (symbolImg == null) {
                            // Throws IllegalArgumentException for names containing a slash or
                            // backslash and for names with no file in the symbols folder.
                            File symbolFile = getSymbolFile(symbolName);
                            symbolImg = ImageIO.read(symbolFile);
                            // store symbol to cache
                            mSymbolImageCache.put(symbolName, symbolImg);
                        }
                    }
                    return symbolImg;
                }
            };
        }
        return mSymbolProvider;
    }

    public long getLastModified() {
        return mLastModified;
    }

    /**
     * Returns the live object that holds the merged symbols table, not a copy.
     */
    public JSONObject getStylesJson() throws IOException {
        return mStylesJson;
    }

    public void writeStylesJson(OutputStream os) throws IOException {
        if (mStylesJsonBuffer == null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Serialized once as UTF-8 into memory; the writer is closed first so its buffered
            // characters are flushed into the byte stream.
            OutputStreamWriter writer = new OutputStreamWriter(stream, "utf-8");
            mStylesJson.write(writer);
            writer.close();
            stream.close(); // closing is not needed, but performed anyway
            // store to cache
            mStylesJsonBuffer = stream.toByteArray();
        }
        os.write(mStylesJsonBuffer);
    }

    public void writeSymbol(OutputStream os, String symbolName) throws IOException {
        File symbolFile = getSymbolFile(symbolName);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(symbolFile);
            IOUtils.copy(fis, os);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * The name must be a plain file name inside the symbols folder; any path separator is refused
     * before the file is looked up.
     */
    private File getSymbolFile(String symbolName) {
        // make sure that symbolName does not contain slashes
        if (symbolName.indexOf('/') != -1 || symbolName.indexOf('\\') != -1) {
            throw new IllegalArgumentException("Illegal symbol name: " + symbolName);
        }
        File symbolFile = new File(mMapDir, "symbols/" + symbolName);
        if (!symbolFile.exists()) {
            throw new IllegalArgumentException("Unknown symbol: " + symbolName);
        }
        return symbolFile;
    }

    /**
     * Returns null when neither a single-tile record nor a cluster record holds the tile.
     */
    public JSONObject getTileJson(int zoom, int x, int y) throws IOException {
        TileData tileData = getTileData(zoom, x, y);
        if (tileData == null) {
            return null;
        } else {
            ByteArrayInputStream stream = new ByteArrayInputStream(tileData.buffer, tileData.offset, tileData.length);
            return new JSONObject(new JSONTokener(new InputStreamReader(stream, "utf-8")));
        }
    }

    public void writeTile(OutputStream os, int zoom, int x, int y) throws IOException {
        TileData tileData = getTileData(zoom, x, y);
        if (tileData != null) {
            os.write(tileData.buffer, tileData.offset, tileData.length);
        }
    }

    /**
     * A single-tile record (width 0) takes precedence; only when it is absent is the enclosing
     * 8-by-8 cluster tried.
     */
    private TileData getTileData(int zoom, int x, int y) throws IOException {
        // look for single tile and use its data if available
        TileData tileData = getTileData(zoom, x, y, 0);
        if (tileData == null) {
            // look for big tile and use its data if available
            tileData = getTileData(zoom, x, y, 8);
        }
        return tileData;
    }

    /**
     * With clusterWidth 0 the exact tile is looked up; otherwise x and y are rounded down to the
     * cluster origin, so x 13, y 6 with width 8 look up 8, 0.
     */
    private TileData getTileData(int zoom, int x, int y, int clusterWidth) throws IOException {
        // make x and y divisible (floor) by tile cluster width
        int actualX = x;
        if (clusterWidth > 0) {
            actualX -= x % clusterWidth;
        }
        int actualY = y;
        if (clusterWidth > 0) {
            actualY -= y % clusterWidth;
        }

        // Record 0 is the root of the index tree.
        long currentTileIndex = 0;

        // Each index record is 24 bytes: bytes 1 to 4 are the data offset, bytes 5 to 7 the data
        // size, and bytes 8 to 23 four child record indices.
        byte[] tileIndexBuffer = new byte[24];
        RandomAccessFile indexFile = new RandomAccessFile(new File(mMapDir, "tiles.idx"), "r");
        try {
            // Reads zoom + 1 records, the root plus one per level, and stops once the record at
            // the target depth is in the buffer.
            for (int i = 0; i <= zoom; i++) {
                indexFile.seek(currentTileIndex * 24L);
                indexFile.read(tileIndexBuffer);
                if (i == zoom) {
                    break;
                }
                // The child coordinate one level down is the target shifted right by the remaining
                // depth; its low bits pick the quadrant, x odd adds 2 and y odd adds 1. For zoom 2
                // and tile (3, 2), level 0 gives (1, 1), quadrant 3, and level 1 gives (3, 2),
                // quadrant 2.
                int childX = actualX >> zoom - i - 1;
                int childY = actualY >> zoom - i - 1;
                int quadrant = 0;
                if ((childX & 0x00000001) != 0) {
                    quadrant += 2;
                }
                if ((childY & 0x00000001) != 0) {
                    quadrant += 1;
                }
                // Quadrants 0 to 3 hold big-endian unsigned indices at bytes 8, 12, 16 and 20.
                int offset = 8 + quadrant * 4;
                currentTileIndex =
                        (tileIndexBuffer[offset] & 0xFFL) << 24 |
                        (tileIndexBuffer[offset+1] & 0xFFL) << 16 |
                        (tileIndexBuffer[offset+2] & 0xFFL) << 8 |
                        (tileIndexBuffer[offset+3] & 0xFFL);
                // Index 0 is the root and cannot be a child, so it marks an absent subtree.
                if (currentTileIndex == 0) {
                    return null;
                }
            }
        } finally {
            indexFile.close();
        }

        // The 24-bit size counts the 4-byte length prefix at the start of the record, which is why
        // 4 is subtracted below.
        int size =
                (tileIndexBuffer[5] & 0x000000FF) << 16 |
                (tileIndexBuffer[6] & 0x000000FF) << 8 |
                (tileIndexBuffer[7] & 0x000000FF);
        // If the size is 0, no tile (or proxy of a big tile) is available.
        if (size == 0) {
            return null;
        }

        // Read into a long so offsets of 2^31 and above stay positive.
        long offset =
                (tileIndexBuffer[1] & 0xFFL) << 24 |
                (tileIndexBuffer[2] & 0xFFL) << 16 |
                (tileIndexBuffer[3] & 0xFFL) << 8 |
                (tileIndexBuffer[4] & 0xFFL);

        RandomAccessFile tilesFile = new RandomAccessFile(new File(mMapDir, "tiles"), "r");
        try {
            tilesFile.seek(offset);
            byte[] sizeBuffer = new byte[4];
            tilesFile.read(sizeBuffer);
            // The big-endian prefix gives the exact inflated length and sizes the output array.
            int uncompressedSize =
                    (sizeBuffer[0] & 0x000000FF) << 24 |
                    (sizeBuffer[1] & 0x000000FF) << 16 |
                    (sizeBuffer[2] & 0x000000FF) << 8 |
                    (sizeBuffer[3] & 0x000000FF);

            size -= 4;
            // One spare zero byte follows the data, which the Inflater needs in nowrap mode to
            // finish the stream.
            byte[] compressedData = new byte[size + 1];
            tilesFile.read(compressedData, 0, size);
            // Passing true reads raw deflate data without a zlib header or checksum.
            Inflater inflater = new Inflater(true);
            inflater.setInput(compressedData);
            byte[] uncompressedData = new byte[uncompressedSize];
            try {
                inflater.inflate(uncompressedData);
            } finally {
                inflater.end();
            }

            // A leading '[' means the record is a cluster array of tile objects rather than one
            // tile object.
            if (uncompressedData[0] == '[') {
                // uncompressedData actually contains a tile cluster array (of tile JSON objects),
                // so we have to extract the requested tile

                // find tile objects in JSON array
                ArrayList<Integer> beginIndices = new ArrayList<>();
                ArrayList<Integer> endIndices = new ArrayList<>();
                int byteCount = uncompressedData.length;
                int depth = 0;
                // Counts braces byte by byte, recording where each top-level object opens (depth 0
                // to 1) and closes (depth 1 to 0).
                for (int i = 0; i < byteCount; i++) {
                    byte b = uncompressedData[i];
                    if (b == '{') {
                        if (depth == 0) {
                            // remember begin position
                            beginIndices.add(i);
                        }
                        depth++;
                    } else if (b == '}') {
                        depth--;
                        if (depth == 0) {
                            // remember end position
                            endIndices.add(i);
                        }
                    }
                }
                int clusterSize = beginIndices.size();
                // A cluster is used only when it holds exactly width squared objects, 64 for width
                // 8; with width 0 an array that has any objects gives null.
                if (clusterSize == clusterWidth * clusterWidth) {
                    int clusterX = x % clusterWidth;
                    int clusterY = y % clusterWidth;
                    // Tiles are stored column by column: tile (13, 6) in an 8-wide cluster has
                    // clusterX 5 and clusterY 6, giving index 46.
                    int index = clusterX * clusterWidth + clusterY;
                    int startIndex = beginIndices.get(index);
                    int endIndex = endIndices.get(index);
                    // Shares the inflated buffer; the length covers both the opening and closing
                    // brace.
                    return new TileData(uncompressedData, startIndex, endIndex - startIndex + 1);
                } else {
                    return null;
                }
            } else if (clusterWidth > 0) {
                // it was a tile cluster but something is wrong with it
                return null;
            } else {
                // from single tile, return complete uncompressedData
                return new TileData(uncompressedData, 0, uncompressedData.length);
            }

        } catch (DataFormatException e) {
            // Wrapped so that callers only handle IOException.
            throw new IOException("Data format error", e);
        } finally {
            tilesFile.close();
        }
    }

    /**
     * Holds a slice of a buffer, buffer[offset] through buffer[offset + length - 1], so a cluster
     * tile is returned without copying.
     */
    private static class TileData {
        byte[] buffer;
        int offset;
        int length;
        TileData(byte[] buffer, int offset, int length) {
            this.buffer = buffer;
            this.offset = offset;
            this.length = length;
        }
    }
}
