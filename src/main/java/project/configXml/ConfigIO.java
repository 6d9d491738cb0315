/*
 * Wraps a locked FileChannel in UTF-8 readers and writers that keep a running CRC32, and runs
 * caller-supplied functions against them while an exclusive file lock is held. toReader and
 * toWriter build the stream chains: channel stream, buffer, a wrapper whose close() leaves the
 * channel open, CRC32 check, then the character reader or writer. readExclusive reads and
 * writeExclusive truncates and writes. readWriteExclusive reads, passes the text to a
 * CRCValidator, rewinds, rewrites in place and returns the CRC32 of what it wrote. In each case
 * the lock and channel are released by try-with-resources after the caller's function returns.
 */
package project.configXml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;

public class ConfigIO {
    /* A wrapper to InputStream, that prevents closing the wrapped stream */
    private static class ClosePreventionInputStream extends FilterInputStream {
        /**
         * Default constructor for the wrapper
         *
         * @param in the input stream to be wrapped
         */
        protected ClosePreventionInputStream(InputStream in) {
            super(in);
        }

        /**
         * Left empty so that closing the reader built in toReader leaves the channel open, and
         * only the enclosing try-with-resources closes the lock and the channel.
         */
        @Override
        public void close() throws IOException {
        }
    }

    /**
     * Wrapper to OutputStream that prevents closing the wrapped stream
     */
    private static class ClosePreventionOutputStream extends FilterOutputStream {
        /**
         * Default constructor for wrapper
         *
         * @param in Output stream to be wrapped
         */
        protected ClosePreventionOutputStream(OutputStream in) {
            super(in);
        }

        /**
         * Flushes instead of closing, so buffered bytes reach the channel while the channel itself
         * stays open until the lock is released.
         */
        @Override
        public void close() throws IOException {
            // Do not close the underlying stream! This instance may not be closed at all.
            // If closed - nothing is going to happen anyway.
            this.flush();
        }
    }

    /**
     * @param file targeted configuration file
     * @param reader a reader that will work with provided data input stream returning requested data
     * @param <T> requested data type
     * @return requested data
     * @throws IOException on IO error
     */
    public static final <T> T readExclusive(final String file,
                                      final Function<CheckedInputStreamReader, T> reader)
            throws IOException {
        /*
        reading request initiated
         */
        final Path path = Paths.get(file);

        // WRITE is opened alongside READ because FileChannel.lock() takes an exclusive lock, which
        // needs a channel open for writing; a read-only channel would throw
        // NonWritableChannelException.
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE);
            FileLock lock = channel.lock();
            CheckedInputStreamReader r = ConfigIO.toReader(channel)) {

            // Resources close in reverse order: r, then lock, then channel. Closing r does not
            // close the channel, so the lock is still released on an open channel.
            return reader.apply(r);
        }
    }

    protected static CheckedOutputStreamWriter toWriter(FileChannel c) {
        /*
         * Creating output stream that prevents closing the channel.
         */
        OutputStream out = new BufferedOutputStream(Channels.newOutputStream(c));
        // Without this wrapper, closing the writer would close the channel before the FileLock in
        // writeExclusive is released.
        ClosePreventionOutputStream cpout = new ClosePreventionOutputStream(out);

        /* Making checkedOutput stream to read/calculate CRC as a writer modifies the data */
        CheckedOutputStream ccout = new CheckedOutputStream(cpout, new CRC32());
        // Every char written is encoded as UTF-8 and passes through the CRC32, so getChecksum
        // covers the bytes sent toward the file.
        return new CheckedOutputStreamWriter(ccout, StandardCharsets.UTF_8);
    }

    protected static CheckedInputStreamReader toReader(FileChannel c) {
        InputStream in = new BufferedInputStream(Channels.newInputStream(c));
        /*
         * This wrapper turns close() into no-op effectively preventing wrapped stream closing.
         * Neither reader(appliable function) nor inner streams should be able to close the parent stream
         */
        ClosePreventionInputStream cpin = new ClosePreventionInputStream(in);
        /* Making checkedInput stream to read/calculate CRC as a reader modifies the data */
        CheckedInputStream crcin = new CheckedInputStream(cpin, new CRC32());
        // Decoding is fixed to UTF-8, the same as toWriter, so text written by writeExclusive
        // reads back as the same characters.
        return new CheckedInputStreamReader(crcin, StandardCharsets.UTF_8);
    }

    /**
     * Reads the data from the stream and writes the data back rewriting the original files
     *
     * @param file targeted configuration file
     * @param crcValidator takes care about CRC checks
     * @param reader a reader that will work with provided data input stream returning requested data
     * @param writer a writer that will modify data before saving back
     * @param <T> requested data type
     * @return CRC32 checksum of the written data
     * @throws IOException on IO error
     * @throws ConfigFileChangedException - in case CRC32 check failed
     */
    public static <T> long readWriteExclusive(File file,
            CRCValidator crcValidator,
            Function<CheckedInputStreamReader, T> reader,
            BiConsumer<CheckedOutputStreamWriter, T> writer)
            throws IOException, ConfigFileChangedException {

        /*
        reading request initiated
         */
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw");
                FileChannel channel = raf.getChannel();
                FileLock lock = channel.lock()) {

            // The stream reads from the channel's current position, which is 0 for the freshly
            // opened RandomAccessFile.
            CheckedInputStreamReader r = toReader(channel);
            // The result must be non-null, because its toString() goes to the validator. A null
            // result throws NullPointerException before anything is written, and a failed
            // validation also aborts before the write.
            T data = reader.apply(r);
            // The checksum covers only the bytes pulled through the CRC stream while the reader
            // function ran.
            long fileCRC = r.getChecksum().getValue();
            /*
             * converting objects to string as the method is generic
             */
            crcValidator.validate(fileCRC, data.toString(), file);
            /*
             * write starts from the beginning
             */
            raf.seek(0);

            // raf.seek(0) also moves the channel position, which the RandomAccessFile shares. The
            // new writer therefore starts at the beginning of the file and does not continue from
            // where reading stopped.
            CheckedOutputStreamWriter w = toWriter(channel);
            writer.accept(w, data);
            // The file pointer moves only as bytes reach the channel, so the padding below
            // measures from what was written only after this flush.
            w.flush();

            /* Pad the rest of the previous content with spaces */
            while (raf.getFilePointer() < raf.length()) {
                // The padding spaces go through the same checked writer, so they are part of the
                // returned CRC32.
                w.write(' ');
            }

            // The value covers the caller's data plus any padding, as written up to this point.
            return w.getChecksum().getValue();
        }
    }

    /**
     * Creates a new file or rewrites an existing file. The internal previous data is not considered.
     *
     * @param file targeted configuration file
     * @param writer a writer that will write data
     * @throws IOException on IO error
     */
    public static final void writeExclusive(final String file,
            final Consumer<CheckedOutputStreamWriter> writer) throws IOException {
        final Path path = Paths.get(file);

        // CREATE makes the file if it is missing. An existing file is emptied only once the lock
        // is held, so a reader holding the lock never sees it cut short.
        try (FileChannel channel = FileChannel.open(path,
            StandardOpenOption.READ,
            StandardOpenOption.WRITE,
            StandardOpenOption.CREATE);
            FileLock lock = channel.lock();
            CheckedOutputStreamWriter w = ConfigIO.toWriter(channel)) {

            channel.truncate(0);
            // Resources close in reverse order, so w is closed before the lock and then the
            // channel.
            writer.accept(w);
        }
    }
}
