/*
 * Builds the GridNode tree for the symbol picker from a JSON asset chosen by language and
 * symbology mode. buildEntries emits every item once for each affiliation code, or only for the
 * friend code in campaign mode, putting that code in front of the item's dotted path and parent
 * path. For the first item with properties it also adds one header node per code. buildTree then
 * links the nodes by matching each node's code to another node's description. findItem searches
 * the built roots by affiliation, track type and category, then expands and highlights the node it
 * finds.
 */
package com.lornevex.android.apps.lifering.ui.sectionedgrid;

import android.content.Context;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state besides the application context, so each buildEntries call reads the asset again
 * and returns new nodes.
 */
class SymbolCatalog {

    /**
     * The English names, the codes and the Ukrainian names are parallel arrays: the same index
     * refers to the same affiliation in each.
     */
    private static final String[] englishNames = new String[]{"Unknown", "Friend", "Hostile", "Assumed Friend", "Suspect", "Neutral", "Pending"};
    private static final String[] affiliationCodes = new String[]{"U", "F", "H", "A", "S", "N", "P"};
    private static final String[] ukrainianNames = new String[]{"Невідомий", "Друг", "Ворожий", "Можливий друг", "Підозрюваний", "Нейтральний", "НЕВИЗНАЧЕНИЙ"};
    /**
     * Single-entry arrays used in campaign mode, which lists only the friend affiliation.
     */
    private static final String[] friendNames = new String[]{englishNames[1]};
    private static final String[] friendCodes = new String[]{affiliationCodes[1]};

    private final Context context;

