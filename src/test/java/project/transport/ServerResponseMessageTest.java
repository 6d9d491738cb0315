/*
 * Parses broker replies from XML strings and JSON streams into ServerResponseMessage. It checks
 * the message type, the server name, the error text, and each command's id, port, key, request
 * time and data entries. JSON replies follow rules of their own for port, time zone and key case.
 */
package project.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import project.configXml.COMMAND_KEY;

class ServerResponseMessageTest {
    @Test
    void parsesXmlCommandsWithTheirPortAndRemovalDataAndErrors() {
        // Command attributes carry the port and the request time in MM/dd/yyyy HH:mm:ss. The
        // COMMAND_DATA attributes become data entries.
        ServerResponseMessage commands = ServerResponseMessage.parseXml("<MESSAGE type=\"BrokerCommands\" serverName=\"lm1\">"
                + "<COMMAND id=\"7\" name=\"remove_license\" target_port=\"27000\" vendor=\"demo\" requestTime=\"12/18/2026 10:00:00\">"
                + "<COMMAND_DATA data=\"f1\" userName=\"u1\"/></COMMAND></MESSAGE>");
        assertEquals("lm1", commands.serverName);
        ServerResponseMessage.ResponseCommand command = commands.commands.get(0);
        assertEquals(7, command.id);
        assertEquals("27000", command.port);
        assertEquals(COMMAND_KEY.remove_license, command.commandKey);
        assertEquals(LocalDateTime.of(2026, 12, 18, 10, 0), command.requestTime);
        // With no argument, getCommandData gives the data attribute. A named attribute that is
        // absent gives an empty string.
        assertEquals("f1", command.getCommandData());
        assertEquals("u1", command.getCommandData("userName"));
        assertEquals("", command.getCommandData("workstation"));

        // For an Error message, the element text becomes the error.
        ServerResponseMessage error = ServerResponseMessage.parseXml("<MESSAGE type=\"Error\">bad request</MESSAGE>");
        assertEquals(RESPONSE_MESSAGE_TYPE.Error, error.messageType);
        assertEquals("bad request", error.error);
    }

    @Test
    void parsesJsonErrorsAndCommandsWithTheirDocumentedQuirks() {
        // Only the first ErrorMessages entry becomes the error. A Port is given yet is expected to
        // come out null, and the +02 offset is dropped, keeping local 10:00:00.250.
        String json = "{\"ErrorMessages\":[\"first\",\"second\"],\"Commands\":[{\"Name\":\"status\",\"Id\":3,\"Port\":\"27000\","
                + "\"ServerName\":\"lm2\",\"RequestTime\":\"2026-12-18T10:00:00.250+02\",\"CommandData\":[{\"UserName\":\"u1\",\"Count\":2}]}]}";
        ServerResponseMessage reply = ServerResponseMessage.parseJson(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        // A reply with commands counts as BrokerCommands even though it also has errors.
        assertEquals(RESPONSE_MESSAGE_TYPE.BrokerCommands, reply.messageType);
        assertEquals("first", reply.error);
        assertEquals("lm2", reply.serverName);
        ServerResponseMessage.ResponseCommand command = reply.commands.get(0);
        assertNull(command.port);
        assertEquals(LocalDateTime.of(2026, 12, 18, 10, 0, 0, 250_000_000), command.requestTime);
        assertEquals("u1", command.getCommandData("UserName"));
        // Data keys are case-sensitive: the JSON key Count is not found as count.
        assertNull(command.data.get(0).get("count"));

        // An empty JSON object is read as Success.
        ServerResponseMessage empty = ServerResponseMessage.parseJson(new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)));
        assertEquals(RESPONSE_MESSAGE_TYPE.Success, empty.messageType);
    }
}
