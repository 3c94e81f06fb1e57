/*
 * Merges vector-tile style sheets and tiles from several named sources into one style sheet and
 * one tile. Style sheets are registered per source key with addGlobalStyle. multiplexGlobalStyles
 * then merges them into one ordered list and records, for each source, where each of its style
 * indices ended up. It also applies theme overrides and renumbers priorities. getMultiplexedTile
 * relies on that lookup, so it must run after multiplexGlobalStyles: it joins the tiles' elements,
 * coordinates and style references, sorts elements by merged priority, drops overlapping short
 * labels, and re-encodes everything with offsets into the combined lists.
 */
package com.garteren.vectormaps;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VectorTileMultiplexer {
    /**
     * When true, a style from a later source that equals an existing merged style in content and
     * in "source" label reuses that entry instead of being inserted again.
     */
    private final boolean mMergeStyles;
    /**
     * When non-null, styles are labelled "primary" or "secondary" instead of with their source
     * key; removeOverlappingTexts only applies its primary-beats-secondary rule to these labels.
     */
    private final String mPrimarySource;
    /**
     * Holds override styles in its "s" array, matched to merged styles by "source" and "tag"; its
     * "b" value, if present, replaces the background in getMultiplexedGlobalStyles.
     */
    private final JSONObject mThemeStyles;
    /**
     * When true, getMultiplexedTile writes full style objects into the tile's "s" field instead of
     * encoded merged indices.
     */
    private final boolean mResolveStyles;
    /**
     * When true, getMultiplexedTile keeps elements in source order instead of sorting them by
     * merged style priority.
     */
    private final boolean mIgnorePriorities;
    /**
     * Iterated as a HashMap, so the order in which multiplexGlobalStyles visits sources, and so
     * which source forms the base list, follows hash order rather than the order keys were added.
     */
    private HashMap<String,JSONObject> mGlobalStyles = new HashMap<String,JSONObject>();
    /**
     * Stays null until multiplexGlobalStyles handles its first source; that source's sorted list
     * object then becomes this list and later sources are inserted into it.
     */
    private ArrayList<JSONObject> mMultiplexedGlobalStyles = null;
    private String mMultiplexedBackground = null;
    /**
     * Maps a source key to a map from a style's index in that source's "s" array to its position
     * in mMultiplexedGlobalStyles; adjustLookup keeps every position current as styles are
     * inserted.
     */
    private HashMap<String,HashMap<Integer,Integer>> mGlobalIndexLookup = new HashMap<String,HashMap<Integer,Integer>>();

    /**
     * Defaults: merging on, no primary source, no theme, index output, and priority sorting
     * enabled.
     */
    public VectorTileMultiplexer() {
        mMergeStyles = true;
        mPrimarySource = null;
        mThemeStyles = null;
        mResolveStyles = false;
        mIgnorePriorities = false;
    }

    public VectorTileMultiplexer(boolean mergeStyles, String primarySource,
            JSONObject themeStyles) {
        mMergeStyles = mergeStyles;
        mPrimarySource = primarySource;
        mThemeStyles = themeStyles;
        mResolveStyles = false;
        mIgnorePriorities = false;
    }

    public VectorTileMultiplexer(boolean mergeStyles, String primarySource,
        JSONObject themeStyles, boolean resolveStyles) {
        mMergeStyles = mergeStyles;
        mPrimarySource = primarySource;
        mThemeStyles = themeStyles;
        mResolveStyles = resolveStyles;
        mIgnorePriorities = false;
    }

    /**
     * Full form; the shorter constructors fill resolveStyles and ignorePriorities with false.
     */
    public VectorTileMultiplexer(boolean mergeStyles, String primarySource,
        JSONObject themeStyles, boolean resolveStyles, boolean ignorePriorities) {
        mMergeStyles = mergeStyles;
        mPrimarySource = primarySource;
        mThemeStyles = themeStyles;
        mResolveStyles = resolveStyles;
        mIgnorePriorities = ignorePriorities;
    }

    /**
     * Parses the text as a style sheet with an "s" array and optional "b" background; a later call
     * with the same key replaces the earlier sheet.
     */
    public void addGlobalStyle(String key, String styleString) {
        mGlobalStyles.put(key, new JSONObject(styleString));
    }

    public void addGlobalStyle(String key, JSONObject style) {
        mGlobalStyles.put(key, style);
    }

    /**
     * Orders styles by the zoom level at the end of their tag, then by ascending "priority". A
     * missing priority reads as 0.
     */
    private class StyleComparer implements Comparator<JSONObject> {
        int getZoomLevelFromTag(String tag) {
            // Only the part after the last dash is parsed, so "minor-road-14" gives 14; a tag with
            // no dash gives -1 and sorts before every zoomed tag.
            int index = tag.lastIndexOf('-');
            if (index == -1) {
                return -1;
            }
            return Integer.parseInt(tag.substring(index + 1));
        }

        @Override
        public int compare(JSONObject o1, JSONObject o2) {
            int zoomlevel1 = getZoomLevelFromTag(o1.optString("tag"));
            int zoomlevel2 = getZoomLevelFromTag(o2.optString("tag"));

            if (zoomlevel1 == zoomlevel2) {
                return o1.optInt("priority") - o2.optInt("priority");
            } else {
                return zoomlevel1 - zoomlevel2;
            }
        }

    }

    /**
     * Called before a style is inserted at insertionPoint, so every recorded position at or after
     * it moves up by one, in all sources including the one being merged. Example: {0→2, 1→5} with
     * an insertion at 3 becomes {0→2, 1→6}. The new style's own entry must be recorded after this
     * call, or it would be shifted too.
     */
    private void adjustLookup(int insertionPoint) {
        for (Map.Entry<String,HashMap<Integer,Integer>> mapping : mGlobalIndexLookup.entrySet()) {
            HashMap<Integer,Integer> localMapping = mapping.getValue();
            for (Map.Entry<Integer,Integer> lookup : localMapping.entrySet()) {
                int from = lookup.getKey();
                int to = lookup.getValue();
                if (to >= insertionPoint) {
                    localMapping.put(from, to + 1);
                }
            }
        }
    }

    /**
     * Compares arrays element by element in order, recursing into nested arrays. Nested objects go
     * through jsonObjEquals, so their "source", "priority" and "multiplexerSourceIndex" keys are
     * ignored at every depth.
     */
    private static boolean jsonArrayEquals(JSONArray array, JSONArray otherArray) {
        if (array.length() != otherArray.length()) {
            return false;
        }
        for (int i=0; i < array.length(); i++) {
            Object o = array.get(i);
            Object otherO = otherArray.get(i);
            if (o instanceof JSONObject) {
                if (!(otherO instanceof JSONObject)) {
                    return false;
                }
                if (!jsonObjEquals((JSONObject) o, (JSONObject) otherO)) {
                        return false;
                }
            }
            else if (o instanceof JSONArray) {
                if (!(otherO instanceof JSONArray)) {
                     return false;
                }
                if (!jsonArrayEquals((JSONArray) o, (JSONArray) otherO)) {
                     return false;
                }
            }
            else if (!o.equals(otherO)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Matches a merged style to a theme entry by "source" and "tag" alone. A missing key reads as
     * an empty string, so two styles both lacking a tag still match.
     */
    private static boolean themeStyleEquals(JSONObject style, JSONObject otherStyle) {
        String source = style.optString("source");
        String otherSource = otherStyle.optString("source");
        if (!source.equals(otherSource)) {
            return false;
        }

        String tag = style.optString("tag");
        String otherTag = otherStyle.optString("tag");
        if (!tag.equals(otherTag)) {
            return false;
        }

        return true;
    }

    private static boolean keyIn(String key, String[] keys) {
        boolean found = false;
        for (String compareKey : keys) {
            if (key.equals(compareKey)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * First strips every overridable key from the style, then copies in those the theme entry has.
     * An overridable key the theme entry lacks is therefore removed entirely: original {c, s, tag}
     * with theme {s} ends as {s from theme, tag}. Keys outside the list are never touched.
     */
    private void applyTheme(JSONObject originalStyle, JSONObject themeStyle) {
        String[] keysAllowedToOverride = new String[]{
            "disabled", "d", "c", "s", "halofill", "haloradius", "u"
        };

        JSONArray names = originalStyle.names();
        for (int i=0; i < names.length(); i++) {
            String key = names.getString(i);
            if (keyIn(key, keysAllowedToOverride)) {
                originalStyle.remove(key);
            }
        }

        names = themeStyle.names();
        for (int i=0; i < names.length(); i++) {
            String key = names.getString(i);
            if (keyIn(key, keysAllowedToOverride)) {
                Object obj = themeStyle.get(key);
                originalStyle.put(key, obj);
            }
        }
    }

    /**
     * Every matching theme entry is applied in array order. Each application strips the
     * overridable keys again, so the last match decides all of them. Matching uses the "source"
     * labels set during multiplexing, so with a primary source, theme entries must say "primary"
     * or "secondary".
     */
    private void applyTheme(ArrayList<JSONObject> styles) {
        if (mThemeStyles == null) {
            return;
        }
        for (JSONObject style : styles) {
            JSONArray themeStyles = mThemeStyles.getJSONArray("s");
            for (int i=0; i < themeStyles.length(); i++) {
                JSONObject themeStyle = themeStyles.getJSONObject(i);
                if (themeStyleEquals(style, themeStyle)) {
                    applyTheme(style, themeStyle);
                }
            }
        }
    }

    /**
     * Checks only the keys of obj, so a key present only in otherObj does not matter: {a:1} equals
     * {a:1,b:2}, but not the reverse. "source", "priority" and the temporary index key are
     * skipped, so styles from different sources can compare equal by content.
     */
    private static boolean jsonObjEquals(JSONObject obj, JSONObject otherObj) {
        JSONArray names = obj.names();

        for (int i=0; i < names.length(); i++) {
            String key = names.getString(i);
            if (key.equals("source") || key.equals("priority") || key.equals("multiplexerSourceIndex")) {
                continue;
            }
            if (!otherObj.has(key)) {
                return false;
            }
            Object o = obj.get(key);
            Object otherO = otherObj.get(key);

            if (o instanceof JSONObject) {
                if (!(otherO instanceof JSONObject)) {
                    return false;
                }
                if (!jsonObjEquals((JSONObject) o, (JSONObject) otherO)) {
                        return false;
                }
            }
            else if (o instanceof JSONArray) {
                if (!(otherO instanceof JSONArray)) {
                     return false;
                }
                if (!jsonArrayEquals((JSONArray) o, (JSONArray) otherO)) {
                     return false;
                }
            }
            else {
                if (!o.equals(otherO)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean tagEquals(JSONObject obj, JSONObject otherObj) {
        return obj.opt("tag").equals(otherObj.opt("tag"));
    }

    private static boolean sourceEquals(JSONObject obj, JSONObject otherObj) {
        return obj.opt("source").equals(otherObj.opt("source"));
    }

    /**
     * Mutates the registered style objects in place: it adds "source" and later "priority", and
     * applies theme keys. For each source it labels and sorts the styles, then places each into
     * the merged list by one of four rules, recording the original index → merged position mapping
     * as it goes.
     */
    public void multiplexGlobalStyles() {
        for (Map.Entry<String,JSONObject> entry : mGlobalStyles.entrySet()) {
            String key = entry.getKey();
            JSONObject styles = entry.getValue();

            // A null default tells a missing "b" apart from a present one.
            String background = styles.optString("b", null);

            if (background != null && mMultiplexedBackground == null) {
                // The first background found wins; a later differing one only prints a warning.
                mMultiplexedBackground = styles.optString("b");
            }
            else if (background != null && mMultiplexedBackground != null
                    && !mMultiplexedBackground.equals(background)) {
                System.out.println("TileStoreMultiplexer.multiplexGlobalStyles: Global styles background key differs while multiplexing tiles.");
            }

            JSONArray defaultStyles = styles.getJSONArray("s");

            ArrayList<JSONObject> sortedStyles = new ArrayList<JSONObject>();
            for (int i = 0; i < defaultStyles.length(); ++i) {
                JSONObject style = defaultStyles.getJSONObject(i);

                if (mPrimarySource == null) {
                    style.put("source", key);
                }
                else {
                    style.put("source", (mPrimarySource.equals(key) ? "primary" : "secondary"));
                }

                sortedStyles.add(style);
                // The original array index travels inside the style so it survives the sort.
                // jsonObjEquals ignores it, and it is removed once the lookup entry is recorded,
                // so it never reaches output.
                style.put("multiplexerSourceIndex", i);
            }

            Collections.sort(sortedStyles, new StyleComparer());
            HashMap<Integer,Integer> localIndexLookup = new HashMap<Integer, Integer>();
            // Registered before any insertion so that adjustLookup also shifts the entries this
            // source has already recorded.
            mGlobalIndexLookup.put(key, localIndexLookup);

            // The first source is taken as is. Example: original styles 0 (tag "a-5") and 1 (tag
            // "b-3") sort to b, a, giving lookup {1→0, 0→1}.
            if (mMultiplexedGlobalStyles == null) {
                mMultiplexedGlobalStyles = sortedStyles;
                int index = 0;

                for (JSONObject style : sortedStyles) {
                    localIndexLookup.put(style.optInt("multiplexerSourceIndex"), index);
                    style.remove("multiplexerSourceIndex");
                    index++;
                }
            }
            else if (mMergeStyles) {
                // Carries over between styles of this source, so a style with no match lands just
                // after the previous style's match or insertion.
                int insertIndex = 0;

                for (JSONObject style : sortedStyles) {
                    int index = 0;
                    boolean found = false;

                    for (JSONObject otherStyle : mMultiplexedGlobalStyles) {
                        // A style equal in content and label is reused, and the next insertion
                        // point moves just past it.
                        if (jsonObjEquals(style, otherStyle) && style.optString("source").equals(otherStyle.optString("source"))) {
                            localIndexLookup.put(style.optInt("multiplexerSourceIndex"), index);
                            style.remove("multiplexerSourceIndex");
                            found = true;
                            insertIndex = index + 1;
                            break;
                        }
                        // Without breaking, this keeps the last same-tag style from another source
                        // seen before a match, so a new style goes in front of it. Example:
                        // [A(s1,x), B(s1,y)] plus C(s2,y) gives insertion at 1, so the list
                        // becomes [A, C, B] and B's lookup shifts 1→2.
                        if (tagEquals(style, otherStyle) && !sourceEquals(style, otherStyle)) {
                            insertIndex = index;
                        }
                        index++;
                    }

                    if (!found) {
                        adjustLookup(insertIndex);
                        localIndexLookup.put(style.optInt("multiplexerSourceIndex"), insertIndex);
                        style.remove("multiplexerSourceIndex");
                        mMultiplexedGlobalStyles.add(insertIndex, style);
                        insertIndex++;
                    }
                }
            }
            else if (mPrimarySource != null) {
                if (mPrimarySource.equals(key)) {
                    // When merging is off, primary-source styles go right after the last style
                    // with equal content, found by searching from the end. If there is no such
                    // style, they go to the end of the list, or right after the previously inserted
                    // style.
                    int insertIndex = mMultiplexedGlobalStyles.size();

                    for (JSONObject style : sortedStyles) {
                        // Compares content only, ignoring the label; with no match, insertIndex
                        // keeps its value from the previous style.
                        for (int i=mMultiplexedGlobalStyles.size()-1; i >= 0; i--) {
                            JSONObject otherStyle = mMultiplexedGlobalStyles.get(i);
                            if (jsonObjEquals(style, otherStyle)) {
                                insertIndex = i + 1;
                                break;
                            }
                        }

                        adjustLookup(insertIndex);
                        localIndexLookup.put(style.optInt("multiplexerSourceIndex"), insertIndex);
                        style.remove("multiplexerSourceIndex");
                        mMultiplexedGlobalStyles.add(insertIndex, style);
                        insertIndex++;
                    }
                }
                else {
                    // Scans forward and stops at the first style that is content-equal or has the
                    // same tag from another source.
                    int insertIndex = 0;

                    for (JSONObject style : sortedStyles) {
                        boolean found = false;

                        for (int i=0; i < mMultiplexedGlobalStyles.size(); i++) {
                            JSONObject otherStyle = mMultiplexedGlobalStyles.get(i);
                            if (jsonObjEquals(style, otherStyle)) {
                                // A content-equal style with the same label is reused. One with
                                // another label puts the new style just before it instead.
                                if (sourceEquals(style, otherStyle)) {
                                    localIndexLookup.put(style.optInt("multiplexerSourceIndex"), i);
                                    style.remove("multiplexerSourceIndex");
                                    found = true;
                                    insertIndex = i + 1;
                                }
                                else {
                                    insertIndex = i;
                                }
                                break;
                            }
                            else if (tagEquals(style, otherStyle) && !sourceEquals(style, otherStyle)) {
                                insertIndex = i;
                                break;
                            }
                        }

                        if (!found) {
                            adjustLookup(insertIndex);
                            localIndexLookup.put(style.optInt("multiplexerSourceIndex"), insertIndex);
                            style.remove("multiplexerSourceIndex");
                            mMultiplexedGlobalStyles.add(insertIndex, style);
                            insertIndex++;
                        }
                    }
                }
            }
            else {
                // Same rule as the primary branch: insert right after the last content-equal
                // style, so near-duplicates sit beside their match; otherwise continue after the
                // previous insertion.
                int insertIndex = mMultiplexedGlobalStyles.size();

                for (JSONObject style : sortedStyles) {
                    for (int i=mMultiplexedGlobalStyles.size()-1; i >= 0; i--) {
                        JSONObject otherStyle = mMultiplexedGlobalStyles.get(i);
                        if (jsonObjEquals(style, otherStyle)) {
                            insertIndex = i + 1;
                            break;
                        }
                    }

                    adjustLookup(insertIndex);
                    localIndexLookup.put(style.optInt("multiplexerSourceIndex"), insertIndex);
                    style.remove("multiplexerSourceIndex");
                    mMultiplexedGlobalStyles.add(insertIndex, style);
                    insertIndex++;
                }
            }
        }

        // The theme is applied only after merging, so its overrides never affect equality checks.
        // Priorities are then rewritten 1..n in merged order, replacing each source's own values;
        // ElementComparer sorts on these.
        applyTheme(mMultiplexedGlobalStyles);
        int priority = 0;
        for (JSONObject style : mMultiplexedGlobalStyles) {
            priority++;
            style.put("priority", priority);
        }
    }

    /**
     * Maps a source-local style index to its merged position; source is the key given to
     * addGlobalStyle.
     */
    public int getStyleIndex(String source, int index) {
        HashMap<Integer,Integer> localIndexLookup = mGlobalIndexLookup.get(source);
        return localIndexLookup.get(index);
    }

    public JSONObject getStyle(String source, int index) {
        return mMultiplexedGlobalStyles.get(getStyleIndex(source, index));
    }

    /**
     * A theme background overrides and is stored back into mMultiplexedBackground, so later calls
     * keep it; "b" is left out when neither exists.
     */
    public JSONObject getMultiplexedGlobalStyles() {
        JSONObject result = new JSONObject();
        JSONArray styles = new JSONArray();

        for (JSONObject style : mMultiplexedGlobalStyles) {
            styles.put(style);
        }
        result.put("s", styles);

        if (mThemeStyles != null && mThemeStyles.has("b")) {
            mMultiplexedBackground = mThemeStyles.optString("b");
        }
        if (mMultiplexedBackground != null) {
            result.put("b", mMultiplexedBackground);
        }

        return result;
    }

    /**
     * One drawing element from one source tile. styleIdx and coordIdx are local to its tile; the
     * offsets are the sizes of the combined style and coordinate lists when the tile was read, so
     * local plus offset gives the combined position. styles is the tile's decoded style list.
     */
    private class MultiplexElement {
        public final char cm;
        public final int styleIdx;
        public final int coordIdx;
        public final String source;
        public final List<Integer> styles;
        public final int coordIdxOffset;
        public final int styleIdxOffset;
        public String text;
        public boolean removeFlag;

        public MultiplexElement(char cm, int styleIdx, int coordIdx, String source, List<Integer> styles, int coordIdxOffset, int styleIdxOffset) {
            this.cm = cm;
            this.styleIdx = styleIdx;
            this.coordIdx = coordIdx;
            this.source = source;
            this.styles = styles;
            this.coordIdxOffset = coordIdxOffset;
            this.styleIdxOffset = styleIdxOffset;
            this.removeFlag = false;
        }

        @Override
        public String toString() {
            return this.source + ": Style: " + this.styleIdx + " Offset: " + this.styleIdxOffset + " Coord: " + this.coordIdx + " Offset: " + coordIdxOffset;
        }
    }

    /**
     * One entry of the combined style list: a source-local style index together with the source
     * key needed to look it up.
     */
    class MultiplexStyle {
        int styleIdx;
        String source;

        public MultiplexStyle(int styleIdx, String source) {
            this.styleIdx = styleIdx;
            this.source = source;
        }
    }

    /**
     * The tile's style list turns the element's styleIdx into a source-local style index, and
     * getStyle turns that into the merged style. Elements are ordered by ascending merged
     * priority. Collections.sort is stable, so equal priorities keep source order.
     */
    private class ElementComparer implements Comparator<MultiplexElement> {
        VectorTileMultiplexer multiplexer;

        public ElementComparer(VectorTileMultiplexer multiplexer) {
            this.multiplexer = multiplexer;
        }

        @Override
        public int compare(MultiplexElement e1, MultiplexElement e2) {
            JSONObject o1 = multiplexer.getStyle(e1.source, e1.styles.get(e1.styleIdx));
            JSONObject o2 = multiplexer.getStyle(e2.source, e2.styles.get(e2.styleIdx));
            return o1.optInt("priority") - o2.optInt("priority");
        }
    }

    /**
     * Coordinates are halved before use. Example: text "Main", s=10, no haloradius → halo 2, width
     * 4·10·0.57+2=24.8, height 12; first coordinate (100,60) gives centre (50,30) and
     * Rectangle(37, 24, 24, 12).
     */
    static Rectangle calcBboxApprox(String text, JSONObject style, List<List<DeltaCoord>> coords) {
        // rough text bounding box centred on the first coordinate, from font size and halo radius
        double avgCharWidth = 0.57;
        double x = coords.get(0).get(0).x / 2.0;
        double y = coords.get(0).get(0).y / 2.0;
        double haloBuffer = 2 * style.optDouble("haloradius", 1.0);
        double fontSize = style.optDouble("s");
        double width = text.length() * fontSize * avgCharWidth + haloBuffer;
        double height = fontSize + haloBuffer;
        return new Rectangle((int)(x - width / 2.0), (int)(y - height / 2.0), (int)width, (int)height);
    }

    /**
     * Compares every pair of text elements in current list order, so the outer ("face") element
     * wins font-size ties. Primary beats secondary; otherwise the larger font wins. When the face
     * loses, its inner loop stops. Elements are only flagged during the scan and removed
     * afterwards, so iteration is never disturbed.
     */
    public void removeOverlappingTexts(ArrayList<MultiplexElement> multiplexedElements,
            ArrayList<MultiplexStyle> multiplexedStyles, ArrayList<String> multiplexedCoords) throws Exception {
        for (MultiplexElement element : multiplexedElements) {
            if (element.cm != 't') {
                continue; // only text elements (cm = 't') are checked
            }
            if (element.removeFlag == true) {
                continue; // already marked for removal
            }

            String coordStr = multiplexedCoords.get(element.coordIdx + element.coordIdxOffset);
            if (coordStr.length() > 6) {
                continue; // only fast rough calculation for elements with length <= 6
            }
            List<List<DeltaCoord>> coords = DeltaIterator.decodeCoords(coordStr);
            if (coords.size() != 1) {
                continue; // only elements with a single coordinate list
            }
            // The style is found through the element's combined style slot, which holds its source
            // and source-local index.
            MultiplexStyle ms = multiplexedStyles.get(element.styleIdx + element.styleIdxOffset);
            JSONObject style = getStyle(ms.source, ms.styleIdx);
            Rectangle bbox = calcBboxApprox(element.text, style, coords);
            for (MultiplexElement otherElement : multiplexedElements) {
                if (element == otherElement || otherElement.cm != 't' ||
                        element.removeFlag == true || otherElement.removeFlag == true) {
                    continue; // calculate intersections with all other texts
                }
                String otherCoordStr = multiplexedCoords.get(otherElement.coordIdx + otherElement.coordIdxOffset);
                if (otherCoordStr.length() > 6) {
                    continue; // only fast rough calculation for elements with length <= 6
                }
                List<List<DeltaCoord>> otherCoords = DeltaIterator.decodeCoords(otherCoordStr);
                if (otherCoords.size() != 1) {
                    continue; // only elements with a single coordinate list
                }
                MultiplexStyle otherMs = multiplexedStyles.get(otherElement.styleIdx + otherElement.styleIdxOffset);
                JSONObject otherStyle = getStyle(otherMs.source, otherMs.styleIdx);
                Rectangle otherBbox = calcBboxApprox(otherElement.text, otherStyle, otherCoords);

                if (!bbox.intersects(otherBbox)) { 
                    continue; // if bounding boxes do not intersect, do nothing
                }
                // Only when labels are exactly "primary" and "secondary", which
                // multiplexGlobalStyles assigns only when a primary source is set; otherwise, or
                // when both labels match, the font-size rule decides.
                if (style.has("source") && otherStyle.has("source")) {
                    // if face is primary and other is secondary, mark other as removed
                    if (style.opt("source").equals("primary") &&
                            otherStyle.opt("source").equals("secondary")) {
                        otherElement.removeFlag = true;
                        continue;
                    } else if (style.opt("source").equals("secondary") &&
                            otherStyle.opt("source").equals("primary")) {
                        // if face is secondary and other is primary, mark face as removed
                        element.removeFlag = true;
                        break;
                    }
                }
                // if no conditions above are fulfilled, the smaller font will be removed
                if (otherStyle.optDouble("s") <= style.optDouble("s")) {
                    // if other element has same font size -> face has higher priority -> mark other as removed
                    otherElement.removeFlag = true;
                    continue;
                } else {
                    element.removeFlag = true;
                    break;
                }
            }
        }
        // remove elements marked with removeFlag
        Iterator<MultiplexElement> iter = multiplexedElements.iterator();
        while (iter.hasNext()) {
            MultiplexElement element = iter.next();
            if (element.removeFlag == true) {
                iter.remove();
            }
        }
    }

    /**
     * tiles[i] belongs to sources[i]. Each tile has a colon-separated "c", encoded "e" elements,
     * encoded "s" style indices and a "t" text array in text-element order; the result uses the
     * same layout.
     */
    public JSONObject getMultiplexedTile(String[] sources, JSONObject[] tiles) throws Exception {
        if (sources.length != tiles.length) {
            throw new IllegalArgumentException("Number of sources does not match number of tiles");
        }

        JSONObject result = new JSONObject();
        ArrayList<MultiplexElement> multiplexedElements = new ArrayList<MultiplexElement>();
        ArrayList<MultiplexStyle> multiplexedStyles = new ArrayList<MultiplexStyle>();
        ArrayList<String> multiplexedCoords = new ArrayList<String>();

        for (int i=0; i < sources.length; i++) {
            JSONObject tile = tiles[i];
            String coordStr = tile.optString("c");
            // An empty string is mapped to no coordinates, because splitting "" would yield one
            // empty entry and shift every later offset.
            String[] coords = (coordStr.isEmpty() ? null : coordStr.split(":"));
            List<DeltaElement> elements = DeltaIterator.decodeElements(tile.optString("e"));
            String source = sources[i];
            List<Integer> styles = DeltaIterator.decodeStyles(tile.optString("s"));
            JSONArray texts = tile.optJSONArray("t");

            int textIdx = 0;
            for (DeltaElement e : elements) {
                // Offsets are taken before this tile's coordinates and styles are appended.
                // Example: a first tile with 5 coordinates and 3 styles gives the second tile
                // offsets 5 and 3, so its local coordinate 2 becomes combined 7.
                MultiplexElement me = new MultiplexElement(e.cm, e.styleIdx, e.coordIdx, source, styles, multiplexedCoords.size(), multiplexedStyles.size());
                if (me.cm == 't') {
                    // Texts are consumed in element order, so the n-th text element of a tile gets
                    // that tile's n-th text.
                    me.text = texts.getString(textIdx);
                    textIdx++;
                }
                multiplexedElements.add(me);
            }
            if (coords != null) {
                for (String coord : coords) {
                    multiplexedCoords.add(coord);
                }
            }
            for (Integer idx : styles) {
                multiplexedStyles.add(new MultiplexStyle(idx, source));
            }
        }

        if (!mIgnorePriorities) {
            // Sorting reorders elements only; coordinate and style lists keep source order.
            Collections.sort(multiplexedElements, new ElementComparer(this));
        }

        removeOverlappingTexts(multiplexedElements, multiplexedStyles, multiplexedCoords);

        StringBuilder finalCoords = new StringBuilder();
        // Every coordinate is written, including ones referenced only by removed elements.
        int j = multiplexedCoords.size();
        for (int i=0; i < j; i++) {
            if (i > 0) {
                finalCoords.append(":");
            }
            finalCoords.append(multiplexedCoords.get(i));
        }
        result.put("c", finalCoords.toString());

        ArrayList<DeltaElement> deltaElements = new ArrayList<DeltaElement>();
        // Rebuilt in final element order so texts line up with text elements after sorting and
        // removal.
        JSONArray finalTexts = new JSONArray();

        for (MultiplexElement element : multiplexedElements) {
            DeltaElement deltaElement = new DeltaElement(
                    element.cm,
                    element.styleIdx + element.styleIdxOffset,
                    element.coordIdx + element.coordIdxOffset);
            deltaElements.add(deltaElement);
            if (element.cm == 't') {
                finalTexts.put(element.text);
            }

        }
        String elements = DeltaStringBuilder.encodeElements(deltaElements);
        result.put("e", elements);

        // Resolved output holds one merged style object per combined style slot; otherwise each
        // slot is translated to its merged index and encoded.
        if (mResolveStyles) {
            JSONArray finalStyles = new JSONArray();
            for (MultiplexStyle style : multiplexedStyles) {
                finalStyles.put(getStyle(style.source, style.styleIdx));
            }
            result.put("s", finalStyles);
        }
        else {
            ArrayList<Integer> finalStyles = new ArrayList<Integer>();
            for (MultiplexStyle style : multiplexedStyles) {
                finalStyles.add(getStyleIndex(style.source, style.styleIdx));
            }
            result.put("s", DeltaStringBuilder.encodeStyles(finalStyles));
        }

        result.put("t", finalTexts);

        return result;
    }
}
