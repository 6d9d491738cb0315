/*
 * Stand-in: the encrypted form of the cloud authorization file belongs to the sign-in service and
 * is not known here. decrypt reads no encrypted content; it refuses every input, so the caller
 * falls back to reading the file as plain JSON.
 */
package project.authfile;

public class AuthFileDecryptor {
    public static String decrypt(String content) {
        throw new UnsupportedOperationException("Encrypted authorization files are not supported");
    }
}
