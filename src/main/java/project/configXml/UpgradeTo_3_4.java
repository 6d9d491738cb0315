/*
 * Rewrites a broker XML config in place, working on its DOM tree. Each port element under a server
 * is updated in turn: fields from its first setting child move up to the port and that setting is
 * removed. The generic lmType is renamed, a blank option-file backup folder is filled in, and
 * commands that cannot be configured are dropped. The document is then normalized and stripped of
 * blank text. It is written back after a backup copy, using ConfigIO's exclusive read and write.
 * Each instance can run upgrade only once, since the parsed document is kept in a field.
 */
package project.configXml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import project.lmsettings.Registry;

import tools.FilesManagement;

public class UpgradeTo_3_4 {
	private static final Logger log = LoggerFactory.getLogger(UpgradeTo_3_4.class);
	
    /**
     * Order matters: only the first of these names found in a setting becomes the port's
     * commandPath.
     */
    static final String[] pathNames = {
            "BetaLMCommandPath",
            "lmutilPath",
            "cmuPath",
            "DSLicSrvPath",
            "licFindLicensesUtilPath",
            "lstcQRunPath",
            "licman20_applPath",
            "lmxendutilPath",
            "i4bltPath",
            "MonitorLmPath",
            "olixtoolPath",
            "RlmUtilPath",
            "RmsLsmonPath",
            "utnmPath",
            "SPLMPath",
            "selicUtilPath",
    };
    
    /**
     * Commands with these keys are removed from every port whatever its lmType.
     */
    static final Set<String> notConfigurableCommands;
    static {
        HashSet<String> set = new HashSet<>();
        set.add("save_option_file");
        set.add("reset_license_file");
        set.add("fetch_file");
        set.add("remove_few_licenses");
        set.add("upload_license_file");
        set.add("upload_license_file_reread");
        set.add("upload_license_file_restart");
        set.add("custom");
        set.add("unknown");
        
        notConfigurableCommands = Collections.unmodifiableSet(set);
    }
    
    /**
     * Set by upgrade and used by moveNodeValue to create elements, so those helpers only work
     * during an upgrade call.
     */
    private Document document;

//1. move the properties one level up from setting to port;
//2. move the first util path found under commandPath, keeping only its directory;
//3. rename the generic lm type;
//4. remove commands that are not configurable and commands that are not configurable on the given lm type;
//5. check that optionFile.backupFolderPath=$OpenLM Backup/Options Files$
    void upgrade(String brokerXmlPath) throws IOException, SAXException, ParserConfigurationException, TransformerException {
        // A second call throws instead of re-parsing, since the document field is already filled.
        if (document != null) {
            throw new IllegalStateException("Object was already used. A new instance is needed");
        }

        document = parseConfig(brokerXmlPath);

        updateServerNodes(document);

//        normalize xml document
        document.normalize();
        // normalize first merges adjacent text nodes, so each whitespace run is one node that
        // removeBlankSpaces can empty before the transformer re-indents.
        this.removeBlankSpaces(document.getDocumentElement());

        saveUpdatedDOM(brokerXmlPath, document);
    }

