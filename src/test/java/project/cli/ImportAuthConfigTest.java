/*
 * Writes a JSON auth file with client id, secret, base URL and client type, then runs
 * ImportAuthConfig.main on it and a broker configuration path. The configuration is then reread
 * from disk to check each receiver's login, decrypted secret and service location.
 * ConfigFile.reset runs around the import and after each test, so no cached instance carries over.
 */
package project.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import project.configXml.ConfigFile;
import project.configXml.ConfigFileTest;
import project.configXml.Receiver;
import project.configXml.SaasSettings;

class ImportAuthConfigTest {
    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        ConfigFile.reset();
    }

    /**
     * The reset before main makes the import read the file. The reset after it makes Instance
     * reread what main saved, instead of returning the cached object.
     */
    List<Receiver> importInto(Path broker, String clientType) throws Exception {
        Path auth = dir.resolve("auth.json");
        Files.write(auth, ("{\"ClientId\":\"c1\",\"Secret\":\"s1\",\"BaseUrl\":\"http://localhost:8085\",\"ClientType\":\""
                + clientType + "\"}").getBytes(StandardCharsets.UTF_8));
        ConfigFile.reset();
        ImportAuthConfig.main(new String[]{auth.toString(), broker.toString()});
        ConfigFile.reset();
        return ConfigFile.Instance(broker.toString()).getReceivers();
    }

    @Test
    void fillsEveryReceiverWithTheLoginAndTheEncryptedSecretWhateverTheClientType() throws Exception {
        Path broker = dir.resolve("broker.xml");
        Files.write(broker, ConfigFileTest.TWO_RECEIVERS.getBytes(StandardCharsets.UTF_8));
        List<Receiver> receivers = importInto(broker, "Portal");
        assertEquals(2, receivers.size());
        for (Receiver receiver : receivers) {
            SaasSettings saas = receiver.getSaas();
            assertEquals("c1", saas.getLogin());
            assertEquals("s1", saas.getDecryptedPassword());
            // The service location is the base URL with /api/broker-hub appended, for the Portal
            // client type as well.
            assertEquals("http://localhost:8085/api/broker-hub", saas.getWsdlLocation());
        }
        // The saved file must not hold the plaintext secret as an element value, only its
        // encrypted form.
        assertFalse(new String(Files.readAllBytes(broker), StandardCharsets.UTF_8).contains(">s1<"));
    }

    @Test
    void addsOneReceiverWhenThereIsNone() throws Exception {
        // new.xml does not exist, so the import must create it holding exactly one receiver.
        List<Receiver> receivers = importInto(dir.resolve("new.xml"), "Broker");
        assertEquals(1, receivers.size());
        assertEquals("c1", receivers.get(0).getSaas().getLogin());
    }
}
