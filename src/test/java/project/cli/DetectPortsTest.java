package project.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import project.configXml.ConfigFile;
import project.configXml.Port;
import project.configXml.Receiver;

class DetectPortsTest {
    static final int FLEX_PORT = 27123;

    @TempDir
    static Path run;

    /**
     * Runs a script from stubs/lm with bash and passes the run directory and port in its
     * environment. inheritIO shows the script's output on the console, and a nonzero exit fails
     * the calling hook.
     */
    static void standIn(String script) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", Paths.get("stubs/lm", script).toString()).inheritIO();
        pb.environment().put("LM_RUN_DIR", run.toString());
        pb.environment().put("FLEX_PORT", String.valueOf(FLEX_PORT));
        assertEquals(0, pb.start().waitFor());
    }

    @BeforeAll
    static void start() throws Exception {
        standIn("start.sh");
    }

    @AfterAll
    static void stop() throws Exception {
        standIn("stop.sh");
        ConfigFile.reset();
    }

    @Test
    void detectsTheStandInsReportsThemAndAddsReceivers() throws Exception {
        ConfigFile.reset();
        ConfigFile cf = DetectPorts.detect(run.resolve("broker.xml").toString());

        List<Port> ports = cf.getDefaultServer().getPorts();
        Port flex = ports.stream().filter(p -> p.getPortAsNumber() == FLEX_PORT).findFirst().get();
        assertEquals("FLEXlm", flex.getType());
        assertEquals(run.resolve("license.lic").toString(), flex.getLicenseFilePath());
        assertEquals(run.resolve("lmgrd.log").toString(), flex.getLogFiles().get(0).getFilePath());
        assertEquals(run.resolve("demo.opt").toString(), flex.getVendorByName("demo").getOptionFile().getPath());
        // The RMS port is matched by its type and the fixed number 5093, not by FLEX_PORT.
        assertTrue(ports.stream().anyMatch(p -> "RMS".equals(p.getType()) && p.getPortAsNumber() == 5093));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // reportResults prints to System.out, so output is swapped for a buffer and restored in
        // finally, even if reporting throws.
        System.setOut(new PrintStream(out, true));
        try {
            DetectPorts.reportResults(cf);
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString().contains("FLEXlm port found :" + FLEX_PORT));
        assertTrue(out.toString().contains("RMS port found :5093"));

        DetectPorts.addNewReceiver("6000@hostA/api", cf);
        DetectPorts.addNewReceiver("hostB", cf);
        List<Receiver> receivers = cf.getReceivers();
        Receiver hostA = receivers.get(receivers.size() - 2);
        Receiver hostB = receivers.get(receivers.size() - 1);
        assertEquals("hostA", hostA.getHost());
        assertEquals("6000", hostA.getPort());
        assertEquals("http://hostA:6000/api", hostA.getReceiverUrl());
        assertEquals("hostB", hostB.getHost());
        assertEquals("5015", hostB.getPort());
    }
}