    private void removeBlankSpaces(Node element) {
        NodeList nodes = element.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String text = node.getTextContent();
            // Only text nodes are emptied; an element whose whole text is blank keeps its
            // children, which the recursion below visits.
            if (node.getNodeType() == Node.TEXT_NODE && StringUtils.isBlank(text)) {
                node.setTextContent("");
            }

            removeBlankSpaces(node);
        }
    }
    private void saveUpdatedDOM(String file, Document document) throws IOException {
        // The backup is made before the exclusive write begins, so a failed transform still leaves
        // the earlier content in the backup file.
        FilesManagement.backupFile(file, ConfigFile.BROKER_XML_BACKUP);

        ConfigIO.writeExclusive(file, w -> {
            try {
                TransformerFactory tFactory = TransformerFactory.newInstance();
                Transformer transformer = tFactory.newTransformer();
                DOMSource source = new DOMSource(document);
                // pretty print XML:
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // The output is written without an XML declaration.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

                transformer.transform(source, new StreamResult(w));
            } catch (TransformerException e) {
                // The writer lambda cannot throw the checked exception, so it is wrapped and
                // rethrown unchecked.
                throw new RuntimeException(e.getMessage(), e);
            }
        });

    }

    private void updateServerNodes(Document document) {
        // Matches server elements at any depth in the document.
        NodeList servers = document.getElementsByTagName("server");
        for (int i = 0; i < servers.getLength(); i++) {
            Node server = servers.item(i);
            updateServer((Element) server);
        }
    }

    private Document parseConfig(String file) throws IOException {
        return ConfigIO.readExclusive(file, reader -> {
            try {
                DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
                // Whitespace-only content is dropped only where a DTD declares element content;
                // other whitespace is handled later by removeBlankSpaces.
                domFactory.setIgnoringElementContentWhitespace(true);
                // do not resolve external entities or DTDs
                domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                domFactory.setExpandEntityReferences(false);
                DocumentBuilder builder = domFactory.newDocumentBuilder();
                return builder.parse(new InputSource(reader));
            } catch (ParserConfigurationException | SAXException | IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        });
    }

    private void updateServer(Element server) {
//            <servers>
//              <server>
//                <port>
        NodeList ports = server.getElementsByTagName("port");
        for (int i = 0; i < ports.getLength(); i++) {
            Node port = ports.item(i);
            updatePort((Element) port);
        }

    }

    private void updatePort(Element port) {
//                  <setting>

        NodeList settings = port.getElementsByTagName("setting");
        // Only the first setting is read; anything in it not moved here is lost when it is
        // removed.
        if (settings.getLength() > 0) {
            Element setting = (Element) settings.item(0);
//              move the properties one level up from setting to port;
            moveNodeValue(setting, "useService", port, "useService");
            // Some names change on the way up: serviceName becomes name, IsCluster becomes
            // cluster, ClusterName becomes clusterName.
            moveNodeValue(setting, "serviceName", port, "name");
            moveNodeValue(setting, "IsCluster", port, "cluster");
            moveNodeValue(setting, "ClusterName", port, "clusterName");
//              move the first util path found under commandPath

            for (String path : pathNames) {
                // If a setting holds both lmutilPath and cmuPath, only lmutilPath moves, because
                // it comes first in pathNames.
                Element newElement = moveNodeValue(setting, path, port, "commandPath");
                if (newElement != null) {
//                    keep only the directory of the util path
                    convertCommandFilePathToDirectory(newElement);
                    break;
                }
            }

            port.removeChild(setting);
        }

        // These steps run for every port, including one that has no setting.
        updateGenericType(port);

//    check that optionFile.backupFolderPath=$OpenLM Backup/Options Files$
        updateOptionsFileBackupPath(port);

        removeNotConfigurableCommands(port);
    }

    private void removeNotConfigurableCommands(Element port) {
        // The port must contain an lmType element; its text is passed to Registry.isConfigurable.
        Node typeNode = port.getElementsByTagName("lmType").item(0);
        String portType = typeNode.getTextContent();

        Element commands = (Element) port.getElementsByTagName("commands").item(0);
        if (commands != null) {
            NodeList commandList = commands.getElementsByTagName("command");

            // Removals are collected first because the NodeList is live, and removing while
            // iterating would shift indexes and skip commands.
            List<Element> toRemove = new ArrayList<>();
            for (int i = 0; i < commandList.getLength(); i++) {
                Element command = (Element) commandList.item(i);
                Element key = (Element) command.getElementsByTagName("key").item(0);

                // Commands without a key element are kept.
                if (key != null) {
                    String commandType = key.getTextContent();
                    if (isNotConfigurable(commandType)) {
                        toRemove.add(command);
                    } else {
                        try {
                            // A key that is not a COMMAND_KEY constant is logged and the command
                            // is kept.
                            COMMAND_KEY commandKey = COMMAND_KEY.valueOf(commandType);
                            if (!Registry.isConfigurable(portType, commandKey)) {
                                toRemove.add(command);
                            }
                        } catch (IllegalArgumentException e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                }
            }

            for (Element element : toRemove) {
                commands.removeChild(element);
            }
        }
    }

    private boolean isNotConfigurable(String commandType) {
        return notConfigurableCommands.contains(commandType);
    }

    private void updateOptionsFileBackupPath(Element port) {
        Element vendors = (Element) port.getElementsByTagName("vendors").item(0);
        if (vendors != null) {
            // Only the first vendor and its first optionFile are examined.
            Element vendor = (Element) vendors.getElementsByTagName("vendor").item(0);
            if (vendor != null) {
                Element optionFile = (Element) vendor.getElementsByTagName("optionFile").item(0);
                if (optionFile != null) {
                    Element backupFolderPath = (Element) optionFile.getElementsByTagName("backupFolderPath").item(0);
                    if (backupFolderPath != null) {
                        String backupPath = backupFolderPath.getTextContent();
                        // Only the value optionFileBackup or a blank value is replaced; any other
                        // path is kept.
                        if ("optionFileBackup".equals(backupPath) || StringUtils.isBlank(backupPath)) {
                            backupFolderPath.setTextContent("OpenLM Backup/Options Files");
                        }
                    }
                }
            }
        }
    }

    private void updateGenericType(Element port) {
        Element typeElement = (Element) port.getElementsByTagName("lmType").item(0);
        // Requires an lmType element and renames only an exact match.
        if ("OpenLM_Generic".equals(typeElement.getTextContent())) {
            typeElement.setTextContent("OpenLM Generic");
        }
    }

    private void convertCommandFilePathToDirectory(Element newElement) {
        String utilPath = newElement.getTextContent();
        if (StringUtils.isNotBlank(utilPath)) {
            newElement.setTextContent(new File(utilPath).getParent());
        }
    }

    /**
     * Copies the text of the first matching descendant into a new element appended at the end of
     * the port, and returns it. It returns null when the tag is absent. The source stays in place
     * until updatePort removes the whole setting.
     */
    private Element moveNodeValue(Element setting, String settingTagName, Element port, String portTagName) {
        NodeList elements = setting.getElementsByTagName(settingTagName);
        if (elements.getLength() > 0) {
            Element element = (Element) elements.item(0);

            Element newElement = document.createElement(portTagName);
            newElement.setTextContent(element.getTextContent());
            port.appendChild(newElement);

            return newElement;
        }

        return null;
    }
}
