/*
 * Builds Feature and Server objects by hand and checks how the unified data model works. It covers
 * normalizing totals and in-use counts, validation against the sampling time, the session merge
 * modes, merging of server headers and XML output. The shared feature helper has two sessions for
 * u1@ws1 and one for u2@ws2.
 */
package project.unifiedXml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class UnifiedXmlTest {
    static User session(String name, String workstation, long start, int lics) {
        User user = new User();
        user.setName(name);
        user.setWorkstation(workstation);
        user.setStartTimeUtc(start);
        user.setNumberOfLics(lics);
        return user;
    }

    static Feature feature() {
        Feature feature = new Feature();
        feature.setName("f1");
        feature.setVendor("demo");
        feature.setLicenseType("floating");
        // Same user and workstation twice, with starts 2000 and 1000 and 2 and 1 licenses. u2@ws2
        // starts at 1500 with 3 licenses.
        feature.add(session("u1", "ws1", 2000, 2));
        feature.add(session("u1", "ws1", 1000, 1));
        feature.add(session("u2", "ws2", 1500, 3));
        return feature;
    }

    @Test
    void normalizesValidatesAndMergesSessions() {
        Feature feature = feature();
        feature.normalize();
        // With no total set, normalize leaves -99. In use is the session sum 2+1+3=6.
        assertEquals(-99, feature.getTotal());
        assertEquals(6, feature.getInUse());

        Server server = new Server("lm1", 27000, 1800, "ok");
        List<String> errors = new ArrayList<>();
        feature.setExpDateUtc("-1");
        // The sampling time is 1800. The -1 expiry date is rejected, and only the session starting
        // at 2000 is reported as later than sampling. The ones at 1000 and 1500 pass.
        feature.validate(server, errors::add);
        assertEquals(Arrays.asList("Invalid expiration date '-1' for f1, expected empty, 'permanent' or UTC ms timestamp",
                "Invalid session start time for u1@ws1 start time 1970-01-01T00:00:02Z > sampling time 1970-01-01T00:00:01.800Z"), errors);

        // The two u1@ws1 sessions merge into one that keeps start 1000 and 1 license, so the
        // in-use count becomes 1+3=4.
        feature.mergeByUserWorkstation();
        assertEquals(2, feature.getUsers().size());
        assertTrue(feature.getUsers().stream().anyMatch(u -> u.getStartTimeUtc() == 1000 && u.getNumberOfLics() == 1));
        assertEquals(4, feature.countInUseBySessions());
    }

    @Test
    void aFeatureWithoutSessionsCountsAndMergesNone() {
        // A feature without sessions counts 0, and none of the merges creates a user list.
        Feature feature = new Feature();
        assertEquals(0, feature.countInUseBySessions());
        feature.mergeByStartTime();
        feature.mergeByUserWorkstation();
        feature.mergeUniqueSessions();
        assertNull(feature.getUsers());
    }

    @Test
    void mergesServersAndWritesThemAsXml() {
        Server server = new Server("", 0, 5000, "ok");
        Server other = new Server("lm1", 27000, 1000, "down");
        other.addFeature(feature());
        // The empty name and port are taken from the other server, and the request time ends at
        // 1000, the smaller value. Status becomes down and is not turned back to ok by a later
        // merge. A different port is refused.
        server.merge(other);
        assertEquals("lm1", server.getName());
        assertEquals(27000, server.getPort());
        assertEquals(1000, server.getRequestTimeUtc());
        assertEquals("down", server.getStatus());
        server.merge(new Server("lm1", 27000, 1000, "ok"));
        assertEquals("down", server.getStatus());
        assertThrows(IllegalArgumentException.class, () -> server.merge(new Server("lm1", 27001, 1000, "ok")));

        String xml = server.toXML();
        assertTrue(xml.contains("lm1"), xml);
        assertTrue(xml.contains("f1"), xml);
        assertTrue(xml.contains("u2"), xml);
    }
}
