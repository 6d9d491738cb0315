package project.lmsettings;

/**
 * Security utilities for handling sensitive properties.
 * <p>
 * This class provides utility methods for determining if a property
 * should be treated as a secret requiring encryption.
 * <p>
 * A property is considered secret if it:
 * - Ends with "password" (case-insensitive)
 * - Ends with "secret" (case-insensitive)
 * - Contains "private" anywhere in the name (case-insensitive)
 */
public class SecurityUtils {

    /**
     * Determines if a property key should be treated as a secret.
     *
     * @param key the property key
     * @return true if the key indicates a secret value
     */
    public static boolean isSecretKey(String key) {
        if (key == null) {
            return false;
        }
        String lowerKey = key.toLowerCase();
        return lowerKey.endsWith("password") ||
               lowerKey.endsWith("secret") ||
               lowerKey.contains("private");
    }
}
