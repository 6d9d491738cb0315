/*
 * Turns a server reply, given either as an XML document or as a JSON stream, into one
 * ServerResponseMessage holding a type, server name, error text and a list of ResponseCommand
 * entries. parseXml builds a DOM and hands it to readXml, which reads the MESSAGE element and, for
 * command messages, each COMMAND and its COMMAND_DATA children. parseJson reads the ErrorMessages
 * and Commands arrays instead. Both paths store command data as attribute maps whose keys start in
 * lower case, which getCommandData relies on, and both turn parse failures into RuntimeException.
 */
package project.transport;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import project.configXml.COMMAND_KEY;

import tools.XMLAPIFactory;

/**
 * This class encapsulates server-agent messages and allows to work with them in a transparent manner
 */
public class ServerResponseMessage {

    /**
     * Pattern for the XML requestTime attribute: two-digit month and day, four-digit year, then
     * 24-hour time.
     */
    private static DateTimeFormatter requestTimeFormat = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
    /**
     * Pattern for the JSON RequestTime field: date and time, optional milliseconds, then an offset
     * such as Z or +02. LocalDateTime.parse reads the offset but does not apply it, so a value
     * ending in T10:00:00.250+02 yields 10:00:00.250.
     */
    private static DateTimeFormatter jsonParseTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]X");

    /**
     * readXml sets this from the MESSAGE type attribute; parseJson sets it from which JSON arrays
     * are present.
     */
    public RESPONSE_MESSAGE_TYPE messageType;
    public String serverName;
    /**
     * Filled only for an XML Error message, or when the JSON ErrorMessages array is non-empty.
     */
    public String error;
    public List<ResponseCommand> commands = new ArrayList<>();

    /**
     * One command addressed to the agent; data holds one attribute map per COMMAND_DATA element or
     * JSON CommandData entry, in document order.
     */
    public static class ResponseCommand {
        public final int id;
        public final COMMAND_KEY commandKey;
        public final String vendor;
        public final LocalDateTime requestTime;
        public final List<Map<String, String>> data;

        /**
         * Target port could be defined at a parent server element or at command element. We normalize it to a single place
         */
        public final String port;

        public ResponseCommand(int id, String port, COMMAND_KEY commandKey, String vendor, LocalDateTime requestTime) {
            this.id = id;
            this.port = port;
            this.commandKey = commandKey;
            this.vendor = vendor;
            this.requestTime = requestTime;
            this.data = new ArrayList<>();
        }

        void addCommandData(Map<String, String> commandData) {
            data.add(commandData);
        }

        /**
         * @return "Data" attribute of the first entry in CommandData list
         */
        public String getCommandData() {
            return getCommandData("Data");
        }

        /**
         * @return attribute of the first entry in CommandData list
         */
        public String getCommandData(String key) {
            // An empty data list gives an empty string, whereas a key found in neither spelling
            // gives null, so callers must handle both.
            if (this.data.isEmpty()) {
                return "";
            }
            Map<String, String> mainMap = this.data.get(0);
            String data = mainMap.get(key);
            if (data == null) {
                // Both parsers store keys that start in lower case, so "Data" is found here as
                // "data".
                data = mainMap.get(StringUtils.uncapitalize(key));
            }
            return data;
        }

        /**
         * Returns a new command with the same id, port, key, vendor and time whose only data entry
         * is the given map, which is stored without copying; this command is left unchanged.
         */
        public ResponseCommand singleAttributes(Map<String, String> attributes) {
            ResponseCommand resp = new ResponseCommand(id, port, commandKey, vendor, requestTime);
            resp.data.add(attributes);
            return resp;
        }

        @Override
        public String toString() {
            return "ResponseCommand{" +
                    "id=" + id +
                    ", commandKey=" + commandKey +
                    ", vendor='" + vendor + '\'' +
                    ", requestTime=" + requestTime +
                    ", data=" + data +
                    ", port='" + port + '\'' +
                    '}';
        }

    }


    /**
     * Parses through the builder from XMLAPIFactory and wraps parser or I/O failures in an
     * unchecked RuntimeException.
     */
    public static ServerResponseMessage parseXml(String xml) {
        try {
            DocumentBuilder docBuilder = XMLAPIFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new InputSource(new StringReader(xml)));
            return readXml(doc);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Reads the first MESSAGE element. Its type attribute must exactly name a
     * RESPONSE_MESSAGE_TYPE constant, otherwise valueOf throws IllegalArgumentException; a
     * document without MESSAGE fails on the null element.
     */
    public static ServerResponseMessage readXml(Document doc) {
        ServerResponseMessage response = new ServerResponseMessage();

        Element message = (Element) doc.getElementsByTagName("MESSAGE").item(0);
        String msgType = message.getAttribute("type");

        response.messageType = RESPONSE_MESSAGE_TYPE.valueOf(msgType);
        switch (response.messageType) {
            case BrokerCommands:
            case BrokerCommandsList:
                String commonPort = message.getAttribute("port");
                response.serverName = message.getAttribute("serverName");
                // COMMAND elements are collected from the whole document, not only from beneath
                // MESSAGE.
                NodeList commandNodes = doc.getElementsByTagName("COMMAND");
                if (commandNodes != null && commandNodes.getLength() > 0) {
                    for (int nodeIndex = 0; nodeIndex < commandNodes.getLength(); nodeIndex++) {
                        Element commandElement = (Element) commandNodes.item(nodeIndex);
                        // DOM getAttribute returns an empty string for an absent attribute, so a
                        // MESSAGE without a port falls back to each command's target_port. When
                        // both are absent, the port is an empty string.
                        String portNumber = commonPort;
                        if (StringUtils.isBlank(portNumber)) { // fall back to the per-command port
                            portNumber = commandElement.getAttribute("target_port");
                        }
                        String commandId = commandElement.getAttribute("id");
                        COMMAND_KEY commandKey = COMMAND_KEY.valueOf(commandElement.getAttribute("name"));
                        String vendor = commandElement.getAttribute("vendor");
                        String requestTime = commandElement.getAttribute("requestTime");

                        NodeList commandDataList = commandElement.getElementsByTagName("COMMAND_DATA");
                        int size = commandDataList.getLength();
                        // The id must be a decimal integer and requestTime must follow
                        // requestTimeFormat, otherwise NumberFormatException or
                        // DateTimeParseException escapes; the name must be a COMMAND_KEY constant.
                        ResponseCommand responseCommand = new ResponseCommand(Integer.parseInt(commandId), portNumber, commandKey, vendor, LocalDateTime.parse(requestTime, requestTimeFormat));
                        for (int i = 0; i < size; i++) {
                            Element commandDataElement = ((Element) commandDataList.item(i));
                            Map<String, String> commandData = new HashMap<>();
                            // Copies one attribute under its own key; a missing attribute is
                            // stored as an empty string rather than being left out.
                            Consumer<String> copyAttribute = (key) -> {
                                String value = commandDataElement.getAttribute(key);
                                commandData.put(key, value);
                            };
                            copyAttribute.accept("data");

                            // Only the two license removal commands have their checkout policy,
                            // user, workstation and display copied; other commands keep just data.
                            if (commandKey == COMMAND_KEY.remove_license ||
                                    commandKey == COMMAND_KEY.remove_few_licenses) {
                                copyAttribute.accept("checkoutPolicy");
                                copyAttribute.accept("userName");
                                copyAttribute.accept("workstation");
                                copyAttribute.accept("display");
                            }
                            responseCommand.addCommandData(commandData);
                        }
                        response.commands.add(responseCommand);
                    }
                }
                break;
            case BrokerQueueIsFull:
                response.serverName = message.getAttribute("serverName");
                break;
            case Error:
                // The error text is the whole text content of MESSAGE, including the text of any
                // child elements.
                response.error = message.getTextContent();
                break;
            // Other types keep only messageType, and serverName, error and commands stay unset or
            // empty.
            default:
                break;
        }
        return response;
    }

    /**
     * The type starts as Success, becomes Error when ErrorMessages is non-empty, then becomes
     * BrokerCommands when Commands is non-empty. The later step wins, so a reply with both errors
     * and commands is typed BrokerCommands but still carries error. Each command must contain
     * Name, Id and RequestTime.
     */
    public static ServerResponseMessage parseJson(InputStream content) {
        ServerResponseMessage responseMessage = new ServerResponseMessage();
        responseMessage.messageType = RESPONSE_MESSAGE_TYPE.Success;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode node = objectMapper.readTree(content);
            JsonNode errorMessages = node.get("ErrorMessages");
            if (errorMessages != null && errorMessages.size() > 0){
                // only the first error message is kept
                responseMessage.error = errorMessages.get(0).textValue();
                responseMessage.messageType = RESPONSE_MESSAGE_TYPE.Error;
            }
            JsonNode commands = node.get("Commands");
            if (commands != null && commands.size() > 0){
                responseMessage.messageType = RESPONSE_MESSAGE_TYPE.BrokerCommands;
                Iterator<JsonNode> elements = commands.elements();
                while (elements.hasNext()){
                    JsonNode command = elements.next();
                    COMMAND_KEY key = COMMAND_KEY.valueOf(command.get("Name").textValue());
                    int id = command.get("Id").intValue();
                    // The port stays null unless Port is a positive JSON integer. For example,
                    // 1212 becomes "1212", while 0, negative numbers and the string "1212" are
                    // ignored. Unlike the XML path, an absent port is null rather than an empty
                    // string.
                    String port = null;
                    JsonNode portNode = command.get("Port");
                    if (portNode != null && !portNode.isNull() && portNode.isInt()){
                        int p = portNode.intValue();
                        if (p > 0){ // Positive port number
                            port = String.valueOf(p);
                        }
                    }

                    JsonNode serverNode = command.get("ServerName");
                    if (serverNode != null && !serverNode.isNull()){
                        // Each command that names a server overwrites serverName, so the last one
                        // wins.
                        responseMessage.serverName = serverNode.textValue();
                    }
                    JsonNode vendorNode = command.get("Vendor");
                    String vendor = "";
                    if (vendorNode != null && !vendorNode.isNull()){
                        vendor = vendorNode.textValue();
                    }
                    LocalDateTime requestTime = LocalDateTime.parse(command.get("RequestTime").textValue(), jsonParseTimeFormat);
                    ResponseCommand responseCommand = new ResponseCommand(id, port, key, vendor, requestTime);
                    responseMessage.commands.add(responseCommand);

                    JsonNode commandDataArray = command.get("CommandData");
                    if (commandDataArray != null && commandDataArray.size() > 0){
                        Iterator<JsonNode> datas = commandDataArray.elements();
                        while (datas.hasNext()){
                            JsonNode commandData = datas.next();
                            HashMap<String, String> commandParameters = new HashMap<>();
                            Iterator<Map.Entry<String, JsonNode>> fields = commandData.fields();
                            while (fields.hasNext()){
                                Map.Entry<String, JsonNode> field = fields.next();
                                // Keys are uncapitalized to match the XML form, so UserName
                                // becomes userName. textValue gives null for values that are not
                                // strings, so a numeric field is stored as null.
                                commandParameters.put(StringUtils.uncapitalize(field.getKey()), field.getValue().textValue());
                            }
                            responseCommand.data.add(commandParameters);
                        }
                    }
                }
            }
            return responseMessage;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "ServerResponseMessage{" +
                "messageType=" + messageType +
                ", serverName='" + serverName + '\'' +
                ", error='" + error + '\'' +
                ", commands=" + commands +
                '}';
    }
}
