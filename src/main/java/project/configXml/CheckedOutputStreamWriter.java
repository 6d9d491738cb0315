/*
 * A writer whose checksum covers the bytes written through it. Single characters are flushed at
 * once, so the file position follows them, and the checksum is taken after a flush.
 */
package project.configXml;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Checksum;

public class CheckedOutputStreamWriter extends OutputStreamWriter {
    private final CheckedOutputStream out;

    public CheckedOutputStreamWriter(CheckedOutputStream out, Charset charset) {
        super(out, charset);
        this.out = out;
    }

    @Override
    public void write(int c) throws IOException {
        super.write(c);
        flush();
    }

    public Checksum getChecksum() {
        try {
            flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.getChecksum();
    }
}
