/*
 * Copies cloud credentials from an authorization file into the receivers of a broker XML
 * configuration. The target is broker.xml in the working directory unless a second argument names
 * another file. Login, encrypted secret and, when one is known, the endpoint go into the SaaS
 * settings of every existing receiver. If there are no receivers, one new receiver is created and
 * filled the same way, and the file is saved once at the end.
 */
package project.cli;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import project.configXml.AuthConfig;
import project.configXml.ConfigFile;
import project.configXml.ConfigFileChangedException;
import project.configXml.Receiver;
import project.configXml.SaasSettings;

public class ImportAuthConfig {
    public static void main(String[] args) throws IOException {
        // With no arguments only usage text is printed, and nothing is read or written.
        if (args.length == 0) {
            System.out.println();
            System.out.println("**** HOW TO ****");
            System.out.println(
                    " - Use Cloud Authorization Configuration file path as first parameter. It imports into broker.xml file located in the current directory.");
            System.out.println("./auto_import.sh broker-authorization.json");
            System.out.println(
                    " - Use broker.xml path as second parameter to specify the target configuration to update. Optional.");
            System.out.println("./auto_import.sh broker-authorization.json broker.xml");
            return;
        }
        AuthConfig authConfig;
        // The reader is closed before the configuration is loaded; a read or parse failure leaves
        // main as an IOException.
        try (Reader reader = new BufferedReader(new FileReader(args[0]))) {
            authConfig = AuthConfig.parse(reader);
            // A non-broker client type only produces a warning, and the import continues.
            if (!authConfig.isBrokerType()) {
                System.out.println("WARNING: Client Type is " + authConfig.getClientType());
            }
        }

        String brokerXml = "broker.xml";
        if (args.length > 1) {
            brokerXml = args[1];
        }

        ConfigFile configFile = ConfigFile.Instance(brokerXml);
        boolean updated = false;

        // Every receiver gets the same credentials; none are skipped.
        for (Receiver receiver : configFile.getReceivers()) {
            applyAuthToSaaS(authConfig, receiver.getSaas());
            System.out.println("Receiver to update: " + receiver.getEntryId());
            updated = true;
        }

        // No receivers present: create a new one filled from the auth file.
        if (!updated) {
            System.out.println("No Cloud connections found in " + brokerXml);
            System.out.println("Adding new cloud connection");
            Receiver receiver = new Receiver();
            applyAuthToSaaS(authConfig, receiver.getSaas());
            configFile.add(receiver);
        }

        try {
            System.out.println("Saving " + brokerXml);
            configFile.SaveToFile();
        } catch (ConfigFileChangedException e) {
            // The edits made in memory are dropped here, and no retry is made.
            System.out.println("FAILED: broker.xml file was updated by another process. Please try again.");
        }
    }

    /**
     * Login and secret are overwritten even when the auth file leaves them null. The endpoint is
     * set only when AuthConfig resolves one, so an existing WSDL location survives when the file
     * has neither CloudLocation nor BaseUrl.
     */
    private static void applyAuthToSaaS(AuthConfig authConfig, SaasSettings saas) {
        saas.setLogin(authConfig.getClientId());
        saas.encryptPasswordAndSet(authConfig.getClientSecret());
        String endpoint = authConfig.getConnectionEndpoint();
        if (endpoint != null) {
            saas.setWsdlLocation(endpoint);
        }
    }
}
