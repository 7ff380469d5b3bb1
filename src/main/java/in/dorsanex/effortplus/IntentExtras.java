/*
 * Reads optional int and long extras, returning null when the intent is null, the key is absent,
 * or the stored value equals the given default, so the default also acts as a "no value" marker.
 */
package in.dorsanex.effortplus;

import android.content.Intent;

public class IntentExtras {

    public static Integer getIntExtraOrNull(Intent intent, String name, int defaultValue) {
        if (intent == null) {
            return null;
        }
        if (!intent.hasExtra(name)) {
            return null;
        }
        int value = intent.getIntExtra(name, defaultValue);
        // Example: with default -1, a stored -1 also gives null.
        return value == defaultValue ? null : value;
    }

    public static Long getLongExtraOrNull(Intent intent, String name, long defaultValue) {
        if (intent == null) {
            return null;
        }
        if (!intent.hasExtra(name)) {
            return null;
        }
        long value = intent.getLongExtra(name, defaultValue);
        return value == defaultValue ? null : value;
    }

}
