/*
 * Wraps a VectorTileMultiplexer built from the constructor flags, lazily multiplexes its global
 * styles once and caches the resulting JSON. Callers register styles through addGlobalStyle first.
 * The first call to getMultiplexedStyles, getMultiplexedTile or getStylesJsonBuffer then triggers
 * the multiplexing, and later calls reuse the cached object. A symbol provider is simply held for
 * callers.
 */
package com.garteren.vectormaps;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class MultiplexerUnit{

    private VectorTileMultiplexer mMultiplexer;
    private JSONObject mStylesJson = null;
    private SymbolProvider mSymbolProvider;
    private byte[] mStylesJsonBuffer;

    MultiplexerUnit(boolean mergeStyles, String primarySource, JSONObject themeStyles, boolean resolveStyles, boolean ignorePriorities) {
        mMultiplexer = new VectorTileMultiplexer(mergeStyles, primarySource, themeStyles, resolveStyles, ignorePriorities);
    }

    public void addGlobalStyle(String styleName, JSONObject styleJson){
        mMultiplexer.addGlobalStyle(styleName, styleJson);
    }

    /**
     * Multiplexing runs only while nothing is cached, so every later caller shares the first JSON
     * object.
     */
    private void createStylesIfNecessary() {
        if(mStylesJson == null){
            mMultiplexer.multiplexGlobalStyles();
            mStylesJson = mMultiplexer.getMultiplexedGlobalStyles();
        }
    }

    public JSONObject getMultiplexedStyles() {
        createStylesIfNecessary();

        return mStylesJson;
    }

    /**
     * Merge current base source with subsequent overlay sources
     * @param vectorTiles Multiple vector tiles to be merged
     */
    public JSONObject getMultiplexedTile(String[] sourceIds, JSONObject[] vectorTiles) throws Exception {
        // Tile merging always happens after the global styles have been multiplexed.
        createStylesIfNecessary();

        return mMultiplexer.getMultiplexedTile(sourceIds, vectorTiles);
    }

    public SymbolProvider getSymbolProvider(){
        return mSymbolProvider;
    }

    public void setSymbolProvider(SymbolProvider symbolProvider){
        mSymbolProvider = symbolProvider;
    }

    public byte[] getStylesJsonBuffer() throws IOException {
        createStylesIfNecessary();
        // The UTF-8 bytes are built once and reused, even if the cached JSON object is changed
        // later.
        if(mStylesJsonBuffer == null)
        {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream, "utf-8");
            mStylesJson.write(outputStreamWriter);
            // Closing the writer flushes its buffered characters into the byte stream before the
            // bytes are read.
            outputStreamWriter.close();
            byteArrayOutputStream.close();
            mStylesJsonBuffer = byteArrayOutputStream.toByteArray();
        }

        return mStylesJsonBuffer;
    }

}
