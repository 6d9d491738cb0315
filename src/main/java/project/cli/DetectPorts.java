/*
 * Runs port detection from the command line and records the results in a configuration file. main
 * separates dash-prefixed options from positional arguments and sets the broker.path system
 * property before detect loads the file. detect scans the system, merges the found ports into the
 * default server and saves the file. reportResults then prints what the saved file holds, and
 * addNewReceiver may add one receiver and save again. An IOException or ConfigFileChangedException
 * only prints a stack trace, and main then returns normally.
 */
package project.cli;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import project.configXml.ConfigFile;
import project.configXml.ConfigFileChangedException;
import project.configXml.LicenseServer;
import project.configXml.Port;
import project.configXml.Receiver;
import project.configXml.detectSettings.IDetectProgress;

import tools.LogTools;

/**
 * CLI entry point that scans the local system for license server ports and writes the result to
 * the configuration file given as the first argument.
 *
 * <p>An optional second argument adds a receiver by address
 * (format {@code host} or {@code port@host}) into the configuration file.
 *
 * <p>Typical usage: {@code DetectPorts broker.xml [-v] [port@host]}
 */
public class DetectPorts {
    public static void main(String[] args) {
        List<String> arguments = new ArrayList<>();
        List<String> options = new ArrayList<>();
        for (String arg : args) {
            // Only the leading dash decides the kind of argument, so options may appear anywhere;
            // positional arguments keep their relative order.
            List<String> l = arg.startsWith("-") ? options : arguments;
            l.add(arg);
        }
        if (arguments.isEmpty()) {
            System.out.println("Please specify file name as the command argument");
            System.exit(1);
        }
        // Unknown options are ignored without a message; only -v has an effect.
        for (String option : options) {
            if ("-v".equals(option)) {
                LogTools.setLogLevel("DEBUG");
            }
        }
        String filename = arguments.get(0);
        try {
            // Point broker.path at the directory of the configuration file.
            System.setProperty("broker.path", new File(filename).getAbsoluteFile().getParent());
            ConfigFile cf = detect(filename);
            reportResults(cf);
            if (arguments.size() > 1) {
                addNewReceiver(arguments.get(1), cf);
            }
        } catch (IOException | ConfigFileChangedException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no '@' the whole value is the host and the port stays "5015". For example "6000@hostA"
     * gives port "6000" and host "hostA"; the port is kept as a string and is never checked to be
     * numeric.
     */
    protected static void addNewReceiver(String arg, ConfigFile cf) throws IOException, ConfigFileChangedException {
        // arg is either only a host, e.g. "host.example",
        // or port@host, e.g. "5015@host.example"
        String coreHost = arg;
        String port = String.valueOf(Receiver.DEFAULT_PORT);
        if (coreHost.contains("@")) {
            String[] split = coreHost.split("@");
            port = split[0];
            coreHost = split[1];
        }
        System.out.println(String.format("Applying %s@%s as Example Server address", port, coreHost));
        cf.add(new Receiver(coreHost, port, false));
        // A concurrent change to the file makes this throw, and the receiver is then not saved.
        cf.SaveToFile();
    }

    /**
     * Every server's host is printed, even one with no ports. The hint appears only when no server
     * in the whole file has a port, and that includes ports that were present before this scan.
     */
    protected static void reportResults(ConfigFile cf) {
        boolean noPortsFound = true;
        List<LicenseServer> servers = cf.getServers();
        for (LicenseServer server : servers) {
            System.out.println("Host:\t" + server.getHost());
            for (Port port : server.getPorts()) {
                noPortsFound = false;
                System.out.println(port.getType() + " port found :" + port.getPortNumber());
            }
        }
        if (noPortsFound) {
            System.out.println(
                    "No ports found. Use -v to enable detailed logging to broker-service.log \\Example: detect -v broker.xml");
        }
    }

    protected static ConfigFile detect(String filename) throws IOException, ConfigFileChangedException {
        System.out.println("Loading existing configuration from " + filename);
        System.out.println("Scanning system");
        // The listener prints each detected batch and each progress message as soon as detection
        // reports it.
        List<Port> ports = ConfigFile.Detect(new IDetectProgress() {
            @Override
            public void reportDetected(List<Port> ports) {
                System.out.println(IDetectProgress.toString(ports));
            }

            @Override
            public void accept(String s) {
                System.out.println(s);
            }
        });
        // The file is loaded only after the scan finishes, and detected ports go into the default
        // server only.
        ConfigFile cf = ConfigFile.Instance(filename);
        LicenseServer licenseServer = cf.getDefaultServer();
        // Each port is merged in detection order; LicenseServer decides how a port that is already
        // present is combined.
        ports.forEach(licenseServer::mergeDetectedPort);
        cf.SaveToFile();
        System.out.println("Scanning complete");
        return cf;
    }
}
