/*
 * Extracts per-vendor options file paths from a FlexNet license file. findOptionsFilePath reads
 * the file line by line, joins backslash-continued lines, keeps lines that begin with options,
 * vendor or daemon, and turns each into a vendor and path pair stored, without double quotes, in a
 * map held on the instance.
 */
package project.configXml.detectSettings.flexNet;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseParser {
    private static final Logger log = LoggerFactory.getLogger(LicenseParser.class);
    public static final String DEFAULT_VENDOR = "VENDOR";
    private static final String OPTIONS = "options";
    private static final String VENDOR = "vendor";
    private static final String DAEMON = "daemon";

    /**
     * Shared across calls: each call adds to and returns this same map, so a later file's entry
     * overwrites an earlier one for the same vendor.
     */
    private Map<String, String> vendorToPathMap = new HashMap<>();

    Map<String, String> findOptionsFilePath(File licenseFile) {
        try {
            try (Stream<String> lines = Files.lines(licenseFile.toPath(), Charset.defaultCharset())) {
                lines.map(new LineJoiner())
                        .filter(Objects::nonNull)
                        .filter(this::mayHaveOptionsPath)
                        .map(this::findOptionsFilePath)
                        .filter(Objects::nonNull)
                        .forEach(t -> vendorToPathMap.put(t.vendor, t.path.replace("\"", "")));

                return vendorToPathMap;
            }
        } catch (Exception e) {
            // Any exception, including a failed read, returns an empty map, though entries put
            // before it remain in vendorToPathMap.
            log.error(e.getMessage(), e);
            return Collections.emptyMap();
        }
    }

    /**
     * Case-insensitive prefix test only; findOptionsFilePath decides from the first token which
     * form the line has.
     */
    private boolean mayHaveOptionsPath(String line) {
        String lower = line.toLowerCase();
        return lower.startsWith(OPTIONS) || lower.startsWith(VENDOR) || lower.startsWith(DAEMON);
    }

    private VendorPathTuple findOptionsFilePath(String line) {
        List<String> elements = splitBySpaceConsideringQuotedPaths(line);
        if (elements.isEmpty()) return null;

        String first = elements.get(0);
        // A line starting with an options token names no vendor, so the tuple keeps
        // DEFAULT_VENDOR.
        if (isOptions(first)) {
            VendorPathTuple tuple = new VendorPathTuple();
            tuple.path = toRightPart(first);
            return tuple;
        }

        // For VENDOR vend1 /opt/vend1 OPTIONS=/opt/v.opt the OPTIONS token gives /opt/v.opt; for
        // DAEMON vend1 /opt/vend1 /opt/v.opt with no such token the fourth element /opt/v.opt is
        // used, and with three or fewer elements no pair is made. The vendor is always the second
        // element.
        if (first.equalsIgnoreCase(DAEMON) || first.equalsIgnoreCase(VENDOR)) {
            Optional<String> maybePath = findOptionsTokenPath(elements);

            if (!maybePath.isPresent()) {
                maybePath = elements.size() > 3 ? Optional.of(elements.get(3)) : Optional.empty();
            }
            return maybePath.map(path -> getVendorPathTuple(elements, path)).orElse(null);
        }

        return null;
    }

    private Optional<String> findOptionsTokenPath(List<String> elements) {
        return elements.stream()
                .filter(this::isOptions)
                .map(this::toRightPart)
                .findAny();
    }

    private VendorPathTuple getVendorPathTuple(List<String> elements, String path) {
        VendorPathTuple tuple = new VendorPathTuple();
        tuple.path = path;
        tuple.vendor = elements.get(1);
        return tuple;
    }

    /**
     * Returns the text between the first and second equals signs.
     */
    private String toRightPart(String s) {
        return s.split("=")[1];
    }

    /**
     * Only an OPTIONS= token counts; a positional path that merely starts with the word, such as
     * options.opt, does not.
     */
    private boolean isOptions(String s) {
        return s.toLowerCase().startsWith(OPTIONS + "=");
    }

    /**
     * Splits on single whitespace characters but keeps a quoted path with spaces as one element:
     * OPTIONS="C:\a b\v.opt" first splits into OPTIONS="C:\a and b\v.opt", and since the first
     * part holds =" with one quote, parts are rejoined with a space until one ends with a quote.
     * An element that holds both of its quotes, such as "/opt/v.opt", stands alone. Empty elements
     * from repeated spaces are dropped, and a quoted run that never closes is not added.
     */
    private static List<String> splitBySpaceConsideringQuotedPaths(String line) {
        List<String> result = new ArrayList<>();
        String[] spaceSeparated = line.split("\\s");
        StringBuilder quotedPath = null;
        for (String element : spaceSeparated) {
            if (quotedPath != null) {
                quotedPath.append(' ').append(element);
                if (element.endsWith("\"")) {
                    result.add(quotedPath.toString());
                    quotedPath = null;
                }
            } else if ((element.startsWith("\"") || element.contains("=\"")) && StringUtils.countMatches(element, '\"') != 2) {
                quotedPath = new StringBuilder(element);
            } else if (!element.isEmpty()) {
                result.add(element);
            }
        }

        return result;
    }

    /**
     * Stateful, so it relies on lines arriving in file order: a line ending in a backslash is
     * stored without it and mapped to null, and the next line without one is returned appended,
     * e.g. VENDOR vend1 \ then OPTIONS=x gives VENDOR vend1 OPTIONS=x.
     */
    private static class LineJoiner implements Function<String, String> {
        String join = "";

        @Override
        public String apply(String line) {
            if (!line.endsWith("\\") && !join.isEmpty()) {
                String s = join + line;
                join = "";
                return s;
            } else if (line.endsWith("\\")) {
                join = join + line.substring(0, line.length() - 1);
                return null;
            }
            return line;
        }
    }

    private static class VendorPathTuple {
        /**
         * Options-only lines are stored under this default vendor name.
         */
        String vendor = DEFAULT_VENDOR;
        String path;

        @Override
        public String toString() {
            return "VendorPathTuple{" +
                    "vendor='" + vendor + '\'' +
                    ", path='" + path + '\'' +
                    '}';
        }
    }
}
