/*
 * Holds a process-wide configuration object that BrokerXmlParser reads from an XML file, with
 * license servers and their ports, receivers and advanced settings. Instance(String) loads it once
 * under a class lock. An existing non-empty file first gets a structural upgrade and is then
 * parsed with retries, after which upgradeConfig runs a fixed chain of in-memory migrations and
 * saves with retries. Saves and atomic updates compare a checksum remembered from the last read or
 * write with the file on disk, and refuse to write when they differ. The identity string is
 * resolved lazily from a side file, the raw XML, or a new UUID.
 */
package project.configXml;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.io.StreamException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullWriter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.diff.EditScript;
import org.apache.commons.text.diff.ReplacementsFinder;
import org.apache.commons.text.diff.StringsComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import project.configXml.detectSettings.IDetectProgress;
import project.configXml.detectSettings.IDetector;
import project.lmsettings.CommandSettings;
import project.lmsettings.Registry;

import tools.FilesManagement;
import tools.XMLAPIFactory;

public class ConfigFile {
	/**
	 * Returned by getUIPort whenever webUIPort is absent or not a number.
	 */
	private static final int DEFAULT_WEB_UI_PORT = 5090;
    private static final String DEFAULT_CONFIG_FILE_NAME = "broker.xml";
    private static final String BROKER_ID_FILENAME = "broker.id";
    private static final Logger logger = LoggerFactory.getLogger(ConfigFile.class);
	public static final String BROKER_XML_BACKUP = "broker.xml.backup";

    /**
     * The singleton is set by loadConfig and replaced by readFromFile; it is volatile so the
     * unsynchronized null check in Instance(String) sees a fully published instance.
     */
    private static volatile ConfigFile currentInstance = null;
    /**
     * Set only by the first loadConfig call and kept across reset, so Instance() reloads the same
     * path after a reset.
     */
    private volatile static File currentFile;

	/**
	 * Guards the lazy creation of brokerId in getBrokerId.
	 */
	@XStreamOmitField
	private static final transient Object BROKER_ID_LOCK = new Object();

    private ArrayList<LicenseServer> servers = new ArrayList<>();
	private ArrayList<Receiver> receivers = new ArrayList<>();

    /**
     * Relative default, replaced by the absolute path once a file is loaded.
     */
    private String fileName = DEFAULT_CONFIG_FILE_NAME;

    @XStreamOmitField
    private ArrayList<String> configurationWarnings = new ArrayList<>();

    private AdvanceSettings advanceSetting = new AdvanceSettings();
	/**
	 * Receivers added through add during this process; transient so never serialized, and null
	 * until the first add.
	 */
	private transient Collection<Receiver> newReceivers;

    @XStreamOmitField
    private volatile String brokerId;

	/**
	 * Checksum of the file as this instance last read or wrote it; null means there is no
	 * baseline, and validateCRC then lets any save through.
	 */
	@XStreamOmitField
    private transient Long crc;

	/**
	 * Checksum that this instance's last updateInFileOrThrow wrote; a file that still holds
	 * exactly that is accepted by the next update, while SaveToFile keeps checking crc.
	 */
	@XStreamOmitField
	private transient Long updatedCrc;

	/**
	 * Kept as text so it can hold "off" as well as a number; see getUIPort and isWebUIAllowed.
	 */
	@XStreamAsAttribute
	private String webUIPort;

    /**
     * Drops the singleton so the next Instance call reloads and re-migrates the file; currentFile
     * is kept.
     */
    public static synchronized void reset() {
        currentInstance = null;
    }

    /**
     * Runs every registered detector in turn, joins the ports they return, and reloads all
     * commands on each port before collecting them into a new list.
     */
    public static List<Port> Detect(IDetectProgress progress) {
        return Registry.getDetectors().stream().flatMap(d -> runDetector(progress, d))
                .peek(Port::reloadAllCommands)
                .collect(Collectors.toList());
    }

	/**
	 * A failing detector is isolated: its exception is logged and an empty stream is returned, so
	 * the remaining detectors still run. Only non-empty results are reported to progress.
	 */
	static Stream<Port> runDetector(IDetectProgress progress, IDetector d) {
		try {
		    List<Port> detected = d.detect(progress);
		    if (detected != null && !detected.isEmpty()) {
                progress.reportDetected(detected);
                return detected.stream();
            }
			return Stream.empty();
		} catch (Exception ex) {
			logger.error("Detector failed: " + d.getClass().getName(), ex);
			return Stream.empty();
		}
	}

