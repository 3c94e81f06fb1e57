/*
 * Lets a renderer choose a symbol's best scale factor and load its image.
 */
package com.garteren.vectormaps;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface SymbolProvider {
	double getBestSymbolFactor(String symbolName, double nativeFactor);
	BufferedImage getSymbol(String symbolName) throws IOException;
}
