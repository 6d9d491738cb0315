/*
 * Keeps a shared set of this machine's names and addresses and uses it to decide whether hosts
 * named in license server status output are this machine. The set is filled at class load from the
 * local host and from every interface address that is neither loopback nor link-local, and
 * ensureSynonymsAreKnown refills it while it is empty. getAllHostSynonyms extracts hosts with
 * extractLmUtilHost. addMatchedHostnames then resolves each host by DNS and adds it to the same
 * set when it matches, so later calls recognise it directly.
 */
package project.network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostSynonyms {
    static final Logger logger = LoggerFactory.getLogger(HostSynonyms.class);

    static final Pattern STATUS_PATTERN = Pattern.compile("(?>\\d+@)?[^,\\s]+", Pattern.CASE_INSENSITIVE);
    static final String LICENSE_STATUS_MARKER = "License server status:";
    /**
     * Lets only one thread rebuild the empty set in ensureSynonymsAreKnown.
     */
    static final Lock HOST_SYNONYMS_EVALUATION_LOCK = new ReentrantLock();

    /**
     * Computed collection of system hostnames. Evaluated again in
     * {@link #ensureSynonymsAreKnown()} while it is empty.
     */
     static final Set<String> hostSynonyms = getHostSynonyms();

     /**
      * Stores the host name, address text and canonical name of each address, and skips loopback
      * and link-local addresses. A failure in either source is logged and the other source is
      * still tried, so the result may be empty but is never null.
      */
     private static Set<String> getHostSynonyms() {
        // Copy-on-write lets addMatchedHostnames add entries while other threads check or iterate
        // the set.
        Set<String> synonyms = new CopyOnWriteArraySet<>();
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            if (!localhost.isLoopbackAddress()) {
                synonyms.add(localhost.getHostName());
                synonyms.add(localhost.getHostAddress());
                synonyms.add(localhost.getCanonicalHostName());
            }
        } catch (UnknownHostException e) {
            logger.error(e.getMessage(), e);
        }

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }
                    synonyms.add(address.getHostName());
                    synonyms.add(address.getHostAddress());
                    synonyms.add(address.getCanonicalHostName());
                }
            }
        } catch (SocketException e) {
            logger.error(e.getMessage(), e);
        }
        if (synonyms.isEmpty()){
            logger.error("Broker Failed to extract hostnames form the system. Configured hostname could be used for synonyms");
        } else {
            logger.info("Host Synonyms: " + synonyms);
        }
         return synonyms;
    }


    /**
     * Extract actual hostname(s) from port@host pairs following the license server status marker,
     * as in {@code "License server status: 27009@server-a,27009@server-b"}.
     */
    public static List<String> extractLmUtilHost(String statusOutput) {
        // Null input, or input with no marker line, gives an empty list; each marker line adds its
        // tokens in order, and duplicates are kept.
        ArrayList<String> matches = new ArrayList<>();
        if (statusOutput != null) {
            try (Scanner scanner = new Scanner(statusOutput)) {
                scanner.useDelimiter("\n");
                while(scanner.hasNext()) {
                    String line = scanner.next();
                    int pos = line.indexOf(LICENSE_STATUS_MARKER);
                    if (pos < 0) continue;
                    pos += LICENSE_STATUS_MARKER.length();
                    // Trimming also drops a trailing \r left by splitting on \n alone.
                    line = line.substring(pos).trim();

                    Matcher matcher = STATUS_PATTERN.matcher(line);
                    while (matcher.find()) {
                        String match = matcher.group();
                        int i = match.indexOf('@');
                        // 500@win10b becomes win10b and win10 stays as it is; a token starting
                        // with '@' has i == 0 and is kept whole.
                        if (i > 0) {
                            match = match.substring(i + 1);
                        }
                        matches.add(match);
                    }
                }
            }
        }
        return matches;
    }

    public static Collection<String> getAllHostSynonyms(String output) {
        List<String> actualHosts = extractLmUtilHost(output);
        // Returns the shared set itself, not a copy.
        return addMatchedHostnames(actualHosts);
    }

    /**
     * Resolves actualHost through DNS and returns true at the first resolved address whose name,
     * address text or canonical name is already a synonym. Otherwise it logs each address and
     * returns false, as it also does for a host that cannot be resolved.
     */
    private static boolean hasMatches(String actualHost, Set<String> synonyms) {
        try {
            InetAddress[] allByName = InetAddress.getAllByName(actualHost);
            for (InetAddress address : allByName) {
                boolean matches = synonyms.contains(address.getHostName()) ||
                        synonyms.contains(address.getHostAddress()) ||
                        synonyms.contains(address.getCanonicalHostName());
                if (matches) {
                    return true;
                }
            }
            logger.info("No matching synonyms found for the actual host " + actualHost);
            for (InetAddress address : allByName) {
                logger.info(String.format("Name: %s, Address: %s, Canonical: %s",
                        address.getHostName(), address.getHostAddress(), address.getCanonicalHostName()));
            }
            return false;
        } catch (UnknownHostException e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * The four calls print [win10], [win10b], and [win10, win10b, win10c] twice.
     */
    public static void main(String[] args) {
        System.out.println(extractLmUtilHost("License server status: win10"));
        System.out.println(extractLmUtilHost("00:00:00 License server status: 500@win10b"));
        System.out.println(extractLmUtilHost("License server status: win10,500@win10b,500@win10c"));
        System.out.println(extractLmUtilHost("License server status: 500@win10,500@win10b,500@win10c"));
    }

    /**
     * A host already in the set counts as a match without a DNS lookup, and others are added when
     * hasMatches succeeds, so the set grows and repeat calls skip DNS. The error is logged only
     * when hosts were given and none of them matched.
     */
    public static Collection<String> addMatchedHostnames(List<String> actualHosts) {
        boolean hostMatches = false;
        ensureSynonymsAreKnown();
        for (String host : actualHosts) {
            if (!hostSynonyms.contains(host)) {
                if (hasMatches(host, hostSynonyms)) {
                    hostSynonyms.add(host);
                    logger.info(host + " added to host synonyms");
                    hostMatches = true;
                }
            } else {
                logger.debug(host + " is already in host synonyms");
                hostMatches = true;
            }
        }
        if (!hostMatches && !actualHosts.isEmpty()) {
            logger.error("No host " + actualHosts + " matched synonyms" + hostSynonyms);
        }
        return hostSynonyms;
    }

    static void ensureSynonymsAreKnown() {
        // The unlocked test skips locking once the set is filled, and the second test under the
        // lock stops a thread that waited from repeating the lookups. If discovery still finds
        // nothing, the set stays empty and the next call tries again.
        if (hostSynonyms.isEmpty()){
            try {
                HOST_SYNONYMS_EVALUATION_LOCK.lock();
                if (hostSynonyms.isEmpty()) {
                    Set<String> hs = getHostSynonyms();
                    hostSynonyms.addAll(hs);
                }
            } finally {
                HOST_SYNONYMS_EVALUATION_LOCK.unlock();
            }
        }
    }

}
