/*
 * Carries named values in a HashMap, such as the typed password that VerifyUserPasswordTask reads
 * from a message's obj.
 */
package com.zalrirel.android.util;

import java.util.HashMap;
import java.util.Map;

public class Attachments {

    public static final String KEY_LONG = "attachments.key.long";
    public static final String KEY_STRING = "attachments.key.string";
    public static final String KEY_BOOLEAN = "attachments.key.boolean";
    public static final String KEY_INTEGER = "attachments.key.integer";
    public static final String KEY_OBJECT = "attachments.key.object";

    private Map<String, Object> mAttachmentMap = new HashMap<>();

    public void put(String key, Object attachment) {
        // A null, empty or all-whitespace key such as "  " throws. Values may be null, and a
        // repeated key replaces the old value.
        if (key == null || key.trim().length() == 0) {
            throw new RuntimeException("invalid key [" + key + "]");
        }
        mAttachmentMap.put(key, attachment);
    }

    public Object get(String key) {
        return mAttachmentMap.get(key);
    }
}
