package project.configXml;

import java.io.OutputStream;

/**
 * A factory that provides ability to wrap {@link OutputStream},
 * in order to transform the output of external commands.
 *
 *
 */
public interface CommandOutputFilterFactory<T> {
    OutputStream wrap(OutputStream out);
}
