/*
 * A reader whose checksum covers the bytes read through it.
 */
package project.configXml;

import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

public class CheckedInputStreamReader extends InputStreamReader {
    private final CheckedInputStream in;

    /**
     * InputStreamReader reads ahead into a buffer, so the checksum covers every byte taken from
     * the stream, which may be more than the characters returned so far.
     */
    public CheckedInputStreamReader(CheckedInputStream in, Charset charset) {
        super(in, charset);
        this.in = in;
    }

    public Checksum getChecksum() {
        return in.getChecksum();
    }
}
