/*
 * Stand-in for android.util.FtFeature, the vendor framework's device feature table on the
 * phone (not part of AOSP). It is not available from any registry; this is a stand-in for this
 * build and its Robolectric tests. Only the members the app calls are here.
 *
 * The table is empty by default, which is a plain phone: no on-screen virtual-key bar feature
 * (so the small window shows its own bottom bar), no notch ("ear"), no hole-punch screen, no
 * vendor night mode. Tests may fill the public collections to model another device.
 */
package android.util;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FtFeature {
    public static final int FEATURE_VIRTUAL_KEY_MASK = 0x1;
    public static final int FEATURE_EAR_PHONE_MASK = 0x2;

    /** The feature masks the device supports. */
    public static final Set<Integer> supportedMasks = ConcurrentHashMap.newKeySet();

    /** The feature names the device supports, e.g. "vivo.hardware.holescreen". */
    public static final Set<String> supportedNames = ConcurrentHashMap.newKeySet();

    /** Feature name to its attributes (attribute name to value). */
    public static final Map<String, Map<String, String>> attributes =
            new ConcurrentHashMap<String, Map<String, String>>();

    private FtFeature() {
    }

    public static boolean isFeatureSupport(int mask) {
        return supportedMasks.contains(mask);
    }

    public static boolean isFeatureSupport(String name) {
        return name != null && supportedNames.contains(name);
    }

    /** The attribute's value, or def when the feature or the attribute is absent. */
    public static String getFeatureAttribute(String feature, String attribute, String def) {
        Map<String, String> values = feature == null ? null : attributes.get(feature);
        String value = values == null || attribute == null ? null : values.get(attribute);
        return value != null ? value : def;
    }
}
