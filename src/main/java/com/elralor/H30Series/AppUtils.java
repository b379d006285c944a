package com.elralor.H30Series;

public final class AppUtils {

    /**
     * Compares two dotted version numbers part by part ("1.9" is lower than "1.24").
     * @return Negative, zero or positive as the first version is lower, equal or higher than the second.
     */
    public static int versionCompare(String version1, String version2) {
        String[] parts1 = version1.trim().split("\\.");
        String[] parts2 = version2.trim().split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (part1 != part2) {
                return Integer.compare(part1, part2);
            }
        }
        return 0;
    }
}
