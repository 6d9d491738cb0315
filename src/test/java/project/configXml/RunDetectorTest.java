/*
 * Checks that ConfigFile.runDetector keeps a detector failure from stopping detection: a detector
 * that throws yields no ports, and later detectors still run. The ports found are returned as a
 * stream and also passed to the progress listener's reportDetected.
 */
package project.configXml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import project.configXml.detectSettings.IDetectProgress;
import project.configXml.detectSettings.IDetector;

class RunDetectorTest {
    @Test
    void aFailingDetectorLeavesTheOthersRunning() {
        Port port = new Port(new LicenseServer("localhost"), "RMS", "", "", null, "5093");
        List<Port> reported = new ArrayList<>();
        IDetectProgress progress = new IDetectProgress() {
            @Override
            public void reportDetected(List<Port> ports) {
                reported.addAll(ports);
            }

            @Override
            public void accept(String s) {
            }
        };
        // Throws on every call, so runDetector must catch the exception and return an empty
        // stream.
        IDetector failing = p -> {
            throw new IllegalStateException("broken detector");
        };
        IDetector empty = p -> Collections.emptyList();
        IDetector working = p -> Collections.singletonList(port);

        List<Port> found = Arrays.asList(failing, empty, working).stream()
                .flatMap(d -> ConfigFile.runDetector(progress, d)).collect(Collectors.toList());
        assertEquals(Collections.singletonList(port), found);
        // The reported ports equal the returned ones, so the failing and empty detectors add
        // nothing to either.
        assertEquals(found, reported);
    }
}
