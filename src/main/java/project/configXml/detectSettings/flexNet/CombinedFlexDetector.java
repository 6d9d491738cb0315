/*
 * Runs the FlexLM detectors - lmgrd processes, lmadmin servers and, on Windows, the registered
 * FlexLM services - and returns each port number once, as the first detector found it.
 */
package project.configXml.detectSettings.flexNet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import project.configXml.Port;
import project.configXml.detectSettings.IDetector;

import tools.SystemTools;

public class CombinedFlexDetector implements IDetector {
    @Override
    public List<Port> detect(Consumer<String> progress) {
        List<IDetector> detectors = new ArrayList<>();
        detectors.add(new GenericFlexDetector("lmgrd", "FLEXlm", new String[]{"Cannot connect to license server system"},
                new String[]{"License server status"}, "-l"));
        detectors.add(new FlexNetPublisherDetector());
        if (SystemTools.isWindows()) {
            detectors.add(new FlexNetDetector());
        }
        Map<Integer, Port> ports = new LinkedHashMap<>();
        for (IDetector detector : detectors) {
            for (Port port : detector.detect(progress)) {
                ports.putIfAbsent(port.getPortAsNumber(), port);
            }
        }
        return new ArrayList<>(ports.values());
    }
}
