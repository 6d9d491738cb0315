/*
 * Checks that HostSynonyms pulls host names out of lmutil status text, and keeps only the
 * candidate host names that resolve to this machine.
 */
package project.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class HostSynonymsTest {
    @Test
    void extractsTheHostsAfterTheStatusMarker() {
        // Host names are taken only after the status marker, split on commas, with the port@
        // prefix removed (500@win10b gives win10b). A bare @x stays as it is, and the line without
        // the marker is ignored. CRLF and LF line ends both work.
        assertEquals(Arrays.asList("win10", "win10b", "@x"),
                HostSynonyms.extractLmUtilHost("lmstat\r\n10:00 License server status: win10,500@win10b\r\nother 1@y\nLicense server status: @x\n"));
        assertEquals(Collections.emptyList(), HostSynonyms.extractLmUtilHost(null));
    }

    @Test
    void addsHostsThatResolveToThisMachineOnly() {
        Collection<String> known = HostSynonyms.addMatchedHostnames(Collections.emptyList());
        Optional<String> ipv4 = known.stream().filter(h -> h.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")).findFirst();
        assumeTrue(ipv4.isPresent());
        // The test expects the IPv4-mapped IPv6 form of a local address to count as this machine.
        // The assumption above skips the test when no IPv4 name exists.
        String mapped = "::ffff:" + ipv4.get();
        Collection<String> after = HostSynonyms.addMatchedHostnames(Arrays.asList(mapped, "no-such-host.invalid"));
        assertTrue(after.contains(mapped));
        assertFalse(after.contains("no-such-host.invalid"));
    }
}
