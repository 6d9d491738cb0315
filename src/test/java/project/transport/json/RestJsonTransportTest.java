/*
 * Drives the REST JSON transport against a ReceivingServer started on a free local port. connect
 * starts the server and builds a Receiver for its broker-hub URL with client c1 and an encrypted
 * secret. It then lets OpenLmTransport.createTransport pick the transport, and stores both in
 * fields that the @AfterEach method shuts down. The tests cover cloud endpoint discovery, token
 * fetch and reuse, a rejected secret, a bad token request, a revoked token, and an API version the
 * server does not serve.
 */
package project.transport.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import project.configXml.COMMAND_KEY;
import project.configXml.Receiver;
import project.transport.IOLMMessage;
import project.transport.OpenLmTransport;
import project.transport.OpenLmTransportException;
import project.transport.RESPONSE_MESSAGE_TYPE;
import project.transport.ServerResponseMessage;
import project.transport.StopTransmittingException;
import stubs.server.ReceivingServer;

class RestJsonTransportTest {
    ReceivingServer server;
    OpenLmTransport transport;

    /**
     * Builds a message whose REST request posts to /api/v<N>/messages. toXML returns null, so only
     * the REST path is exercised.
     */
    static IOLMMessage message(int apiVersion) {
        return new IOLMMessage() {
            public String toXML() {
                return null;
            }

            public HttpUriRequest asRestRequest(String serverHost) {
                return new HttpPost(serverHost + "/api/v" + apiVersion + "/messages");
            }

            public int getAPIVersion() {
                return apiVersion;
            }
        };
    }

    /**
     * Port 0 lets the system choose a free port. The server accepts only c1/s1 and replies with
     * one status command for port 27000.
     */
    OpenLmTransport connect(boolean cloud, String secret) throws Exception {
        server = new ReceivingServer(0, "c1", "s1", cloud, Collections.singletonList("status:27000"));
        server.start();
        Receiver receiver = new Receiver(server.base() + "/api/broker-hub");
        receiver.getSaas().setLogin("c1");
        receiver.getSaas().encryptPasswordAndSet(secret);
        transport = OpenLmTransport.createTransport(receiver);
        return transport;
    }

    /**
     * Uses the fields set by connect, so every test must call connect first.
     */
    @AfterEach
    void stop() {
        transport.shutdown();
        server.stop();
    }

    @Test
    void fetchesATokenFindsTheCloudEndpointAndParsesTheReply() throws Exception {
        // In cloud mode the security config comes in camel-case keys, and the endpoint is then
        // looked up through server-url.
        RestJsonTransport transport = (RestJsonTransport) connect(true, "s1");
        assertTrue(transport.supported());
        assertTrue(transport.isServerAccessible());
        ServerResponseMessage reply = transport.send(message(1));
        assertEquals(RESPONSE_MESSAGE_TYPE.BrokerCommands, reply.messageType);
        ServerResponseMessage.ResponseCommand command = reply.commands.get(0);
        assertEquals(COMMAND_KEY.status, command.commandKey);
        assertEquals("27000", command.port);
        // The support check, the health check and the send together use one token, so the
        // transport reuses it.
        assertEquals(1, server.tokensIssued());
    }

    @Test
    void aWrongSecretStopsTransmitting() throws Exception {
        // A wrong secret gets invalid_client with status 400 from the token endpoint. The
        // transport turns this into StopTransmittingException instead of a plain failure.
        OpenLmTransport transport = connect(false, "wrong");
        assertThrows(StopTransmittingException.class, () -> transport.send(message(1)));
    }

    @Test
    void aBadRequestFails() throws Exception {
        OpenLmTransport transport = connect(false, "s1");
        // Posts an empty body straight to the token endpoint, so grant_type is missing and the
        // server answers 400.
        IOLMMessage tokenRequestWithoutGrant = new IOLMMessage() {
            public String toXML() {
                return null;
            }

            public HttpUriRequest asRestRequest(String serverHost) {
                return new HttpPost(server.base() + "/identity/connect/token");
            }

            public int getAPIVersion() {
                return 1;
            }
        };
        OpenLmTransportException badRequest = assertThrows(OpenLmTransportException.class, () -> transport.send(tokenRequestWithoutGrant));
        assertEquals(400, badRequest.getHttpStatus());
    }

    @Test
    void aRejectedTokenIsDroppedAndTheNextSendFetchesANewOne() throws Exception {
        OpenLmTransport transport = connect(false, "s1");
        transport.send(message(1));
        // After revocation the held token gets 401. The failing send is expected to drop that
        // token, so the next send fetches a second one.
        server.revokeTokens();
        OpenLmTransportException rejected = assertThrows(OpenLmTransportException.class, () -> transport.send(message(1)));
        assertEquals(401, rejected.getHttpStatus());
        assertEquals(RESPONSE_MESSAGE_TYPE.BrokerCommands, transport.send(message(1)).messageType);
        assertEquals(2, server.tokensIssued());
    }

    @Test
    void aNewerApiVersionThatIsNotFoundIsSkippedAfterwards() throws Exception {
        OpenLmTransport transport = connect(false, "s1");
        // Version 2 gets 404 once. Afterwards the transport returns null for it without a server
        // error, while version 1 still gets commands.
        OpenLmTransportException notFound = assertThrows(OpenLmTransportException.class, () -> transport.send(message(2)));
        assertEquals(404, notFound.getHttpStatus());
        assertNull(transport.send(message(2)));
        assertEquals(RESPONSE_MESSAGE_TYPE.BrokerCommands, transport.send(message(1)).messageType);
    }
}
