package project.lmsettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import project.configXml.COMMAND_KEY;
import project.configXml.Port;

public class LicenseManagerSettings {
    public static final String DEFAULT_OPTIONS_FILE_DISPLAY_NAME = "Options File";
    private boolean licenseFileSupported;
    private boolean optionsFileSupported;
    private String optionsFileDisplayName;
    private List<CommandSettings> commands = new ArrayList<>();
    private List<LogSettings> logs = new ArrayList<>();
    private String name;
    private String protocol;
    private String winServiceName;
    private boolean rereadWithRestart;
    private boolean hasClusterCommands;
    private boolean useBrokerTools;
    private String dateLookupClass;
    private String charset;
    private String onDemandCommandClass;
    private String defaultLogFactory;
    private String logFileValidatorClass;
    private String portAttributeExtractorClass;


    /**
     * Gets whether the LM descriptor supports specifying a path to a license file.
     *
     * @return	True if license files are supported.
     */
    public boolean isLicenseFileSupported() {
        return licenseFileSupported;
    }

    /**
     * Gets whether the LM descriptor supports specifying a path to an options file.
     *
     * @return	True if options files are supported.
     */
    public boolean isOptionsFileSupported() {
        return optionsFileSupported;
    }

    /**
     * Gets the options file name to be used as the display name in various contexts.
     *
     * @return The options file display name.
     */
    public String getOptionsFileDisplayName() {
        // If the descriptor sets a custom name, use it
        return StringUtils.isBlank(optionsFileDisplayName) ? DEFAULT_OPTIONS_FILE_DISPLAY_NAME : optionsFileDisplayName;
    }

