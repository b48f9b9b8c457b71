/*
 * Packs a track's browse context and its MediaStore ID into one string and reads them back out.
 * The create methods build the two ID forms. getHierarchy and extractMusicIDFromMediaID both rely
 * on getLeafSeparatorIndex to tell a leaf ID from a browse ID. All members are static and keep no
 * state.
 */
package com.zalrirel.android.app.base.service.music2;

/**
 * Builds and splits the media IDs of the browse tree.
 *
 * A browse category ID is "categoryType/categoryValue", for example "__BY_ARTIST__/Adele". A
 * playable (leaf) ID appends the track's MediaStore ID after the leaf separator, for example
 * "__BY_ARTIST__/Adele|42", so the ID keeps the browsing context it was selected from.
 *
 * The category type is always one of ServiceMusic2's fixed constants and the music ID is always
 * decimal, so a category value may itself contain either separator (e.g. the artist "AC/DC"):
 * the value is everything between the first category separator and the leaf part. The one value
 * that cannot round-trip in a browse ID is one ending in the leaf separator plus digits, which
 * reads as a leaf ID.
 */
public class MediaIDHelper {

    private static final char CATEGORY_SEPARATOR = '/';
    private static final char LEAF_SEPARATOR = '|';

    /**
     * Private, so the class is used only through its static methods.
     */
    private MediaIDHelper() { }

    /**
     * Builds a hierarchy-aware media ID: the categories joined by the category separator, then
     * the leaf separator and musicId. The same arguments always give the same ID, which
     * QueueHelper.getMusicIndexOnQueue relies on when it compares whole IDs.
     *
     * @param musicId the track's bare media ID, the decimal MediaStore _ID.
     * @param categories the category type followed by its value, e.g. "__BY_ALBUM__", "Abbey Road".
     */
    public static String createMediaID(String musicId, String... categories) {
        StringBuilder sb = new StringBuilder();
        // A null or empty categories array gives only the leaf part, e.g. createMediaID("42",
        // (String[]) null) returns "|42".
        if (categories != null) {
            for (int i = 0; i < categories.length; i++) {
                if (i > 0) {
                    sb.append(CATEGORY_SEPARATOR);
                }
                sb.append(categories[i]);
            }
        }
        // Appended unconditionally, so the result always ends in the leaf separator and musicId. A
        // musicId that is not all decimal digits makes an ID that the readers below treat as a
        // browse ID.
        sb.append(LEAF_SEPARATOR).append(musicId);
        return sb.toString();
    }

    /**
     * Builds the ID of a browsable category node. The result starts with categoryType, which
     * ServiceMusic2.loadChildrenImpl tests with startsWith.
     */
    public static String createBrowseCategoryMediaID(String categoryType, String categoryValue) {
        // The value is not escaped: "__BY_ARTIST__" and "AC/DC" give "__BY_ARTIST__/AC/DC", which
        // getHierarchy splits back into the same two parts.
        return categoryType + CATEGORY_SEPARATOR + categoryValue;
    }

    /**
     * Returns the category value of a browse category ID or of a leaf ID, e.g. "Adele" for both
     * "__BY_ARTIST__/Adele" and "__BY_ARTIST__/Adele|42"; null when the ID has no value part.
     */
    public static String extractBrowseCategoryValueFromMediaID(String mediaId) {
        String[] hierarchy = getHierarchy(mediaId);
        // A one-element hierarchy, such as "__ALL__" with no category separator, falls through to
        // null.
        if (hierarchy.length == 2) {
            return hierarchy[1];
        }
        return null;
    }

    /**
     * Returns the bare music ID after the leaf separator, e.g. "42" for "__ALL__/all|42"; null
     * when mediaId is not a leaf ID.
     */
    public static String extractMusicIDFromMediaID(String mediaId) {
        int leafIndex = getLeafSeparatorIndex(mediaId);
        if (leafIndex < 0) {
            return null;
        }
        return mediaId.substring(leafIndex + 1);
    }

    /**
     * Drops the music ID of a leaf ID and splits the rest into [categoryType, categoryValue], or
     * [categoryType] alone when there is no category separator. The split happens at the first
     * category separator only, so a value containing one stays whole.
     */
    public static String[] getHierarchy(String mediaId) {
        String categories = mediaId;
        int leafIndex = getLeafSeparatorIndex(mediaId);
        if (leafIndex >= 0) {
            // mediaId must be non-null here: getLeafSeparatorIndex tolerates null, but indexOf on
            // the next line does not.
            categories = mediaId.substring(0, leafIndex);
        }
        // Only the first separator splits. For "__BY_ARTIST__/AC/DC|7" the categories are
        // "__BY_ARTIST__/AC/DC", the index is 13, and the result is ["__BY_ARTIST__", "AC/DC"].
        int categoryIndex = categories.indexOf(CATEGORY_SEPARATOR);
        if (categoryIndex < 0) {
            return new String[] { categories };
        }
        return new String[] {
                categories.substring(0, categoryIndex),
                categories.substring(categoryIndex + 1)
        };
    }

    /**
     * Index of the leaf separator, or -1 for a browse category ID. Only a last separator followed
     * by a non-empty run of decimal digits counts, so a category value containing the separator is
     * not taken for a music ID unless it ends in "|" plus digits.
     */
    private static int getLeafSeparatorIndex(String mediaId) {
        if (mediaId == null) {
            return -1;
        }
        // The last separator is used, so in "__BY_ALBUM__/A|B|5" the music ID is still found as
        // "5".
        int index = mediaId.lastIndexOf(LEAF_SEPARATOR);
        // A trailing separator, as in "Rock|", leaves an empty run of digits and is not a leaf.
        if (index < 0 || index == mediaId.length() - 1) {
            return -1;
        }
        // For "Rock|n" the 'n' fails the check and gives -1. "Take|5" passes with index 4, which
        // is why such a value cannot round-trip.
        for (int i = index + 1; i < mediaId.length(); i++) {
            char c = mediaId.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
        }
        return index;
    }
}