    /**
     * Changes the configuration: when no server exists, a new LicenseServer is added and returned,
     * so later calls return that same one.
     */
    public synchronized LicenseServer getDefaultServer() {
		List<LicenseServer> servers = getServers();
		if(servers.isEmpty()){
			servers.add(new LicenseServer());
		}
		return servers.get(0);
	}

    /**
     * Works on the singleton rather than on this. The XML is parsed back first, so a serialization
     * that cannot be read throws before anything on disk changes. An existing file is backed up
     * and then read fully under an exclusive lock only to get its checksum, which validateCRC
     * compares with crc. After the write, crc takes the checksum of what was written, so the next
     * save detects edits made outside.
     */
    public void SaveToFile() throws IOException, ConfigFileChangedException {
        String fileName = currentInstance.fileName;
        String newXml = BrokerXmlParser.toXML(currentInstance);
        BrokerXmlParser.fromXML(newXml);
        File file = new File(fileName);
        if (file.exists()) {
			FilesManagement.backupFile(fileName, BROKER_XML_BACKUP);
			Long fileCRC = ConfigIO.readExclusive(fileName, reader -> {
				try {
					// The content is thrown away; reading to the end is what makes the reader's
					// checksum cover the whole file.
					IOUtils.copy(reader, new NullWriter());
				} catch (IOException e) {
					throw new RuntimeException(e.getMessage(), e);
				}
				return reader.getChecksum().getValue();
            });
            validateCRC(fileCRC, newXml, file);
        }
		ConfigIO.writeExclusive(fileName, w -> {
			try {
				w.write(newXml);
				w.flush();
				crc = w.getChecksum().getValue();
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		});
    }

    /**
     * Logs a character-level diff as warnings. A gap of fewer than five unchanged characters is
     * kept as one dot per character, which merges nearby replacements into one block. A
     * replacement after five or more unchanged characters is appended, then the block is logged
     * and cleared. For example, skipped 2, from "a", to "b" gives "..a" and "..b". Whatever is
     * still buffered is logged after the visit.
     */
    private void logConfigurationDifference(String newXml, InputStream oldFile) throws IOException {
        String oldXml = IOUtils.toString(oldFile, StandardCharsets.UTF_8);
        StringsComparator comparator = new StringsComparator(oldXml, newXml);

        EditScript<Character> script = comparator.getScript();
        StringBuilder f = new StringBuilder();
        StringBuilder t = new StringBuilder();
        script.visit(new ReplacementsFinder<>((skipped, from, to) -> {
            if (skipped < 5) {
                for (int i=0; i<skipped; ++i) {
                    f.append('.');
                    t.append('.');
                }
            }
            for (Character c : from) {
                f.append(c);
            }
            for (Character c : to) {
                t.append(c);
            }
            if (skipped < 5) return;
            logger.warn("Replacement found: from \n" + f.toString() + "\n - TO - \n" + t.toString());
            f.delete(0, f.length());
            t.delete(0, t.length());
        }));
        if ((t.length() > 0) || (f.length() > 0)) {
            logger.warn("Replacement found: from \n" + f.toString() + "\n - TO - \n" + t.toString());
        }
    }

    /**
     * A null crc skips the check. On a mismatch, the current file content is diffed against the
     * XML about to be written and logged, then ConfigFileChangedException stops the write.
     */
    public void validateCRC(Long fileCRC, String xml, File file) throws ConfigFileChangedException, IOException {
        if (crc != null && !crc.equals(fileCRC)) {
            try (InputStream is = new FileInputStream(file)) {
                logConfigurationDifference(xml, is);
            }
            throw new ConfigFileChangedException("Broker configuration file updated externally. Can't save.");
        }
    }

    /**
     * Return instance of the configuration loaded from the current
     * configuration file
     * 
     * @return Singleton instance of ConfigFile
     */
    public static ConfigFile Instance() {
    		// Depends on currentFile having been set by an earlier Instance(String) load.
    		return Instance(currentFile.getAbsolutePath());
    }

    /**
     * Return instance of the configuration
     *
     * @param srcfile
     *            configuration file (full path)
     * @return Singleton instance of ConfigFile
     */
    public static ConfigFile Instance(String srcfile) {
        File file = new File(srcfile);
        // Double-checked: the outer test avoids locking once loaded, and the inner one stops two
        // threads that both saw null from loading twice. A missing or zero-length file counts as
        // absent and gives an empty configuration bound to that path; an existing file that cannot
        // be read gives null.
        if (currentInstance == null) {
        	logger.debug("Initializing configuration");
            synchronized (ConfigFile.class) {
                if (currentInstance == null) {
                    boolean exists = file.exists() && file.length() > 0;
                    if (exists) {
                        xmlStructureUpgrade(file);
                    }
					loadConfig(file, exists);
                    upgradeConfig();
                }
            }
        }
        return currentInstance;
    }

    /**
     * These migrations run in this order on every load and end with a save, so each one is applied
     * again to an already migrated configuration on later loads. getBrokerId runs first, so the
     * identity is resolved from the side file or the raw XML before the save rewrites the file.
     * checkForWarnings runs after the structural steps so it sees the migrated ports.
     */
    static void upgradeConfig() {
        if (currentInstance != null) {
			currentInstance.getBrokerId();
            currentInstance.validate_version_2_0();
            currentInstance.convertBufferSize();
            currentInstance.validateLicenseServerPortReferences();
            currentInstance.renameAppManagerType();
            currentInstance.normalizeLicensePaths();
            currentInstance.updateCommandsFromSettings();
            currentInstance.resetEtapCommandLines();
			currentInstance.replaceURLCommandType();
			currentInstance.checkForWarnings();
			currentInstance.migrateFNE();
			currentInstance.newCloudURL();
			currentInstance.moveUrlToSaas();
			currentInstance.ensureReceiverEntryID();
			currentInstance.ensureClientSecretEncrypted();
			saveWithRetry();
        }
    }

	/**
	 * Passes each receiver's decrypted secret back through encryptPasswordAndSet, so the save that
	 * follows writes the freshly encrypted form; receivers without SaaS settings are skipped.
	 */
	private void ensureClientSecretEncrypted() {
		List<Receiver> receivers = receivers();
		for (Receiver receiver : receivers) {
			SaasSettings saas = receiver.getSaas();
			if (saas != null) {
				saas.encryptPasswordAndSet(saas.getDecryptedPassword());
			}
		}
	}

	/**
	 * Sets each entry ID to what its getter returns, so an ID the getter produces on demand
	 * becomes a stored value before the save.
	 */
	private void ensureReceiverEntryID() {
    	List<Receiver> receivers = receivers();
    	for (Receiver receiver : receivers) {
			receiver.setEntryId(receiver.getEntryId());
		}
	}

	/**
	 * A fresh blank instance is installed first. If reading an existing file throws an
	 * IOException, or every parse attempt fails, the singleton is dropped again, so nothing blank
	 * is saved over the file and the next Instance call tries again.
	 */
	static void loadConfig(File file, boolean exists) {
		try {
        	logger.debug("Trying to read configuration from " + file.getAbsolutePath());
            currentInstance = new ConfigFile();
            if (currentFile == null) {
                currentFile = file;
            }
            if (exists) {
                currentInstance.readFromFile(file.getAbsolutePath());
            } else {
                currentInstance.fileName = file.getAbsolutePath();
            }
        } catch (IOException e) {
			logger.error("Failed to read from " + file.getAbsolutePath() + " " + e.getMessage(), e);
			currentInstance = null;
        }
    }

    /**
     * Errors are only logged, so loading continues from the file as it was.
     */
    static void xmlStructureUpgrade(File file) {
		try {
        	logger.debug("3.4 broker.xml upgrade");
			new UpgradeTo_3_4().upgrade(file.getAbsolutePath());
		} catch (IOException | SAXException | TransformerException | ParserConfigurationException e) {
			logger.error("3.4 broker.xml upgrade failed: " + e.getMessage(), e);
		}
	}

	private void moveUrlToSaas() {
		receivers.forEach(r -> r.getSaas());
	}

	/**
	 * Receivers whose SaaS WSDL location is unset, or contains a fixed host fragment, are pointed
	 * at the fixed cloud address; other locations are kept.
	 */
	private void newCloudURL() {
		if (receivers != null)
			receivers.stream().map(Receiver::getSaas)
					.filter(s -> s.getWsdlLocation() == null || s.getWsdlLocation().toLowerCase().contains("saas.broker-cloud.example"))
					.forEach(s->s.setWsdlLocation("https://cloud.broker-cloud.example"));
	}

	/**
	 * For ports of one fixed type, the sub_inquiry command is removed and its command line is
	 * appended to data_inquiry's after a semicolon, so "a" and "b" give "a;b". Once it is removed,
	 * later loads find no sub_inquiry and leave the port alone.
	 */
	private void migrateFNE() {
    	forEachPort(p -> {
    		if ("FlexNet Embedded JSON".equalsIgnoreCase(p.getType())) {
    			Command sub = p.getCommandByKey(COMMAND_KEY.sub_inquiry);
    			if (sub != null) {
    				p.getCommands().remove(sub);
    				Command dataInquiry = p.getCommandByKey(COMMAND_KEY.data_inquiry);
    				dataInquiry.setCommandLine(dataInquiry.getCommandLine() + ";" + sub.getCommandLine());
				}
			}
		});
	}

    /**
     * Retries only when the file changed on disk; an IOException is logged and ends the loop. The
     * post-decrement check allows the first try plus five retries, six saves in all, with no delay
     * between them.
     */
    private static void saveWithRetry() {
        boolean lockFailed;
        int attempts = 5;
        do {
            try {
                currentInstance.SaveToFile();
                lockFailed = false;
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                lockFailed = false;
            } catch (ConfigFileChangedException e) {
                logger.error(e.getMessage(), e);
                lockFailed = true;
            }
        } while (lockFailed && (attempts-- > 0));
    }

	/**
	 * On every port, commands of type URL become PERIODIC.
	 */
	private void replaceURLCommandType() {
        forEachPort(p -> {
            for (Command command : p.getCommands()) {
                if (COMMAND_EXECUTION_TYPE.URL.equals(command.getType())) {
                    command.setType(COMMAND_EXECUTION_TYPE.PERIODIC);
                }
            }
        });
	}

	/**
	 * Visits every port of every server in list order; the migrations use it.
	 */
	private void forEachPort(Consumer<Port> c) {
		for (LicenseServer server : getServers()) {
			for (Port port : server.getPorts()) {
				c.accept(port);
			}
		}
	}

    /**
     * Renames one fixed port type string to another, matching without regard to case.
     */
    private void renameAppManagerType() {
    	logger.debug("Broker 4.5.4 Applications Manager rename");
		forEachPort(p -> {
        	if (p.getType().equalsIgnoreCase("OpenLM App Manager")) {
        		p.setType("OpenLM Applications Manager");
			}
		});
    }

    private void normalizeLicensePaths() {
    	logger.debug("License path normalization");
		forEachPort(Port::normalizeLicensePaths);
    }

    private void updateCommandsFromSettings() {
    	logger.debug("Merge defaults to current settings in case of new commands");
		forEachPort(Port::mergeDefaultSettings);
    }

	/**
	 * Command lines containing "Export-Csv" are rebuilt from the port's settings for that command
	 * key; commands without settings keep their line.
	 */
	private void resetEtapCommandLines() {
		forEachPort(port -> {
			for (Command command : port.getCommands()) {
				if (isEtap(command.getCommandLine())) {
					CommandSettings settings = port.getCommandSettings(command.getKey());
					if (settings != null) {
						command.setCommandLine(port.getCommandLine(settings));
					}
				}
			}
		});
	}

	private boolean isEtap(String commandLine) {
    	return commandLine != null && commandLine.contains("Export-Csv");
	}

    /**
     * Points each port back at the server that holds it, so the links are correct after parsing.
     */
    private void validateLicenseServerPortReferences() {
    	logger.debug("Port/Server reference validation");
		for (LicenseServer licenseServer : getServers()) {
            for (Port port : licenseServer.getPorts()) {
                port.setLicenseServer(licenseServer);
            }
        }
    }

    private void convertBufferSize() {
    	logger.debug("Buffer size conversion");
        for (Receiver receiver : receivers()) {
            receiver.convertBufferSize();
        }
    }

    /**
     * Ports for which isFlexLM is true and that lack a remove_license command get one through
     * createIfMissing; other ports are untouched.
     */
    private void validate_version_2_0() {
        logger.debug("Broker 2.0 validation. Adds remove_license if missing");
		for (LicenseServer server : getServers()) {
			for (Port port : server.getPorts()) {
                if (port.isFlexLM()) {
                    createIfMissing(port, COMMAND_KEY.remove_license);
                }
            }
        }
    }

    /**
     * An existing command is never replaced; reloadCommand runs only when the key is absent.
     */
    private void createIfMissing(Port port, COMMAND_KEY commandKey) {
        Command command = port.getCommandByKey(commandKey);
        if (command == null) {
            port.reloadCommand(commandKey);
        }
    }

    /**
     * Reads through ConfigIO.readExclusive, and the parse inside replaces the singleton, so the
     * instance this is called on is discarded on success. The reader's checksum becomes crc, and
     * any carried-over warnings are cleared. Only StreamException is retried, up to five attempts
     * 100 ms apart, after which an IOException is thrown. An interrupt during the sleep becomes a
     * RuntimeException.
     */
    private void readFromFile(String srcfile) throws IOException {
		currentInstance.fileName = srcfile;
        logger.debug("readFromFile config file name : " + currentInstance.fileName);
		int attempt = 0;
        do {
            try {
				ConfigIO.readExclusive(srcfile, reader -> {
                    currentInstance = BrokerXmlParser.fromXML(reader);
                    currentInstance.fileName = srcfile;
                    currentInstance.crc = reader.getChecksum().getValue();
					if (currentInstance.configurationWarnings != null) {
						currentInstance.configurationWarnings.clear();
					}
					return currentInstance;
				});
				break;
            } catch (StreamException e) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw new RuntimeException(ie);
				}
				logger.error("Attempt " + attempt + "failed" + e.getMessage(), e);
				attempt++;
            }
        } while (attempt < 5);
        if (attempt == 5) throw new IOException("Failed to parse " + srcfile);
    }

    /**
     * Collect configuration warnings: missing receivers, duplicate ports,
     * missing debug log files and option files
     */
    public void checkForWarnings() {
    	logger.debug("Prepare to check warnings in config file");
        if (configurationWarnings == null){
            configurationWarnings = new ArrayList<>();
        }
        
        configurationWarnings.clear();
        // A configuration with no receivers gets a warning.
        if ((receivers == null) || (receivers.size() == 0)) {
            configurationWarnings.add(CONFIGURATION_WARNINGS.RECEIVER_IS_NOT_DEFINED.getWarningText());
        }
        
        for (LicenseServer server : getServers()) {
            // Duplicates are found per server only: each server starts a new list, so one port
            // number on two servers gives no warning. On one server, two active ports "27000" give
            // one warning and a third gives another. Inactive ports are skipped entirely, their
            // files included.
            LinkedList<String> portsList = new LinkedList<>(); 
            for (Port port : server.getPorts()) {
                if (!port.isIsActive()) continue;

                String portNumber = port.getPortNumber();
                if (portsList.contains(portNumber)) {
                    configurationWarnings.add(String.format(CONFIGURATION_WARNINGS.DUPLICATE_PORTS.getWarningText(), portNumber));
                } else {
                    portsList.add(portNumber);
                }

                for (LogFile log : port.getLogFiles()) {
                    // Logs of ports that need a temporary log are checked neither for existence
                    // nor for type.
                    if ((log.getIsEnabled()) && !port.requiresTemporaryLog()) {
                        logger.info("Verifying existence of debug log file: " + log.getFilePath() + " for log description: " + log.getDescription());
                        checkFile(log.getFilePath(), log.getIsFileNamePattern(), configurationWarnings, CONFIGURATION_WARNINGS.DEBUG_LOG_FILE_PROBLEM, port);
						if (!port.isLogTypeSupported(log.getType())) {
							configurationWarnings.add(String.format("Log file type [%s] is not supported by %s (Port %s)", log.getType(), port.getType(), portNumber));
						}
                    }
                }

                for (Vendor vendor : port.getVendors()) {
                    if (vendor.isOptionFileEnabled()) {
                        OptionFile optionFile = vendor.getOptionFile();
                        logger.info("Verifying existence of option file: " + optionFile.getPath() + " for vendor: " + vendor.getVendor());
                        checkFile(optionFile.getPath(), false, configurationWarnings, CONFIGURATION_WARNINGS.OPTION_FILE_PROBLEM, port);
                    }
                }
            }
        }
        logger.debug("checkForWarnings finished");
    }

    /**
     * Each problem becomes one warning formatted with the port number, the path and a reason. When
     * a missing path is a file-name pattern, the newest matching file is tried before the
     * existence test. Any exception while checking becomes a warning with its message instead of
     * propagating.
     */
    private void checkFile(String filePath, boolean isFileNamePattern, ArrayList<String> warns, CONFIGURATION_WARNINGS warningKey, Port port) {
        if (StringUtils.isBlank(filePath)) {
            logger.error("File path is blank or null");
            warns.add(String.format(warningKey.getWarningText(), port.getPortNumber(), filePath, "file path is blank or null. "));
            return;
        }

        try {
            File file = new File(filePath);
            if (file.isDirectory()) {
                logger.error("check file: " + filePath + " is a directory. ");
                warns.add(String.format(warningKey.getWarningText(), port.getPortNumber(), filePath, "file is a directory."));
            } else if (!file.exists()) {
                if (isFileNamePattern) {
                    file = LogFile.findTheNewestFileMatchingPattern(file);
                }
                
                if (!file.exists()) {
                    warns.add(String.format(warningKey.getWarningText(), port.getPortNumber(), filePath, "file does not exist."));
                    logger.error("check file: " + filePath + " does not exist.");
                }
            }
        } catch (Exception e) {
        	logger.error("error check file "+filePath, e);
            warns.add(String.format(warningKey.getWarningText(), port.getPortNumber(), filePath, e.getMessage()));
        }
    }

    /**
     * Add LicenseServer to the current configuration
     * 
     * @param server
     *            Server to be added to the current configuration
     */
    public void addLicenseServer(LicenseServer server) {
    	ArrayList<LicenseServer> servers = getServers();
        servers.add(server);
    }

	/**
	 * Replaces a null list with one holding a default Receiver, so a configuration without
	 * receivers still has one.
	 */
	private List<Receiver> receivers() {
    	if (receivers == null) {
    		receivers = new ArrayList<>();
    		receivers.add(new Receiver());
		}
		return receivers;
	}

    /**
     * Get list of receivers
     * 
     * @return Unmodifiable list of receivers
     */
    public List<Receiver> getReceivers() {
    	return Collections.unmodifiableList(receivers());
    }

    /**
     * Get number of receivers
     * 
     * @return Number of receivers
     */
    public int getReceiverCount() {
        return receivers().size();
    }

	/**
	 * Records the receiver in newReceivers as well as adding it to the main list; isNew and notNew
	 * consult that record.
	 */
	public boolean add(Receiver r) {
		if (newReceivers == null) {
			newReceivers = new ArrayList<>();
		}
		newReceivers.add(r);
		return receivers().add(r);
	}

	public boolean isNew(Receiver r) {
		return newReceivers != null && newReceivers.contains(r);
	}

	/**
	 * Removes the receiver from the record of new receivers and reports whether it was there;
	 * returns false when nothing was ever added.
	 */
	public boolean notNew(Receiver r) {
		return newReceivers != null && newReceivers.remove(r);
	}

	/**
	 * Only the main list changes; newReceivers keeps the receiver.
	 */
	public void remove(Receiver r) {
		 receivers().remove(r);
	}

    /**
     * Get license servers list
     * 
     * @return Array List of license servers
     */
    public ArrayList<LicenseServer> getServers() {
        // Double-checked creation, locked on this, for an instance whose list was left null.
        if (servers == null) {
            synchronized (this) {
                if (servers == null) {
                    servers = new ArrayList<>();
                }
            }
        }
        return servers;
    }

    /**
     * The host is compared without regard to case and the port as a number. The break leaves only
     * the inner loop, so when several servers share the host, a match on a later server replaces
     * an earlier one. Returns null when nothing matches.
     */
    public Port getPort(String serverHost, int port) {
        Port result = null;
		for (LicenseServer server : getServers()) {
            if (server.getHost().toLowerCase().equals(serverHost.toLowerCase())) {
                for (Port prt : server.getPorts()) {
                    if (prt.getPortAsNumber() == port) {
                        result = prt;
                        break;
                    }
                }
            }
        }

        return result;
    }
    
    /**
     * Unlike getPort, the host comparison is case-sensitive and each port number is parsed with
     * Integer.parseInt. Returns null when nothing matches.
     */
    public ArrayList<Command> getCommands(String serverHost, int port) {
        ArrayList<Command> result = null;

		for (LicenseServer server : getServers()) {
            if (server.getHost().equals(serverHost)) {
                for (Port prt : server.getPorts()) {
                    if (Integer.parseInt(prt.getPortNumber()) == port) {
                        result = prt.getCommands();
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Set configuration file
     * 
     * @param xmlConfigFilePath
     *            New configuration file
     */
    public void setFileName(String xmlConfigFilePath) {
        fileName = xmlConfigFilePath;
    }

    /**
     * Add new warning message
     * 
     * @param warning
     *            Warning message
     */
    private void addWarning(String warning) {
        // Exact duplicates are skipped.
        if (!configurationWarnings.contains(warning)) {
            configurationWarnings.add(warning);
        }
    }

    /**
     * Get all configuration warnings messages
     * 
     * @return List of configuration warnings messages
     */
    public StringBuilder getWarnings() {
        // Returns null rather than an empty builder when there are no warnings; otherwise one line
        // per warning, prefixed with "- " and ended with the platform line separator.
        StringBuilder warns = null;
        if (configurationWarnings.size() > 0) {
            warns = new StringBuilder();
            String newLine = System.getProperty("line.separator");
            for (String warn : configurationWarnings) {
                warns.append("- ");
                warns.append(warn);
                warns.append(newLine);
            }
        }
        return warns;
    }

    /**
     * Get advance setting
     * 
     * @return Advance settings
     */
    public AdvanceSettings getAdvanceSetting() {
        return advanceSetting;
    }
    
    public boolean getTCPMonitoringEnabled() {
        return advanceSetting.tcpMonitoringEnabled;
    }
    
    public void setTCPMonitoringEnabled(boolean tcpMonitoringEnabled) {
        advanceSetting.tcpMonitoringEnabled = tcpMonitoringEnabled;
    }

    @Override
    public String toString() {
        // Serializes the whole configuration to XML text.
        StringWriter writer = new StringWriter();
        BrokerXmlParser.toXML(this, writer);
        return writer.getBuffer().toString();
    }

    public File getFile() {
        // A new File is built from fileName on each call.
        return new File(this.fileName);
    }

    public static File getTools(){
        // The folder name follows the JVM's data model property, for example "tools64" when it
        // reports 64; the path is relative to the working directory.
        String tools = "tools" + System.getProperty("sun.arch.data.model");
        return new File(tools);
    }

    /**
     * The ConfigFile returned is what gets written, whether it is the argument or another
     * instance.
     */
    public interface Updater {
        ConfigFile update(ConfigFile configFile);
    }

    /**
     * Atomically updates configuration file
     *
     * Won't change current instance
     * Won't save file if it changed
     * Won't alter singleton
     *
     * @return true if successful, false if an I/O error occurred or the file was changed externally
     */
    public synchronized boolean updateInFile(Updater updater) {
        // Logs the failure and reports it as false; other runtime exceptions still propagate.
        try {
            updateInFileOrThrow(updater);
        } catch (IOException | ConfigFileChangedException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Atomically updates configuration file
     *
     * Won't change current instance
     * Won't save file if it changed
     * Won't alter singleton
     */
    public synchronized void updateInFileOrThrow(final Updater updater) throws IOException, ConfigFileChangedException {
        // The file must exist, and a backup is taken before the locked read-modify-write.
        final File file = getFile();
        if (!file.exists()) {
            throw new FileNotFoundException("Broker configuration file not found: " + file.getAbsolutePath());
        }
		FilesManagement.backupFile(fileName, BROKER_XML_BACKUP);
		// readWriteExclusive receives validateCRC as its check, a reader step that parses a fresh
		// ConfigFile from disk and hands it to the updater, and a writer step that serializes the
		// updater's result. This instance's baseline stays that of the file it last read or wrote,
		// as its servers and receivers do, so a later save of it is refused rather than undoing
		// the update; only a file still holding this instance's last update skips validateCRC.
		updatedCrc = ConfigIO.readWriteExclusive(file, (fileCRC, xml, f) -> {
					if (!Long.valueOf(fileCRC).equals(updatedCrc)) {
						validateCRC(fileCRC, xml, f);
					}
				},
				reader -> updater.update(BrokerXmlParser.fromXML(reader)),
				(writer, configFile) -> BrokerXmlParser.toXML(configFile, writer));
	}

    /**
     * Counts every port on every server, active or not.
     */
    public int getPortsTotal() {
        int total = 0;
        for (LicenseServer server : getServers()) {
            total += server.getPorts().size();
        }
        return total;
    }

    /**
     * Retrieves or generates the unique identity for the Broker.
     * Standard Mode: broker.id
     * Recovery Mode: persisted brokerId attribute in broker.xml
     */
    public String getBrokerId() {
        // Double-checked under BROKER_ID_LOCK. The id file sits beside the config file, so
        // conf/broker.xml gives conf/broker.id; a path with no parent gives broker.id in the
        // working directory. Sources are tried in order: the id file, then a brokerId attribute in
        // the raw XML, then a new random UUID. The result is always written back to the id file,
        // even when it came from there, and read or write failures surface as RuntimeException.
        if (brokerId == null) {
            synchronized (BROKER_ID_LOCK) {
                if (brokerId == null) {
                    Path configPath = Paths.get(fileName);
                    Path parentDir = configPath.getParent();

                    File idFile = (parentDir != null) ? parentDir.resolve(BROKER_ID_FILENAME).toFile() : new File(BROKER_ID_FILENAME);

                    File xmlFile = configPath.toFile();

                    String loadedId = readIdFromFile(idFile);
					if (StringUtils.isBlank(loadedId)) {
						loadedId = readIdFromRawXml(xmlFile);
					}
					if (StringUtils.isBlank(loadedId)) {
						loadedId = UUID.randomUUID().toString();
					}
					saveIdToFile(idFile, loadedId);

                    brokerId = loadedId;
                }
            }
        }
        return brokerId;
    }

    public String readIdFromFile(File file) {
        // Whitespace is trimmed; a missing or blank file yields null so the caller falls through
        // to the next source.
        if (file != null && file.exists()) {
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
				String content = new String(bytes, StandardCharsets.UTF_8);
				return content.trim().isEmpty() ? null : content.trim();
            } catch (IOException e) {
                throw new RuntimeException("Failed to read 'broker.id' ", e);
            }
        }
        return null;
    }

    public void saveIdToFile(File file, String id) {
        try {
            // Overwrites any existing content.
            Files.write(file.toPath(), id.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("Failed to save Broker ID to " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Raw StAX parser. Returns the first non-blank 'brokerId' attribute found on any element
     */
    public String readIdFromRawXml(File xmlFile) {
        // A missing or empty file yields null without parsing. Attributes are looked up without a
        // namespace, and the scan stops at the first element whose value is not blank, returning
        // it trimmed. Read and parse errors become RuntimeException.
        if (xmlFile == null || !xmlFile.exists() || xmlFile.length() == 0) return null;

        final XMLInputFactory factory = XMLAPIFactory.newXMLInputFactory();

        try (BufferedReader bufferedReader = Files.newBufferedReader(xmlFile.toPath(), StandardCharsets.UTF_8)) {

            XMLStreamReader reader = factory.createXMLStreamReader(bufferedReader);

            while (reader.hasNext()) {
                int event = reader.next();

                if (event == XMLStreamConstants.START_ELEMENT ) {
                    String val = reader.getAttributeValue(null, "brokerId");
                    if (val != null && !val.trim().isEmpty()) {
                        return val.trim();
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Error reading 'broker.xml'.", e);
        } catch (XMLStreamException e) {
            throw new RuntimeException("Malformed XML in 'broker.xml'. Cannot recover identity.", e);
        }
        return null;
    }

	public void setUIPort(int uiPort) {
    	webUIPort = String.valueOf(uiPort);
	}

    public int getUIPort() {
    	// A null value, or a non-numeric one such as "off", falls back to 5090; any number is
    	// returned even if it lies outside the TCP range.
    	if (webUIPort == null) {
    		return DEFAULT_WEB_UI_PORT;
		}
    	try {
			return Integer.parseInt(webUIPort.trim());
		} catch (NumberFormatException e) {
    		return DEFAULT_WEB_UI_PORT;
		}
	}

	public boolean isWebUIAllowed() {
    	// A null value, meaning never set, allows the UI. "off" or any other non-number forbids
    	// it, and a number must lie from 0 to 65535, so "70000" is refused.
    	if (webUIPort == null) {
    		return true;
		}
		try {
			int tcpPort = Integer.parseInt(webUIPort.trim());
			return tcpPort >= 0 && tcpPort < 65536;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Afterwards getUIPort still returns the default, while isWebUIAllowed returns false.
	 */
	public void setUIOff() {
    	webUIPort = "off";
	}
}
