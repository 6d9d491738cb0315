/*
 * Loads a configuration in an older XML layout and checks how ConfigFile.Instance upgrades it.
 * Setting values move into port fields, some commands are dropped, empty vendor entries are kept,
 * and generic ports end up with their commands. It also checks that the broker id survives when
 * the XML loses it, through a broker.id file beside the configuration. Finally it checks that
 * checkForWarnings reports a missing receiver, a duplicate active port and a missing log file.
 * Each test clears the shared instance and the broker.path property when it ends.
 */
package project.configXml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import project.cli.DetectPorts;

class UpgradeAndWarningsTest {
    /**
     * A FLEXlm port on 27000 whose setting block holds service name, cluster and tool paths, with
     * status, save_option_file and denial commands and two vendors, one of them empty. It also has
     * a generic port on 1234 with status and data_inquiry scripts, and a generic port on 1235 with
     * no commands.
     */
    static final String OLD_FORMAT = "<ulm brokerId=\"id-from-xml\"><servers><server><host>localhost</host><ports><port><licenseServer reference=\"../../..\"/>"
            + "<lmType>FLEXlm</lmType><portNumber>27000</portNumber><isActive>true</isActive>"
            + "<setting><serviceName>FlexSvc</serviceName><IsCluster>true</IsCluster><ClusterName>c1</ClusterName>"
            + "<lmutilPath>/opt/flex/lmutil</lmutilPath><cmuPath>/opt/cmu/cmu</cmuPath></setting>"
            + "<commands><command><key>status</key><commandLine>lmutil lmstat</commandLine></command>"
            + "<command><key>save_option_file</key><commandLine>x</commandLine></command>"
            + "<command><key>denial</key><commandLine>y</commandLine></command></commands>"
            + "<logFiles/><vendors><vendor><vendor>demo</vendor><optionFile><backupFolderPath>optionFileBackup</backupFolderPath>"
            + "</optionFile></vendor><vendor><vendor></vendor><optionFile><path></path></optionFile></vendor></vendors></port><port><licenseServer reference=\"../../..\"/>"
            + "<lmType>OpenLM_Generic</lmType><portNumber>1234</portNumber><isActive>true</isActive>"
            + "<commands><command><key>status</key><commandLine>/opt/gen/status.sh</commandLine></command>"
            + "<command><key>data_inquiry</key><commandLine>/opt/gen/usage.sh</commandLine></command></commands><logFiles/><vendors/>"
            + "</port><port><licenseServer reference=\"../../..\"/><lmType>OpenLM_Generic</lmType><portNumber>1235</portNumber>"
            + "<isActive>true</isActive><commands/><logFiles/><vendors/></port></ports></server></servers><receivers/></ulm>";

    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        ConfigFile.reset();
        System.clearProperty("broker.path");
    }

    @Test
    void upgradesAnOldConfigurationAndKeepsItsIdentity() throws Exception {
        Path file = dir.resolve("broker.xml");
        Files.write(file, OLD_FORMAT.getBytes(StandardCharsets.UTF_8));
        ConfigFile cf = ConfigFile.Instance(file.toString());
        Port port = cf.getDefaultServer().getPorts().get(0);
        // The old serviceName becomes the description, and IsCluster and ClusterName become the
        // cluster fields.
        assertEquals("FlexSvc", port.getDescription());
        assertTrue(port.isCluster());
        assertEquals("c1", port.getClusterName());
        // The command path is the folder of lmutilPath with a trailing slash: /opt/flex/lmutil
        // gives /opt/flex/.
        assertEquals("/opt/flex/", port.getCommandPath());
        assertEquals("lmutil lmstat", port.getCommandByKey(COMMAND_KEY.status).getCommandLine());
        // save_option_file and denial are removed by the upgrade, while status keeps its line.
        assertNull(port.getCommandByKey(COMMAND_KEY.save_option_file));
        assertNull(port.getCommandByKey(COMMAND_KEY.denial));
        // The old backup folder value optionFileBackup is replaced by "OpenLM Backup/Options
        // Files".
        assertEquals("OpenLM Backup/Options Files", port.getVendorByName("demo").getOptionFile().backupFolderPath);
        // The second vendor, with an empty name and an empty option path, is kept as empty strings
        // rather than dropped.
        assertEquals("", port.getVendors().get(1).getVendor());
        assertEquals("", port.getVendors().get(1).getOptionFile().getPath());

        cf.SaveToFile();
        ConfigFile.reset();
        // The upgraded file is saved, DetectPorts.main runs on it, and the file is reread to check
        // the generic ports.
        DetectPorts.main(new String[] {file.toString()});
        ConfigFile.reset();
        Port generic = ConfigFile.Instance(file.toString()).getDefaultServer().getPorts().stream()
                .filter(p -> p.getPortAsNumber() == 1234).findFirst().get();
        // The XML type OpenLM_Generic comes back as "OpenLM Generic", and the port counts as
        // generic.
        assertEquals("OpenLM Generic", generic.getLMType());
        assertTrue(generic.isGeneric());
        assertEquals("/opt/gen/status.sh", generic.getCommandByKey(COMMAND_KEY.status).getCommandLine());
        assertEquals("/opt/gen/usage.sh", generic.getCommandByKey(COMMAND_KEY.data_inquiry).getCommandLine());
        // The port with no commands, taken from the instance loaded before detection, has exactly
        // status and data_inquiry, both with empty lines.
        Port bare = cf.getDefaultServer().getPorts().get(2);
        assertEquals(2, bare.getCommands().size());
        assertEquals("", bare.getCommandByKey(COMMAND_KEY.status).getCommandLine());
        assertEquals("", bare.getCommandByKey(COMMAND_KEY.data_inquiry).getCommandLine());

        // The id from the old XML is kept. Even after the file is replaced by an empty
        // configuration, a fresh instance still returns it, and broker.id in the same folder holds
        // it.
        assertEquals("id-from-xml", cf.getBrokerId());
        Files.write(file, "<ulm/>".getBytes(StandardCharsets.UTF_8));
        ConfigFile.reset();
        assertEquals("id-from-xml", ConfigFile.Instance(file.toString()).getBrokerId());
        assertEquals("id-from-xml", new String(Files.readAllBytes(dir.resolve("broker.id")), StandardCharsets.UTF_8));
    }

    @Test
    void warnsOfMissingReceiversDuplicatePortsAndMissingLogs() {
        // Built in memory: a FLEXlm port on 27000 with an enabled log file that does not exist, a
        // second active port on 27000, and an inactive third on the same number.
        ConfigFile cf = new ConfigFile();
        LicenseServer server = new LicenseServer("localhost");
        Port first = new Port(server, "FLEXlm", "", "", null, "27000");
        LogFile log = new LogFile(dir.resolve("missing.log").toString(), first);
        log.setEnabled(true);
        first.addLogFile(log);
        server.addPort(first);
        server.addPort(new Port(server, "FLEXlm", "", "", null, "27000"));
        Port inactive = new Port(server, "FLEXlm", "", "", null, "27000");
        inactive.setIsActive(false);
        server.addPort(inactive);
        cf.addLicenseServer(server);

        cf.checkForWarnings();
        String warnings = cf.getWarnings().toString();
        assertTrue(warnings.contains(CONFIGURATION_WARNINGS.RECEIVER_IS_NOT_DEFINED.getWarningText()));
        // Splitting on the duplicate text and subtracting one counts its occurrences. Exactly one
        // means the pair is reported once and the inactive port adds nothing.
        assertEquals(1, warnings.split("27000 is defined more than once").length - 1);
        assertTrue(warnings.contains("missing.log]: file does not exist."));

        // After a receiver is added, the next check no longer reports the missing receiver, so
        // checkForWarnings rebuilds the list instead of appending to it.
        cf.add(new Receiver("hostA", false));
        cf.checkForWarnings();
        assertFalse(cf.getWarnings().toString().contains(CONFIGURATION_WARNINGS.RECEIVER_IS_NOT_DEFINED.getWarningText()));
    }
}
