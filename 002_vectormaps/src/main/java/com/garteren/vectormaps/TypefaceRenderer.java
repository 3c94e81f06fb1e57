/*
 * Measures and draws text with a typeface.js font whose glyphs are stored as JSON. The constructor
 * skips the JavaScript call prefix and parses the object that follows it. getTextWidth adds up
 * glyph advances, and renderText builds one GeneralPath from all glyphs, then strokes and fills it
 * under a scaled, y-flipped transform. Each outline string is parsed on first use and cached in
 * the glyph object.
 */
package com.garteren.vectormaps;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class TypefaceRenderer {
	private JSONObject mTypefaceFace;

	private char mFallbackCharacter = '.';
	/**
	 * Horizontal factor applied only in renderText on top of the font scale; getTextWidth ignores
	 * it.
	 */
	private float mFontStretchPercent = 1.0f;

	public TypefaceRenderer(InputStream fontStream) throws IOException {
		this(new InputStreamReader(fontStream, "utf-8"));
	}

	/**
	 * Skips exactly the prefix length in characters, so the data must begin with that text. The
	 * tokener reads only the first complete object, and the closing call text after it is not
	 * read.
	 */
	public TypefaceRenderer(Reader fontDataReader) throws IOException {
		final String prefix = "if (_typeface_js && _typeface_js.loadFace) _typeface_js.loadFace(";
		fontDataReader.skip(prefix.length());
		mTypefaceFace = new JSONObject(new JSONTokener(fontDataReader));
	}

	/**
	 * Every character but the last adds its advance ha; the last adds the larger of x_max and ha,
	 * so the width covers the final glyph's full extent. The sum is in font units and is converted
	 * to pixels at the end.
	 */
	public float getTextWidth(String text, float fontSize) {
		float totalWidth = 0;
		JSONObject glyphs = mTypefaceFace.getJSONObject("glyphs");
		JSONObject lastGlyph = null;
		for (int i = 0, jl = text.length(); i < jl; i++) {
			// Unknown characters reuse the fallback glyph; if the font has no fallback glyph
			// either, they are skipped.
			JSONObject glyph = glyphs.optJSONObject(Character.toString(text.charAt(i)));
			if (glyph == null) {
				// The fallback glyph is looked up once and reused for later unknown characters.
				if (lastGlyph == null) {
					lastGlyph = glyphs.optJSONObject(Character.toString(mFallbackCharacter));
				}
				glyph = lastGlyph;
				if (glyph == null) continue;
			}
			totalWidth += (i+1 == jl)
					? Math.max(glyph.getDouble("x_max"), glyph.getDouble("ha"))
					: glyph.getDouble("ha");
		}
		return typefacePixelsFromPoints(fontSize, totalWidth);
	}

	public float getCapHeight(float fontSize) {
		return fontSize * (float) (mTypefaceFace.getDouble("resolution") / mTypefaceFace.getDouble("ascender"));
	}

	/**
	 * The y scale is negated because glyph coordinates grow upward. Stroke width is divided by
	 * scale since it applies in scaled space; scale 0.05 and width 2 give 40 font units, which
	 * draw as 2 pixels. Only the transform is restored; color, paint and stroke stay changed on
	 * ctx.
	 */
	public void renderText(String text, float fontSize, Graphics2D ctx, Color strokeColor, float strokeWidth, Color fillColor) {
		AffineTransform oldTransform = ctx.getTransform();
		float scale = typefacePixelsFromPoints(fontSize, 1);
		ctx.scale(scale * mFontStretchPercent, -scale);
		GeneralPath path = new GeneralPath();
		float posX = 0;
		for (int i = 0, jl = text.length(); i < jl; i++) {
			posX = renderGlyph(text.charAt(i), posX, path);
		}
		if (strokeColor != null) {
			ctx.setColor(strokeColor);
			ctx.setStroke(new BasicStroke(strokeWidth / scale, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			ctx.draw(path);
		}
		if (fillColor != null) {
			ctx.setPaint(fillColor);
			ctx.fill(path);
		}
		ctx.setTransform(oldTransform);
	}

	/**
	 * Appends the glyph offset by posX and returns posX plus its ha, or posX itself when ha is
	 * missing. Actions list the end point first: for 'b', args 0 and 1 are the end and args 2 to 5
	 * are the control points.
	 */
	private float renderGlyph(char character, float posX, GeneralPath path) {
		JSONObject glyph = mTypefaceFace.getJSONObject("glyphs").optJSONObject(Character.toString(character));
		if (glyph == null) {
			// Without the fallback glyph either, nothing is drawn and the position stays.
			return character == mFallbackCharacter ? posX : renderGlyph(mFallbackCharacter, posX, path);
		}
		// The parsed actions replace the "o" string inside the glyph object itself, so later calls
		// reuse them; a glyph with neither key draws nothing.
		Action[] actions = (Action[]) glyph.opt("cached_outline");
		if (actions == null && glyph.has("o")) {
			String outline = glyph.getString("o");
			actions = parseOutline(outline);
			glyph.remove("o");
			glyph.put("cached_outline", actions);
		}
		if (actions != null) {
			for (int i = 0, pl = actions.length; i < pl; i++) {
				Action action = actions[i];
				int[] args = action.args;
				switch (action.type) {
				case 'm':
					path.moveTo(posX + args[0], args[1]);
					break;
				case 'l':
					path.lineTo(posX + args[0], args[1]);
					break;
				case 'b':
					path.curveTo(posX + args[2], args[3], posX + args[4], args[5], posX + args[0], args[1]);
					break;
				case 'q':
					path.quadTo(posX + args[2], args[3], posX + args[0], args[1]);
					break;
				default:
					throw new IllegalArgumentException("Unkown action type: " + action.type);
				}
			}
		}
		return glyph.has("ha") ? (float) (posX + glyph.getDouble("ha")) : posX;
	}

	/**
	 * Converts font units to pixels: with resolution 1000 and fontSize 10, 500 units give
	 * 500*10*72/(1000*100) = 3.6.
	 */
	private float typefacePixelsFromPoints(float fontSize, float points) {
		return (points * fontSize * 72.0f) / ((float) mTypefaceFace.getDouble("resolution") * 100.0f);
	}

	private class Action {
		char type;
		int[] args;
		public Action(char type, int[] argBuffer, int argLength) {
			this.type = type;
			args = new int[argLength];
			System.arraycopy(argBuffer, 0, args, 0, argLength);
		}
	}

	/**
	 * Any character other than a digit, a minus sign or a space starts a new action and closes the
	 * previous one, and a space ends a number. "m 10 -20 l 30 40" yields m(10, -20) and l(30, 40).
	 * argBuffer holds six values, the most a 'b' action takes.
	 */
	private Action[] parseOutline(String outline) {
		if (outline == null) {
			return null;
		}
		char actionType = 'm';
		int[] argBuffer = new int[6];
		int argLength = 0;
		int argValue = 0;
		boolean argValueNegative = false;
		boolean needToAddAction = false;
		boolean needToAddArg = false;
		List<Action> actions = new ArrayList<Action>();
		for (int i = 0, jl = outline.length(); i < jl; i++) {
			char c = outline.charAt(i);
			if (c >= '0' && c <= '9') {
				argValue *= 10;
				argValue += (c - '0');
				needToAddArg = true;
			} else if (c == '-') {
				argValueNegative = true;
			} else if (c == ' ') {
				if (needToAddArg) {
					argBuffer[argLength++] = (argValueNegative ? -1 : 1) * argValue;
					needToAddArg = false;
				}
				argValue = 0;
				argValueNegative = false;
			} else {
				if (needToAddAction) {
					actions.add(new Action(actionType, argBuffer, argLength));
				}
				actionType = c;
				argLength = 0;
				needToAddAction = true;
			}
		}
		if (needToAddArg) {
			// A trailing number with no following space is added here, with its sign.
			argBuffer[argLength++] = (argValueNegative ? -1 : 1) * argValue;
		}
		if (needToAddAction) {
			actions.add(new Action(actionType, argBuffer, argLength));
		}
		return actions.toArray(new Action[actions.size()]);
	}
}
