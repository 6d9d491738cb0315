/*
 * The README's example: loads a broker.xml, runs each port's status command, and for each receiver
 * checks the receiving server and sends it one message, printing the parsed reply.
 *
 * java -cp "target/classes:target/lib/*" examples/TransportExample.java broker.xml
 */
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.ConfigFile;
import project.configXml.LicenseServer;
import project.configXml.Port;
import project.configXml.Receiver;
import project.transport.IOLMMessage;
import project.transport.OpenLmTransport;
import project.transport.json.RestJsonTransport;

public class TransportExample {
    public static void main(String[] args) throws Exception {
        // The path to broker.xml comes from the first argument; with no argument this throws
        // ArrayIndexOutOfBoundsException before anything is printed.
        ConfigFile cf = ConfigFile.Instance(args[0]);
        for (LicenseServer server : cf.getServers()) {
            for (Port port : server.getPorts()) {
                System.out.println("Status of " + port.getType() + " port " + port.getPortAsNumber() + ":");
                // Any exception thrown by the status command is not caught here, so it ends the
                // program before any receiver is tried.
                System.out.println(Command.testExecution(port.getCommandByKey(COMMAND_KEY.status), port, null));
            }
        }
        // Gives the same Hello message in two forms, XML from toXML and a JSON POST from
        // asRestRequest, and reports API version 1.
        IOLMMessage hello = new IOLMMessage() {
            public String toXML() {
                return "<MESSAGE type=\"Hello\"/>";
            }

            public HttpUriRequest asRestRequest(String serverHost) {
                HttpPost post = new HttpPost(serverHost + "/api/v1/messages");
                // The charset is part of the content type, so the header is sent as
                // application/json; charset=UTF-8.
                post.setEntity(new StringEntity("{\"Type\":\"Hello\"}", ContentType.create("application/json", StandardCharsets.UTF_8)));
                return post;
            }

            public int getAPIVersion() {
                return 1;
            }
        };
        for (Receiver receiver : cf.getReceivers()) {
            // createTransport runs outside the try, so a failure here ends the program instead of
            // printing "rejected".
            OpenLmTransport transport = OpenLmTransport.createTransport(receiver);
            try {
                System.out.println("Receiver " + receiver.getReceiverUrl());
                // The cast works only when the transport is a RestJsonTransport; any other kind
                // throws ClassCastException, which the catch below prints.
                System.out.println("supported: " + ((RestJsonTransport) transport).supported());
                System.out.println("isServerAccessible: " + transport.isServerAccessible());
                System.out.println("reply: " + transport.send(hello));
            } catch (Exception e) {
                // A failure for one receiver is printed, and the loop goes on to the next
                // receiver.
                System.out.println("rejected: " + e);
            } finally {
                // Runs on success and on failure, so each transport is shut down before the next
                // one is created.
                transport.shutdown();
            }
        }
    }
}