    /**
     * Gets whether the LM descriptor has a log type definition.
     *
     * @param type	A LM settings log type.
     * @return	True if the LM descriptor contain the requested log type.
     */
    public boolean isLogTypeSupported(String type) {
        for (LogSettings log : logs) {
            if (log.getType().equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    public String getName() {
        return name;
    }

    /**
     * Gets whether the LM supports a given {@link COMMAND_KEY} regardless of an applicable condition or start/stop.
     *
     * @param key A {@link COMMAND_KEY}.
     * @return True if supported.
     */
    public boolean isCommandConfigured(COMMAND_KEY key) {
        for (CommandSettings command : commands) {
            if (command.getKey().equals(key)) return true;
        }
        return false;
    }

    public String getReceiverProtocolName() {
        return StringUtils.isBlank(protocol) ? name : protocol;
    }

    public void load(Element element) {
        name = element.getAttribute("name");
        protocol = element.getAttribute("protocol");
        winServiceName = element.getAttribute("service");
        onDemandCommandClass = element.getAttribute("on-demand-command");
        licenseFileSupported = Boolean.parseBoolean(element.getAttribute("license-file"));
        optionsFileSupported = Boolean.parseBoolean(element.getAttribute("options-file"));
        optionsFileDisplayName = element.getAttribute("options-file-display-name");
        rereadWithRestart = Boolean.parseBoolean(element.getAttribute("reread-with-restart"));
        hasClusterCommands = Boolean.parseBoolean(element.getAttribute("has-cluster-commands"));
        useBrokerTools = Boolean.parseBoolean(element.getAttribute("use-broker-tools"));
        dateLookupClass = element.getAttribute("date-lookup");
        charset = element.getAttribute("charset");
        defaultLogFactory = element.getAttribute("default-log-factory");
        logFileValidatorClass = element.getAttribute("log-file-validator");
        portAttributeExtractorClass = element.getAttribute("port-attribute-extractor");
        loadLogs(element);
        loadCommands(element);
        if (!isLogBased() && !hasType(logs, "other"))
            logs.add(new LogSettings("other", "Other", null, null));
    }

    /**
     *
     * @return a new instance of ILogFileValidator as per the LM configuration.
     */
    public ILogFileValidator getLogFileValidator() {
        if (StringUtils.isBlank(logFileValidatorClass)) {
            return filePath -> Optional.empty();
        }
        return ReflectionFactory.newInstance(logFileValidatorClass);
    }

    private boolean hasType(List<LogSettings> logs, String type) {
        return logs.stream().anyMatch(l -> type.equals(l.getType()));
    }


    void loadCommands(Element element) {
        NodeList commandsNode = element.getElementsByTagName("commands");
        if (commandsNode != null && commandsNode.getLength() > 0) {
            Element commands = (Element) commandsNode.item(0);
            NodeList commandList = commands.getChildNodes();
            // Find all the defined commands per LM type
            for (int i = 0; i < commandList.getLength(); i++) {
                Node item = commandList.item(i);
                if (item instanceof Element) {
                    Element command = (Element) item;
                    CommandSettings commandSettings = new CommandSettings();
                    commandSettings.load(command);
                    this.commands.add(commandSettings);
                }
            }
        }
    }

    void loadLogs(Element element) {
        NodeList logsNode = element.getElementsByTagName("logs");
        if (logsNode != null && logsNode.getLength() > 0) {
            Element logs = (Element) logsNode.item(0);
            // Find all the defined log types per LM type
            NodeList logList = logs.getElementsByTagName("log");
            for (int i = 0; i < logList.getLength(); i++) {
                Node item = logList.item(i);
                if (item instanceof Element) {
                    Element log = (Element) item;
                    String type = log.getAttribute("type");
                    String name = log.getAttribute("name");
                    String vendorPattern = log.getAttribute("vendor-pattern");
                    String readerClass = log.getAttribute("reader");
                    LogSettings logSettings = new LogSettings(type, name, vendorPattern, readerClass);
                    this.logs.add(logSettings);
                }
            }
        }
    }

    /**
     * Gets the complete list of commands known by this LM.
     *
     * @return A list of all commands known by this LM.
     */
    public List<CommandSettings> getCommands() {
        return new ArrayList<>(commands);
    }

    public String getServiceName() {
        return winServiceName;
    }

    public boolean isRereadWithRestart() {
        return rereadWithRestart;
    }

    public boolean hasClusterCommands() {
        return hasClusterCommands;
    }

    public boolean hasCommand(COMMAND_KEY key) {
        for (CommandSettings command : commands) {
            if (command.getKey().equals(key)) return true;
        }
        return false;
    }

    public CommandSettings getCommand(COMMAND_KEY key, Port port) {
        for (CommandSettings command : commands) {
            if (command.getKey().equals(key) && command.conditionsMet(port)) return command;
        }
        return null;
    }

    public boolean isUseBrokerTools() {
        return useBrokerTools;
    }

    public String getLogVendorPattern(String type) {
        for (LogSettings log : logs) {
            if (log.getType().equalsIgnoreCase(type)) return log.getVendorPattern();
        }
        return null;
    }

    public String getLogReaderClass(String type) {
        for (LogSettings log : logs) {
            if (log.getType().equalsIgnoreCase(type)) return log.getReaderClass();
        }
        return null;
    }

    public List<LogSettings> getLogTypes() {
        return Collections.unmodifiableList(logs);
    }

    public boolean isLogBased() {
        return commands.stream().noneMatch(c -> c.getKey().equals(COMMAND_KEY.data_inquiry));
    }

    public boolean isDSLS() {
        return "DSLS".equalsIgnoreCase(name);
    }

    public boolean isZoo() {
        return "Zoo".equalsIgnoreCase(name);
    }
    
	public boolean isTebis() {
		return "Tebis".equalsIgnoreCase(name);
	}
	
	public boolean isSimatic() {
		return "SIMATIC".equalsIgnoreCase(name);
	}
	
    public String getDateLookupClass() {
        return dateLookupClass;
    }

    public String getCharset() {
        return charset;
    }

    public String getOnDemandCommandClass() {
        return onDemandCommandClass;
    }

    public String getDefaultLogFactory() {
        return defaultLogFactory;
    }

    public boolean hasDefaultLogFactoryEnabled() {
        return StringUtils.isNotBlank(defaultLogFactory);
    }

    /**
     *
     * @return the configured port attribute extractor class name.
     */
    public String getPortAttributeExtractorClass() {
        return portAttributeExtractorClass;
    }
}