    SymbolCatalog(Context context) {
        // Stores the application context, which outlives any activity passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * Searches depth-first in pre-order and returns the first node whose symbol code, icon code
     * and extra text all equal the given values, or null if none does.
     */
    private GridNode findMatching(GridNode node, String affiliationCode, String trackCode, String category) {
        if (affiliationCode.equals(node.symbolCode)
                && trackCode.equals(node.iconCode)
                && category.equals(node.extra)) {
            return node;
        }
        for (GridNode child : node.children) {
            GridNode found = findMatching(child, affiliationCode, trackCode, category);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Maps the JSON keys to the node constructor in a fixed order; optString turns any missing key
     * into empty text.
     */
    private GridNode parseItem(JSONObject object) {
        return new GridNode(
                object.optString("name"),
                object.optString("label"),
                object.optString("command"),
                object.optString("SIDC"),
                object.optString("png"),
                object.optString("id"),
                object.optString("type"),
                object.optString("cat")
        );
    }

    /**
     * Replaces the second character with the first character of the affiliation code; for example,
     * "XYZW" with "H" gives "XHZW". Shorter categories and empty codes leave the category
     * unchanged, and null becomes empty text.
     */
    private String withAffiliation(String category, String affiliationCode) {
        if (category != null && category.length() >= 2 && affiliationCode != null && affiliationCode.length() != 0) {
            return category.substring(0, 1) + affiliationCode.substring(0, 1) + category.substring(2);
        }
        return category == null ? "" : category;
    }

    /**
     * In NTDS mode, replaces the first character with a lowercase prefix chosen by affiliation: f
     * for F, A and N; h for H and S; u otherwise. For example, "XABC" with "S" gives "hABC". When
     * NTDS mode is off, the code is empty, or the parent value is "PT", the code is returned
     * unchanged, with null as empty text.
     */
    private String adjustSidc(String symbolCode, String parentCode, String affiliationCode, boolean ntdsMode) {
        if (!ntdsMode || symbolCode == null || symbolCode.length() == 0 || "PT".equals(parentCode)) {
            return symbolCode == null ? "" : symbolCode;
        }
        String prefix = "u";
        if ("F".equals(affiliationCode) || "A".equals(affiliationCode) || "N".equals(affiliationCode)) {
            prefix = "f";
        } else if ("H".equals(affiliationCode) || "S".equals(affiliationCode)) {
            prefix = "h";
        }
        return prefix + symbolCode.substring(1);
    }

    /**
     * Works in two passes. The first indexes every node by its description. The second attaches
     * each node to the node whose description equals its code, or makes it a root. When two nodes
     * share a description, the later one wins in the index. Children keep the order of the flat
     * list.
     */
    private List<GridNode> buildTree(List<GridNode> flatNodes) {
        HashMap<String, GridNode> byDescription = new HashMap<String, GridNode>();
        for (GridNode node : flatNodes) {
            byDescription.put(node.description, node);
        }
        ArrayList<GridNode> roots = new ArrayList<GridNode>();
        for (GridNode node : flatNodes) {
            GridNode parent = byDescription.get(node.code);
            if (parent != null) {
                node.parent = parent;
                parent.children.add(node);
            } else {
                roots.add(node);
            }
        }
        return roots;
    }

    /**
     * Cuts the text to the span from the first opening brace to the last closing brace before
     * parsing, so anything outside it is ignored. A read or parse failure, or a missing items
     * array, gives an empty array.
     */
    private JSONArray loadItems(boolean ukrainian) {
        try {
            String json = readAsset(assetPath(ukrainian));
            int start = json.indexOf('{');
            int end = json.lastIndexOf('}');
            if (start >= 0 && end > start) {
                JSONObject root = new JSONObject(json.substring(start, end + 1));
                return root.optJSONArray("items") == null ? new JSONArray() : root.optJSONArray("items");
            }
        } catch (Exception ignored) {
        }
        return new JSONArray();
    }

    /**
     * Sets the expansion flag on every ancestor, so the node appears in the adapter's unfiltered
     * walk.
     */
    private void markAncestorsExpanded(GridNode node) {
        GridNode parent = node.parent;
        while (parent != null) {
            parent.selected = true;
            parent = parent.parent;
        }
    }

    /**
     * Mode 1 selects NTDS. Any failure while reading the config gives false.
     */
    private boolean isNtdsEnabled() {
        try {
            return LifeRingApplication.getInstance().getConfig().getSymbologyMode() == 1;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean assetExists(String path) {
        try {
            context.getAssets().open(path).close();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Entries with no extra text and at most two dotted path parts are labelled from their track
     * code. All other entries keep their JSON name.
     */
    private String labelOf(GridNode raw) {
        if (raw.extra.length() == 0 && raw.description.split("\\.").length <= 2) {
            return codeToLabel(raw.iconCode);
        }
        return raw.name;
    }

    /**
     * Parses the code as a decimal number, casts it to a char, and turns the matching track type's
     * constant name into text by removing TT_ and replacing underscores with spaces. A non-numeric
     * code or any other failure gives "Marker symbol".
     */
    private String codeToLabel(String trackCode) {
        try {
            return AppConstants.trackTypeFromCode((char) Integer.parseInt(trackCode)).toString().replace("TT_", "").replace("_", " ");
        } catch (Exception ignored) {
            return "Marker symbol";
        }
    }

    private String[] namesFor(boolean ukrainian) {
        return ukrainian ? ukrainianNames : englishNames;
    }

    /**
     * Drops the last dotted part; for example, "A.B.C" gives "A.B". A path with no dot gives
     * "WAR".
     */
    private String parentCode(String description) {
        String[] parts = description.split("\\.");
        if (parts.length <= 1) {
            return "WAR";
        }
        StringBuilder parent = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            if (i > 0) {
                parent.append(".");
            }
            parent.append(parts[i]);
        }
        return parent.toString();
    }

    /**
     * Returns the single friend name in the chosen language, to pair with the one friend code used
     * in campaign mode.
     */
    private String[] affiliationNames(boolean ukrainian) {
        return ukrainian ? new String[]{ukrainianNames[1]} : friendNames;
    }

    private String readAsset(String path) throws IOException {
        InputStream inputStream = context.getAssets().open(path);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        inputStream.close();
        return outputStream.toString("UTF-8");
    }

    /**
     * Chooses ntds.json or 2525.json according to the mode, inside a language folder. If the
     * Ukrainian file is missing, the English file of the same name is used.
     */
    private String assetPath(boolean ukrainian) {
        String language = ukrainian ? "uk" : "en";
        String file = isNtdsEnabled() ? "ntds.json" : "2525.json";
        String path = language + "/" + file;
        if ("en".equals(language) || assetExists(path)) {
            return path;
        }
        return "en/" + file;
    }

    /**
     * Turns the affiliation into its code character, and the track type into the decimal value of
     * its code character, both as text. The first match in tree order has its ancestors expanded
     * and its hidden flag set; the adapter treats that flag as the highlight. Returns null when
     * nothing matches.
     */
    GridNode findItem(List<GridNode> roots, AppConstants.AffiliationType type, AppConstants.TrackType trackType, String category) {
        String affiliationCode = String.valueOf(AppConstants.affiliationCode(type));
        String trackCode = String.valueOf((int) AppConstants.trackTypeCode(trackType));
        String categoryFilter = category == null ? "" : category;
        for (GridNode root : roots) {
            GridNode found = findMatching(root, affiliationCode, trackCode, categoryFilter);
            if (found != null) {
                markAncestorsExpanded(found);
                found.hidden = true;
                return found;
            }
        }
        return null;
    }

    List<GridNode> buildEntries(boolean campaignMode, boolean ukrainian) {
        // Names and codes are read by the same index, so they must have the same length: one entry
        // each in campaign mode, seven otherwise.
        String[] codes = campaignMode ? friendCodes : affiliationCodes;
        String[] names = campaignMode ? affiliationNames(ukrainian) : namesFor(ukrainian);
        JSONArray items = loadItems(ukrainian);
        ArrayList<GridNode> flattened = new ArrayList<GridNode>();
        boolean ntdsMode = isNtdsEnabled();
        // Section header nodes are only created from the first item that has properties
        boolean ssn = true;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            JSONObject props = item.optJSONObject("properties");
            if (props == null) {
                continue;
            }
            // Emits each item once per affiliation code, giving seven copies per item outside
            // campaign mode.
            for (int codeIndex = 0; codeIndex < codes.length; codeIndex++) {
                // The properties are parsed again for every code, so each copy starts from the
                // original values.
                GridNode raw = parseItem(props);
                // The second and third arguments put the affiliation code in front of the item's
                // dotted path and parent path. As a result, copies made for different affiliations
                // never share a path.
                GridNode node = new GridNode(
                        labelOf(raw),
                        codes[codeIndex] + "." + raw.description,
                        codes[codeIndex] + "." + parentCode(raw.description),
                        withAffiliation(raw.category, codes[codeIndex]),
                        adjustSidc(raw.subtitle, raw.name, codes[codeIndex], ntdsMode),
                        codes[codeIndex],
                        raw.iconCode,
                        raw.extra
                );
                // The header node takes the affiliation's display name and the first item's parent
                // path, and its third argument is empty.
                if (ssn) {
                    flattened.add(new GridNode(
                            names[codeIndex],
                            codes[codeIndex] + "." + parentCode(parseItem(props).description),
                            "",
                            node.category,
                            node.subtitle,
                            codes[codeIndex],
                            node.iconCode,
                            node.extra
                    ));
                }
                flattened.add(node);
            }
            ssn = false;
        }
        return buildTree(flattened);
    }
}
