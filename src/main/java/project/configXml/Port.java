/*
 * Models one license-manager port on a license server and builds the external commands used to
 * control and query it. Construction loads the LicenseManagerSettings for the port's type from
 * Registry, and reloadAllCommands turns the settings' command definitions into Command objects,
 * adding NET START and NET STOP commands when the use_service condition holds. getCommandLine
 * fills a template's {$key} placeholders from getCommandParameterMap, while splitLicensePath and
 * getLicenseFiles turn a separator-joined license path into concrete files and keep Windows drive
 * letters intact. Parsers, log readers, transformers and date lookups are created by class name
 * through ReflectionFactory, mostly named by the settings. setType only swaps the cached settings;
 * the command list is rebuilt separately through reloadAllCommands, reloadNewCommands or
 * reloadCommand.
 */
package project.configXml;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import project.IDefaultLogFactory;
import project.lmsettings.CommandSettings;
import project.lmsettings.Conditions;
import project.lmsettings.IConfigurableDateLookup;
import project.lmsettings.LicenseManagerSettings;
import project.lmsettings.LogSettings;
import project.lmsettings.ReflectionFactory;
import project.lmsettings.Registry;
import project.transport.ServerResponseMessage;

import tools.SystemTools;

/**
 * Port represents a FlexLM or similar application port
 */
public class Port {

    public static final String LMUTIL_OUTPUT_PORTS_SEPERATOR = "----------------------------------------------------------------------------";
    public static final int DefaultPortStatusInterval = 30;
    private static final Logger logger = LoggerFactory.getLogger(Port.class);
    /**
     * Jackson leaves this out of JSON output; getServerName, getId, toString and the parameter map
     * read the host through it.
     */
    @JsonIgnore
    private LicenseServer licenseServer; //back reference to licence server
    /**
     * Key passed to Registry to load settings and to answer isFlexLM, isGeneric, isLUM and
     * isConfigurable.
     */
    private String lmType; // LM_TYPE license manager type
    private String name = null;
    /**
     * Kept as a string; getPortAsNumber parses it on each call, so a non-numeric value only fails
     * there.
     */
    private String portNumber = "27000";
    /**
     * Stored as a charset name and resolved by getCharset on every call; it starts as the platform
     * default charset.
     */
    private String charset = Charset.defaultCharset().name();
    /**
     * Two license paths are kept side by side; isLicensePathManuallyConfigured decides which one
     * getLicenseFilePath returns and which one setLicenseFilePath writes.
     */
    private String licenseFilePath = "";
    private String manualLicenseFilePath = "";
    private boolean isLicensePathManuallyConfigured = false;
    private boolean isWatchLicenseFile;
    private int intervalWatchLicenseFile = 300;
    private boolean isActive = true;
    private boolean sortingAllowed = false;
    private ArrayList<Command> commands = new ArrayList<>();
    private ArrayList<LogFile> logFiles = new ArrayList<>();
    private ArrayList<Vendor> vendors = new ArrayList<>();
    private ArrayList<String> assetOrder = new ArrayList<>();
    /**
     * Excluded from both XStream and JSON, so after deserialization it is null and
     * getLicenseManagerSettings reloads it from lmType on first use.
     */
    @XStreamOmitField
    @JsonIgnore
    private LicenseManagerSettings licenseManagerSettings;
    public boolean isDemo = false;
    /**
     * Set to the moment this object is created.
     */
    public Date demoExecutionTime = Calendar.getInstance().getTime();
    private String commandPath;
    private boolean useService;
    private boolean cluster = false;
    private String clusterName;
    private boolean failoverInstance;
    private Map<String, Integer> sehUtnLayout;
    private Locale locale;
    private String datetimeFormat;
    private boolean monitorIP;
    private boolean filterFlexLMReservations;

    /**
     * Leaves every field at its declared default and loads neither settings nor commands; the
     * settings are fetched lazily later.
     */
    private Port() {
    }

    /**
     * The settings are loaded before reloadAllCommands runs, because that call builds the command
     * list from them and from the fields assigned above, including useService and name.
     */
    public Port(LicenseServer lm, String type, String licenseFile, String serviceName, String debugLogPath, String portNumber) {
        licenseServer = lm;
        this.lmType = type;
        this.licenseManagerSettings = Registry.loadSettings(this.lmType);
        licenseFilePath = licenseFile;
        this.name = serviceName;
        if (!StringUtils.isBlank(serviceName) && SystemTools.isWindows()) {
            this.useService = true;  //a service name on Windows means the port runs as a Windows service
        }
        this.portNumber = portNumber;

        // A null port number becomes "0", so getPortAsNumber, getId and isSamePortNumber always
        // have a parseable value after construction.
        if (this.portNumber == null) {
            this.portNumber = "0";
        }

        // a debug log file passed in is registered as the port's log file
        if (StringUtils.isNotBlank(debugLogPath)) {
            logFiles.add(new LogFile(debugLogPath, this));
        }

        reloadAllCommands();
    }

    /**
     * True when any entry of the split path names a location that does not exist; entries that
     * cannot become a Path are skipped, while an error during the existence check counts as
     * unknown. An empty string splits to no entries and yields false.
     */
    public static boolean hasUnknownPath(final String licPath) {
        return splitLicensePath(licPath).stream()
                .map(Port::safeToPath)
                .filter(Objects::nonNull)
                .anyMatch(Port::safeNotExists);
    }

    /**
     * Files.notExists answers false when existence cannot be determined; an exception thrown
     * during the check is logged and treated as missing.
     */
    private static boolean safeNotExists(final Path path) {
        try {
            return Files.notExists(path);
        } catch (final Exception e) {
            logger.warn(e.getMessage(), e);
            return true;
        }
    }

    /**
     * A string that cannot be turned into a Path is logged and mapped to null, which
     * hasUnknownPath then filters out.
     */
    private static Path safeToPath(final String s) {
        try {
            return Paths.get(s);
        } catch (final Exception e) {
            logger.warn(e.getMessage(), e);
            return null;
        }
    }

    public void addCommand(Command cmd) {
        getCommands().add(cmd);
    }

    public void addLogFile(LogFile log) {
        getLogFiles().add(log);
    }

    public void addVendor(Vendor vendor) {
        getVendors().add(vendor);
    }

    public ArrayList<LogFile> getLogFiles() {
        return logFiles;
    }

    public ArrayList<Command> getCommands() {
        return commands;
    }

    public ArrayList<Vendor> getVendors() {
        return vendors;
    }

    /**
     * Throws NumberFormatException when portNumber is not numeric; getId, createLogReader and
     * mergeDefaultSettings all go through this.
     */
    public int getPortAsNumber() {
        return Integer.parseInt(portNumber);
    }

    @Deprecated
    public String getPortNumber() {
        return portNumber;
    }

    /**
     * Charset.forName throws for an unknown or malformed name stored through setCharset.
     */
    public Charset getCharset() {
        return Charset.forName(charset);
    }

    //gets the charset from LM settings
    public Charset getCommandCharset() {
        // Uses the charset declared in the license manager settings, not the port's own charset
        // field; a blank declaration falls back to the platform default.
        String declared = getLicenseManagerSettings().getCharset();
        return StringUtils.isNotBlank(declared) ? Charset.forName(declared) : Charset.defaultCharset();
    }

    public boolean isMonitorIP() {
        return monitorIP;
    }

    public void setMonitorIP(boolean monitorIP) {
        this.monitorIP = monitorIP;
    }

    public boolean isFilterFlexLMReservations() {
        return filterFlexLMReservations;
    }

    public void setFilterFlexLMReservations(boolean filterFlexLMReservations) {
        this.filterFlexLMReservations = filterFlexLMReservations;
    }

    /**
     * Loads once and caches; when Registry has no settings for lmType it throws
     * IllegalStateException, so every method below that delegates to the settings throws in that
     * case too.
     */
    public LicenseManagerSettings getLicenseManagerSettings() {
        if (licenseManagerSettings == null) {
            licenseManagerSettings = Registry.loadSettings(lmType);
            if (licenseManagerSettings == null) {
                throw new IllegalStateException("No License Manager configuration found for " + lmType + " of broker.xml");
            }
        }
        return licenseManagerSettings;
    }

    public boolean isRereadWithRestart() {
        return getLicenseManagerSettings().isRereadWithRestart();
    }

    public boolean isCommandConfigured(COMMAND_KEY key) {
        return getCommandByKey(key) != null;
    }

    /**
     * Scans the whole list without stopping, so if two commands share a key the later one is
     * returned; null when none matches.
     */
    public Command getCommandByKey(COMMAND_KEY requestKey) {
        Command command = null;
        for (Command c : commands) {
            if (c.getKey() == requestKey) {
                command = c;
            }
        }
        return command;
    }

    public boolean hasCommand(COMMAND_KEY requestKey) {
        return getCommandByKey(requestKey) != null;
    }

    /**
     * Exact, case-sensitive match on the vendor name returning the first hit, whereas
     * addVendorIfNotExist compares ignoring case.
     */
    public Vendor getVendorByName(String vendortoFind) {
        Vendor returnVendor = null;
        for (Vendor vendor : vendors) {
            if (vendor.getVendor().equals(vendortoFind)) {
                returnVendor = vendor;
                break;
            }
        }
        return returnVendor;
    }

    //returns the first Vendor, throws if none is configured
    public Vendor getDefaultVendor() {
        // The first vendor in insertion order counts as the default.
        if (vendors != null && !vendors.isEmpty()) {
            return vendors.get(0);
        }
        throw new IllegalStateException("No Vendors configured");
    }

    public String getType() {
        return lmType;
    }

    /**
     * Settings are reloaded only when the type actually changes; commands are left as they are, so
     * reloadNewCommands(oldType) is the follow-up that adds commands the new type supports.
     */
    public void setType(String lm) {
        if (!lm.equals(lmType)) {
            lmType = lm;
            this.licenseManagerSettings = Registry.loadSettings(lm);
        }
    }

    public boolean isFlexLM() {
        return Registry.isFlexLM(lmType);
    }

    public boolean isGeneric() {
        return Registry.isGeneric(lmType);
    }

    public String getDescription() {
        return name;
    }

    public void setDescription(String name) {
        this.name = name;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    public String getLicenseFilePath() {
        return isLicensePathManuallyConfigured ?
                manualLicenseFilePath : licenseFilePath;
    }

    /**
     * The value is split and rejoined by normalizePaths before storing; on Windows "C:\a.lic;
     * D:\b" is stored as "C:\a.lic;D:\b".
     */
    public void setLicenseFilePath(String commonLicenseFolder) {
        commonLicenseFolder = normalizePaths(commonLicenseFolder);
        if (isLicensePathManuallyConfigured) {
            manualLicenseFilePath = commonLicenseFolder;
        } else {
            licenseFilePath = commonLicenseFolder;
        }
    }

    //returns the license path that is not manually configured
    public String getDefaultLicenseFilePath() {
        return licenseFilePath;
    }

    /**
     * Clearing first means any edits made to the current Command objects are discarded and the
     * list is rebuilt purely from the settings.
     */
    public void reloadAllCommands() {
        commands.clear();
        List<CommandSettings> commandsConfiguration = getLicenseManagerSettings().getCommands();
        loadCommandConfiguration(commandsConfiguration);
    }

    /**
     * Commands from the settings come first and the service commands are appended after them, so
     * where both define start or stop, getCommandByKey returns the appended service command.
     */
    protected void loadCommandConfiguration(List<CommandSettings> commandsConfiguration) {
        for (CommandSettings commandSettings : commandsConfiguration) {
            addNewCommandIfSupported(commandSettings);
        }

        if (Conditions.use_service.isMet(this)) {
            // The port's own name wins; the settings' default service name is used only when the
            // name is blank.
            String serviceName = StringUtils.isNotBlank(name) ? name : getLicenseManagerSettings().getServiceName();
            final Map<COMMAND_KEY, Command> windowsServiceCommands = createWindowsServiceCommands(serviceName);
            commands.addAll(windowsServiceCommands.values());
        }

    }

    /**
     * Commands whose conditions are not met for this port are skipped silently.
     */
    private void addNewCommandIfSupported(CommandSettings commandSettings) {
        if (commandSettings.conditionsMet(this)) {
            Command command = createCommand(commandSettings);
            commands.add(command);
        }
    }

    private Command createCommand(CommandSettings commandSettings) {
        return new Command(commandSettings, this);
    }

    /**
     * Quoting keeps a service name with spaces as one argument, e.g. service "lm svc" gives NET
     * START "lm svc". A reread command is added only when the settings say a reread needs a
     * restart; it joins stop and start with ";" and is marked sequential.
     */
    private Map<COMMAND_KEY, Command> createWindowsServiceCommands(String serviceName) {
        HashMap<COMMAND_KEY, Command> map = new HashMap<>();
        String quotedService = "\"" + serviceName + "\"";

        String startCommand = "NET START " + quotedService;
        map.put(COMMAND_KEY.start, new Command(COMMAND_KEY.start, COMMAND_EXECUTION_TYPE.ON_DEMAND, startCommand));

        String stopCommand = "NET STOP " + quotedService;
        map.put(COMMAND_KEY.stop, new Command(COMMAND_KEY.stop, COMMAND_EXECUTION_TYPE.ON_DEMAND, stopCommand));

        if (getLicenseManagerSettings().isRereadWithRestart()) {
            //Stop and START Port

            Command reread = new Command(COMMAND_KEY.reread, COMMAND_EXECUTION_TYPE.ON_DEMAND, stopCommand + ";" + startCommand);
            reread.setSequential(true); //execute the commands one after another
            map.put(COMMAND_KEY.reread, reread);
        }
        return map;
    }

    /**
     * Precedence: settings for the key first; otherwise the service commands, whose map only has
     * start, stop and possibly reread, so any other key yields null; otherwise, for start only,
     * the existing start command's line is rewrapped for Windows or Linux. A null result removes
     * the command, anything else replaces it in place or is appended.
     */
    public void reloadCommand(final COMMAND_KEY cmdKey) {
        CommandSettings settings = getCommandSettings(cmdKey);
        Command newCommand = null;
        if (settings != null) {
            newCommand = createCommand(settings);
        } else if (Conditions.use_service.isMet(this)) {
            final Map<COMMAND_KEY, Command> windowsServiceCommands = createWindowsServiceCommands(StringUtils.isBlank(name) ? getLicenseManagerSettings().getServiceName() : name);
            newCommand = windowsServiceCommands.get(cmdKey);
        } else if (Conditions.windows.isMet(this) && COMMAND_KEY.start.equals(cmdKey)) {
            newCommand = new Command(COMMAND_KEY.start, COMMAND_EXECUTION_TYPE.ON_DEMAND,
                    createWindowsCommandLine(getCommandByKey(COMMAND_KEY.start).getCommandLine()));
        } else if (Conditions.linux.isMet(this) && COMMAND_KEY.start.equals(cmdKey)) {
            newCommand = new Command(COMMAND_KEY.start, COMMAND_EXECUTION_TYPE.ON_DEMAND,
                    createLinuxCommandLine(getCommandByKey(COMMAND_KEY.start).getCommandLine()));
        }
        if (newCommand == null) {
            remove(cmdKey);
        } else if (!update(cmdKey, newCommand)) {
            commands.add(newCommand);
        }
    }

    /**
     * Windows splits on ";" and Linux on ":", wrapping each part separately; on Linux
     * "/opt/a:/opt/b" becomes two nohup invocations joined by ":". When neither condition holds
     * the input is returned unchanged.
     */
    public String processNotServiceCommands(String commandsLine) {
        String formatedCommandsLine = commandsLine;
        if (Conditions.windows.isMet(this)) {
            formatedCommandsLine = formatNotServiceCommands(commandsLine, ";", this::createWindowsCommandLine);
        } else if (Conditions.linux.isMet(this)) {
            formatedCommandsLine = formatNotServiceCommands(commandsLine, ":", this::createLinuxCommandLine);
        }
        return formatedCommandsLine;
    }

    //process a list of command in commandlines with splitter chracters and process the command
    public String formatNotServiceCommands(String commandsLine, String splitterEx, Function<? super String, ? extends String> mapper) {
        String formatedCommandsLine = commandsLine;
        // String.split takes a regex (";" and ":" are literal here) and drops trailing empty
        // parts, so "a;" rejoins as just the wrapped "a", and an input made only of separators
        // splits to an empty list and is returned as given.
        List<String> commandsList = Arrays.asList(commandsLine.split(splitterEx));
        if (!commandsList.isEmpty()) {
            formatedCommandsLine = commandsList.stream()
                    .map(mapper)
                    .collect(Collectors.joining(splitterEx));
        }
        return formatedCommandsLine;
    }

    /**
     * After quotes are stripped, a line that does not already begin with "cmd /C start " is split
     * into parent folder and file name; "C:\flex\lmgrd.exe" becomes cmd /C start "" /D "C:\flex"
     * lmgrd.exe, and a bare name uses /b instead. A blank name leaves the line unchanged.
     */
    public String createWindowsCommandLine(String commandLine) {
        String formattedCommand = normalizedCommandLine(commandLine);
        if (!validWindowsCommandLine(formattedCommand)) {
            try {
                File comandLineFile = new File(formattedCommand);
                if (StringUtils.isNotBlank(comandLineFile.getParent()) && StringUtils.isNotBlank(comandLineFile.getName())) {
                    formattedCommand = "cmd /C start \"\" /D " + "\"" + comandLineFile.getParent() + "\" " + comandLineFile.getName();
                } else if (StringUtils.isNotBlank(comandLineFile.getName())) {
                    formattedCommand = "cmd /C start \"\" /b " + comandLineFile.getName();
                }
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }

        }
        return formattedCommand;
    }

    //whether the command line is already wrapped in a windows start command
    public boolean validWindowsCommandLine(String commandLine) {
        return commandLine.startsWith("cmd /C start ");
    }

    /**
     * A non-blank file name is wrapped: the path is made absolute against the JVM working
     * directory, quoted, and its output discarded, so "bin/lmgrd" run from /opt becomes
     * nohup "/opt/bin/lmgrd" >> /dev/null 2>&1.
     */
    public String createLinuxCommandLine(String commandLine) {
        String formattedCommand = normalizedCommandLine(commandLine);
        if (!validLinuxCommandLine(formattedCommand)) {
            try {
                File comandLineFile = new File(formattedCommand);
                if (StringUtils.isNotBlank(comandLineFile.getName())) {
                    formattedCommand = "nohup" + " " + "\"" + comandLineFile.getAbsolutePath() + "\"" + " >> /dev/null 2>&1";
                }
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }

        }
        return formattedCommand;
    }

    //whether the command line is already wrapped in nohup
    public boolean validLinuxCommandLine(String commandLine) {
        return commandLine.startsWith("nohup ");
    }

    // remove start\end ""
    public String normalizedCommandLine(String commandLine) {
        // Only one quote is removed from each end, and only when both ends are quoted; '  "C:\x
        // y\a.exe"  ' becomes C:\x y\a.exe, while a line quoted at one end only keeps its quote.
        commandLine = commandLine.trim();
        if (commandLine.startsWith("\"") && commandLine.endsWith("\"")) {
            commandLine = StringUtils.removeStart(commandLine, "\"");
            commandLine = StringUtils.removeEnd(commandLine, "\"");
        }
        return commandLine.trim();
    }

    /**
     * Replaces the first command with the key at its current index so list order is kept; set does
     * not change the list's structure, so the loop can continue safely. False tells reloadCommand
     * to append instead.
     */
    private boolean update(final COMMAND_KEY cmdKey, final Command newCommand) {
        int i = 0;
        for (Command command : commands) {
            if (command.getKey() == cmdKey) {
                commands.set(i, newCommand);
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Returns right after removing so the for-each iterator is never advanced past a structural
     * change, which would throw ConcurrentModificationException.
     */
    private boolean remove(final COMMAND_KEY cmdKey) {
        int i = 0;
        for (Command command : commands) {
            if (command.getKey() == cmdKey) {
                commands.remove(i);
                return true;
            }
            i++;
        }
        return false;

    }

    /**
     * Expects lmType to already hold the new type; only keys configurable now but not under
     * oldType are reloaded, and commands the new type no longer supports are left in place.
     */
    public void reloadNewCommands(String oldType) {
        for (COMMAND_KEY key : COMMAND_KEY.values()) {
            boolean supportedByOldType = Registry.isConfigurable(oldType, key);
            boolean supportedByNewType = Registry.isConfigurable(lmType, key);

            //supported now, but not before
            if (!supportedByOldType && supportedByNewType) {
                reloadCommand(key);
            }
        }
    }

    /**
     * Each key matches a {$key} placeholder in command templates; null values such as a missing
     * cluster name are replaced by empty strings in applyValueToCommandTemplate.
     */
    public Map<String, String> getCommandParameterMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("path", getCommandPath());
        map.put("host", licenseServer.getHost());
        map.put("port", portNumber);
        map.put("service", getLicenseManagerSettings().getServiceName());
        map.put("license_path", getLicenseFilePath());
        map.put("log_path", getDebugLogPath());
        map.put("cluster", getClusterName());
        // Uses the JVM default locale, not the port's locale field; an English-US JVM yields
        // "en_US".
        final Locale locale = Locale.getDefault();
        map.put("locale",
                locale.getLanguage()
                        + "_"
                        + locale.getCountry());
        return map;
    }

    /**
     * Every occurrence of each placeholder is replaced; with path "/opt/flex/", port "27000" and
     * host "srv", "{$path}lmutil lmstat -c {$port}@{$host}" becomes "/opt/flex/lmutil lmstat -c
     * 27000@srv". Placeholders with no map entry stay in the text literally.
     */
    public String getCommandLine(CommandSettings commandSettings) {
        String commandLine = commandSettings.getCommandTemplate();

        // LUM supplies its own parameters for denial and data inquiry commands
        Map<String, String> paramMap;
        // For LUM denial and data_inquiry commands the parameter values come from a transformer
        // created by class name instead of the standard map.
        if (Registry.isLUM(lmType) && commandSettings.anyOf(COMMAND_KEY.denial, COMMAND_KEY.data_inquiry)) {
            final CommandParamTransformer paramTransformer = ReflectionFactory.newInstance("project.configXml.detectSettings.Lum.LumSetting");
            paramMap = paramTransformer.transform(this);
        } else {
            paramMap = getCommandParameterMap();
        }
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            String value = entry.getValue();
            String key = entry.getKey();
            commandLine = applyValueToCommandTemplate(commandLine, value, key);
        }

        return commandLine;
    }

    public static String applyValueToCommandTemplate(String commandLine, String value, String key) {
        if (value == null) {
            value = "";
        }
        commandLine = commandLine.replace("{$" + key + "}", value);
        return commandLine;
    }

    String getDebugLogPath() {
        return getDebugLogPath(logFiles);
    }

    /**
     * Prefers the first log file flagged as debug, then the first log file of any kind, and
     * returns "" when the collection is empty.
     */
    public static String getDebugLogPath(final Collection<LogFile> logFiles) {
        Optional<LogFile> debug = logFiles.stream().filter(LogFile::isDebug).findFirst();
        if (debug.isPresent()) {
            return debug.get().getFilePath();
        }
        Optional<LogFile> other = logFiles.stream().findFirst();
        if (other.isPresent()) {
            return other.get().getFilePath();
        }
        return "";
    }

    public boolean isIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public String getServerName() {
        // Placeholder shown when the back reference to the server has not been set.
        String server = "[Unknown Server]";
        if (licenseServer != null) {
            server = licenseServer.getHost();
        }
        return server;
    }

    void setLicenseServer(LicenseServer licenseServer) {
        this.licenseServer = licenseServer;
    }

    public void setUseService(boolean useService) {
        this.useService = useService;
    }

    public boolean getUseService() {
        return useService;
    }

    void removeLogFiles() {
        logFiles.clear();
    }

    /**
     * A null path is ignored; otherwise the raw value is stored and all commands are rebuilt so
     * templates pick up the new {$path}.
     */
    public void updateCommandPath(String newPath) {
        if (newPath != null) {
            commandPath = newPath;
            reloadAllCommands();
        }
    }

    public String getCommandPath() {
        return normalizeCommandPath(commandPath);
    }

    /**
     * A null path falls back to the tools folder only when the settings use the broker tools; a
     * non-blank result always gets a trailing separator, so "/opt/flex" becomes "/opt/flex/", and
     * null becomes "".
     */
    private String normalizeCommandPath(String commandPath) {
        String path = (commandPath == null && getLicenseManagerSettings().isUseBrokerTools()) ?
                ConfigFile.getTools().getAbsolutePath() : commandPath;
        if (!StringUtils.isBlank(path) && !path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        return path == null ? "" : path;
    }

    /**
     * Watching is reported only when it is switched on and the settings support license files at
     * all.
     */
    public boolean getIsWatchLicense() {
        return isWatchLicenseFile && isLicenseFileSupported();
    }

    public int getWatchLicInterval() {
        return intervalWatchLicenseFile;
    }

    public void setIsWatchLicense(boolean selected) {
        this.isWatchLicenseFile = selected;
    }

    public void setWatchLicenseInterval(Integer value) {
        this.intervalWatchLicenseFile = value;
    }

    /**
     * An empty path gives an empty list, logging an error only when the type supports license
     * files and is not generic. Directories contribute their direct entries accepted by
     * LicenseFileFilter, listFiles returning null on an I/O error adds nothing, and missing
     * entries are logged and skipped.
     */
    public List<File> getLicenseFiles() {
        List<File> fileList = new ArrayList<>();
        String licenseFile = getLicenseFilePath();
        if (StringUtils.isEmpty(licenseFile)) {
            if (getLicenseManagerSettings().isLicenseFileSupported() && !isGeneric()) {
                logger.error(String.format("license file is empty for server:%s port:%s. please configure.",
                        this.licenseServer.getHost(), this.portNumber));
            }
            return fileList;
        }

        List<String> tmplicFileList = splitLicensePath(licenseFile);

        //directories contribute all files matching the license file filter
        for (String file : tmplicFileList) {

            File licFileFolder = new File(file);
            if (licFileFolder.isDirectory()) {

                logger.debug("file [" + file + "] is a directory, try to add all files that match the folowing filter:");
                LicenseFileFilter filter = new LicenseFileFilter();
                logger.debug("LicenseFileFilter is [" + filter.toString() + "] ");
                File[] files = licFileFolder.listFiles(filter);
                if (files != null) {
                    fileList.addAll(Arrays.asList(files));
                }
            } else if (licFileFolder.isFile() && licFileFolder.exists()) {
                fileList.add(licFileFolder);
                logger.debug("adding file [" + licFileFolder.getPath() + "] to filelist ");
            } else {
                logger.error(String.format("Could not find license file [%s]", licFileFolder.getPath()));
            }
        }

        return fileList;
    }

    public static List<String> splitLicensePath(final String licenseFile) {
        // On Windows ":" is also a separator, so "C:\a.lic;D:\b" splits to "C", "\a.lic", "D",
        // "\b", and the loop below rejoins each one-letter part with the next part to rebuild
        // "C:\a.lic" and "D:\b".
        final String separator = SystemTools.isWindows() ? "[:;]" : ":";
        final String[] potentialFiles = licenseFile.split(separator);
        String folder = "";
        final List<String> tmplicFileList = new ArrayList<>();
        logger.debug(String.format("licenseFilePath [%s] was split to [%s] parts", licenseFile, potentialFiles.length));
        for (int fileIndex = 0; fileIndex < potentialFiles.length; fileIndex++) {
            String file = potentialFiles[fileIndex].trim();
            logger.debug(String.format("file name at index [%s] is [%s]", fileIndex, file));
            // On Windows a one-character part is taken as a drive letter; if the next part does not
            // start with File.separatorChar, or there is no next part, the letter is logged and
            // dropped. Elsewhere it is an ordinary entry, such as ".".
            if (file.length() == 1 && SystemTools.isWindows()) {
                //a single drive letter, joined with the following part if that starts with a separator
                folder = file;
                file = fileIndex + 1 < potentialFiles.length ? potentialFiles[fileIndex + 1] : "";

                if (file.startsWith(String.valueOf(File.separatorChar))) {
                    String filename = String.format("%s:%s", folder, file);
                    logger.debug("found (concatenated) license file named [" + filename + "]");
                    if (StringUtils.isNotBlank(filename)) {
                        tmplicFileList.add(filename);
                    }
                    // Skips the part just joined to the drive letter so it is not added a second
                    // time.
                    fileIndex++;

                } else {
                    logger.warn("will not use [" + folder + "] since the following entry do not starts with separatorChar [" + File.separatorChar + "]");
                }
            } else {
                // Blank parts, e.g. from "a.lic::b.lic", are dropped.
                if (StringUtils.isNotBlank(file)) {
                    logger.debug("found license file\\folder named [" + file + "]");
                    tmplicFileList.add(file);
                }
            }
        }
        return tmplicFileList;
    }

    /**
     * Runs the status command synchronously and reads the path after the text "License file". For
     * "License file(s) on srv: /opt/a.lic:\n" the start moves past "(s) on ", then past the next
     * ':' after "srv", and the slice up to the newline, or to the end of the output, normalizes to
     * "/opt/a.lic". Returns "" when license files are unsupported or the text is absent.
     */
    public String rereadLicensePath() throws CommandExecutionException {
        String licPath = "";
        final Command status = getCommandByKey(COMMAND_KEY.status);
        final String statusOutput = status.executeCommandLineImpl(null, getCharset());
        if (isLicenseFileSupported()) {
            final Pattern licPattern = Pattern.compile("License file");
            final Matcher licMatcher = licPattern.matcher(statusOutput);
            if (licMatcher.find()) {
                int startIndex = licMatcher.end() + "(s) on ".length();
                startIndex = statusOutput.indexOf(":", startIndex) + 1;
                int endIndex = statusOutput.indexOf("\n", startIndex + 3);
                if (endIndex == -1) endIndex = statusOutput.length();
                licPath = statusOutput.substring(startIndex, endIndex);

                return normalizePaths(licPath);
            }
        }
        return licPath.trim();
    }

    /**
     * Splits with splitLicensePath and rejoins with the platform path separator, so blank entries
     * vanish and drive letters stay attached.
     */
    String normalizePaths(String licPath) {
        List<String> strings = splitLicensePath(licPath);
        return String.join(File.pathSeparator, strings);
    }

    public boolean isIsLicensePathManuallyConfigured() {
        return isLicensePathManuallyConfigured;
    }

    public void setIsLicensePathManuallyConfigured(boolean isLicensePathManuallyConfigured) {
        this.isLicensePathManuallyConfigured = isLicensePathManuallyConfigured;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setIsCluster(boolean isCluser) {
        this.cluster = isCluser;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public boolean isFailoverInstance() {
        return failoverInstance;
    }

    public void setFailoverInstance(boolean failoverInstance) {
        this.failoverInstance = failoverInstance;
    }

    public List<String> getAssetOrder() {
        return assetOrder;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach this port, while
     * getAssetOrder hands out the stored list itself.
     */
    public void setAssetOrder(List<String> assetOrder) {
        this.assetOrder = new ArrayList<>(assetOrder);
    }

    public boolean isSortingAllowed() {
        return sortingAllowed;
    }

    public void setSortingAllowed(boolean sortingAllowed) {
        this.sortingAllowed = sortingAllowed;
    }

    @Override
    public String toString() {
        return "Port{" +
                "name='" + name + '\'' +
                ", portNumber='" + portNumber + '\'' +
                ", lmType=" + lmType +
                ", host=" + getServerName() +
                '}';
    }

    public boolean isLicenseFileSupported() {
        return getLicenseManagerSettings().isLicenseFileSupported();
    }

    public boolean isOptionsFileSupported() {
        return getLicenseManagerSettings().isOptionsFileSupported();
    }

    public String getOptionsFileDisplayName() {
        return getLicenseManagerSettings().getOptionsFileDisplayName();
    }

    public boolean isLogTypeSupported(String type) {
        return getLicenseManagerSettings().isLogTypeSupported(type);
    }

    public List<LogSettings> getSupportedLogTypes() {
        return getLicenseManagerSettings().getLogTypes();
    }

    public String getLMType() {
        return getLicenseManagerSettings().getName();
    }

    public String getReceiverProtocolName() {
        return getLicenseManagerSettings().getReceiverProtocolName();
    }


    /**
     * FlexLM always uses a fixed on-demand class; other types use the class named in the settings,
     * or the default OnDemandCommand when that name is blank. The return type is unchecked, so the
     * caller's target type must match the created class.
     */
    public <T> T createOnDemandCommand(Receiver responseReceiver, ServerResponseMessage.ResponseCommand command) {
        if (isFlexLM()) {
            return ReflectionFactory.newInstance("licenseManagers.flexlm.FlexOnDemandCommand", responseReceiver, this, command);
        }
        final LicenseManagerSettings settings = getLicenseManagerSettings();
        final String clazz = settings.getOnDemandCommandClass();
        return ReflectionFactory.newInstance(StringUtils.isBlank(clazz) ? "project.externalcommands.OnDemandCommand" : clazz,
                responseReceiver, this, command);

    }

    /**
     * FlexLM gets a dedicated parser; every other type shares the configurable parser, which
     * receives this port.
     */
    public <T> T getCommandResultParser() {
        if (isFlexLM()) {
            return ReflectionFactory.newInstance("project.externalcommands.resultParsing.FlexCommandResultParser", this);
        } else {
            return ReflectionFactory.newInstance("project.externalcommands.resultParsing.ConfigurableCommandResultParser", this);
        }
    }


    public <T> T getPortAttributeExtractor() {
        final String className = getLicenseManagerSettings().getPortAttributeExtractorClass();
        return ReflectionFactory.newInstance(className, this);
    }

    private Class[] toElementTypes(Object[] args) {
        final Class[] classes = new Class[args.length];
        for (int i = 0; i < classes.length; i++) {
            classes[i] = args[i].getClass();
        }
        return classes;
    }

    //returns whether the class has any result transformer for a supported command - otherwise it just returns false without any exception
    public boolean hasResultTransformer(COMMAND_KEY command) {
        final CommandSettings commandSettings = getCommandSettings(command);
        return commandSettings != null && commandSettings.getResultTransformerClass() != null;
    }

    //returns whether this group has any filter for the specified command - otherwise false (for command types that don't filtering is meaningful)
    public boolean hasOutputFilter(COMMAND_KEY command) {
        final CommandSettings commandSettings = getCommandSettings(command);
        return commandSettings != null && commandSettings.hasFilteringClass();
    }

    //returns a transformer for the command or exception if one is not defined for the command
    public CommandResultTransformer createResultTransformer(COMMAND_KEY command) {
        final String className = getCommandSettings(command).getResultTransformerClass();
        return ReflectionFactory.newInstance(className, this);
    }

    //returns a filter factory for the command or exception if one is not defined for the command
    public CommandOutputFilterFactory createFilterFactory(COMMAND_KEY command) {
        final String className = getCommandSettings(command).getFilteringClass();
        return ReflectionFactory.newInstance(className, this);
    }

    /**
     * Returns a new list holding the same Command objects, keeping only those whose key the
     * settings mark as configured.
     */
    public List<Command> getConfigurableCommands() {
        final ArrayList<Command> commands = new ArrayList<>();
        for (Command command : this.commands) {
            if (getLicenseManagerSettings().isCommandConfigured(command.getKey())) {
                commands.add(command);
            }
        }
        return commands;
    }

    public boolean isClusterSupported() {
        return getLicenseManagerSettings().hasClusterCommands();
    }

    /**
     * Unlike updateCommandPath, stores the normalized form, so a null becomes either the tools
     * folder or "" at this point and later reads no longer see null.
     */
    public void setCommandPath(String commandPath) {
        this.commandPath = normalizeCommandPath(commandPath);
    }

    public boolean hasServiceName() {
        return StringUtils.isNotBlank(name);
    }

    public String getDefaultServiceName() {
        return getLicenseManagerSettings().getServiceName();
    }

    public CommandSettings getCommandSettings(final COMMAND_KEY commandKey) {
        return getLicenseManagerSettings().getCommand(commandKey, this);
    }

    public String getLogVendorPattern(final String type) {
        return getLicenseManagerSettings().getLogVendorPattern(type);
    }

    /**
     * Case-insensitive, so "ABC" is not added when "abc" exists; the new Vendor has only its name
     * set.
     */
    public void addVendorIfNotExist(final String newVendor) {
        for (Vendor vendor : vendors) {
            if (vendor.getVendor().equalsIgnoreCase(newVendor)) {
                return;
            }
        }
        final Vendor v = new Vendor();
        v.setVendor(newVendor);
        vendors.add(v);

    }

    /**
     * The periodic type comes from the current settings for the command's key, not from the
     * Command object.
     */
    public boolean isPeriodic(Command command) {
        final CommandSettings settings = getCommandSettings(command.getKey());
        return settings != null && COMMAND_EXECUTION_TYPE.PERIODIC.equals(settings.getType());
    }

    public boolean isSamePortNumber(Port port) {
        return Objects.equals(portNumber, port.portNumber);
    }

    /**
     * A first vendor still carrying the placeholder name counts as no vendors configured.
     */
    public boolean hasVendors() {
        return vendors != null &&
                !vendors.isEmpty() && !"Vendor Name to Be filled".equals(vendors.get(0).getVendor());
    }

    void normalizeLicensePaths() {
        licenseFilePath = normalizePathsIfNeeded(licenseFilePath);
        manualLicenseFilePath = normalizePathsIfNeeded(manualLicenseFilePath);
    }

    /**
     * Null is passed through unchanged, so an unset manual path stays null.
     */
    private String normalizePathsIfNeeded(String paths) {
        if (paths != null) {
            paths = normalizePaths(paths);
        }
        return paths;
    }

    /**
     * Combines host and parsed port, e.g. "srv:27000", or "[Unknown Server]:27000" without a
     * server; a non-numeric port throws.
     */
    public String getId() {
        return getServerName() + ":" + getPortAsNumber();
    }

    public Map<String, Integer> getSehUtnLayout() {
        return sehUtnLayout;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getDatetimeFormat() {
        return datetimeFormat;
    }

    /**
     * Every 't' becomes 'a' and then "aa" collapses to "a", so "h:mm tt" turns into "h:mm aa" and
     * then "h:mm a"; null stays null.
     */
    public String getJavaDatetimeFormat() {
        String format = this.datetimeFormat;
        if (format != null && format.contains("t")) {
            format = format.replace("t", "a");
        }
        if (format != null && format.contains("aa")) {
            format = format.replace("aa", "a");
        }
        return format;
    }


    public void setDatetimeFormat(String datetimeFormat) {
        this.datetimeFormat = datetimeFormat;
    }

    /**
     * Existing commands are first overridden with the current settings, which needs a numeric
     * port; then any settings command not yet present is added if its conditions hold. Commands
     * the settings no longer list are kept.
     */
    public void mergeDefaultSettings() {
        for (Command command : commands) {
            CommandSettings settings = getCommandSettings(command.getKey());
            command.overrideSettings(settings, getLMType(), getPortAsNumber());
        }
        for (CommandSettings commandSettings : getLicenseManagerSettings().getCommands()) {
            if (!hasCommand(commandSettings.getKey())) {
                addNewCommandIfSupported(commandSettings);
            }
        }

    }

    /**
     * Counts as log-based unless an enabled data_inquiry command exists, so an empty command list
     * is log-based.
     */
    public boolean isLogBased() {
        for (Command command : commands) {
            if (command.getKey() == COMMAND_KEY.data_inquiry && command.isEnabled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The reader class depends on the log file's type and receives server name, numeric port and
     * the log file.
     */
    public <T> T createLogReader(LogFile logFile) {
        final String className = getLicenseManagerSettings().getLogReaderClass(logFile.getType());
        return ReflectionFactory.newInstance(className, getServerName(), getPortAsNumber(), logFile);
    }

    public String getDefaultLogType() {
        return getDefaultLogType(getLicenseManagerSettings());
    }


    /**
     * "Other" when the settings declare no log types, otherwise the first declared type.
     */
    public static String getDefaultLogType(LicenseManagerSettings settings) {
        List<LogSettings> logTypes = settings.getLogTypes();
        if (logTypes.isEmpty()) {
            return "Other";
        } else {
            return logTypes.get(0).getType();
        }

    }

    public Optional<String> validateLogFile(final String filePath) {
        return getLicenseManagerSettings().getLogFileValidator().validate(filePath);
    }

    public String getDefaultLogFactory(final LicenseManagerSettings settings) {
        return settings.getDefaultLogFactory();
    }

    public String getDefaultLogFactory() {
        return getDefaultLogFactory(getLicenseManagerSettings());
    }

    /**
     * A temporary log is needed exactly when the settings name a default log factory, which
     * createDefaultLog instantiates.
     */
    public boolean requiresTemporaryLog() {
        return StringUtils.isNotBlank(getDefaultLogFactory());
    }

    /**
     * These checks compare the settings' name ignoring case, whereas supportsAllocations compares
     * the raw lmType exactly.
     */
    public boolean isUniSim() {
        return "UniSim".equalsIgnoreCase(getLMType());
    }

    public boolean isCREO() {
        return "CREO".equalsIgnoreCase(getLMType());
    }

    public boolean isEplan() {
        return "EPLAN".equalsIgnoreCase(getLMType());
    }

    public boolean isDSLS() {
        return "DSLS".equalsIgnoreCase(getLMType());
    }

    public boolean isZoo() {
        return "Zoo".equalsIgnoreCase(getLMType());
    }

    public boolean isSparx() {
        return "Sparx".equalsIgnoreCase(getLMType());
    }

    public boolean isPresto() {
        return "Presto".equalsIgnoreCase(getLMType());
    }

    public boolean isETAP() {
        return "ETAP".equalsIgnoreCase(getLMType());
    }

    /**
     * createDateLookup instantiates this class name, so it is meaningful only when this returns
     * true.
     */
    public boolean isDateFormatConfigurable() {
        final LicenseManagerSettings settings = getLicenseManagerSettings();
        String dateLookupClass = settings.getDateLookupClass();
        return StringUtils.isNotBlank(dateLookupClass);
    }

    /**
     * The first vendor's name is used unless there are no vendors or that vendor is marked
     * default.
     */
    public String getVendorNameOr(String defaultVendor) {

        if (!vendors.isEmpty() && !vendors.get(0).isDefault()) {
            return vendors.get(0).getVendor();
        } else {
            return defaultVendor;
        }
    }

    /**
     * Starts from the configured data_inquiry command, wraps it in the settings' implementation
     * class when one is named, then attaches a result transformer if the default log factory is
     * enabled and none is set yet. Expects settings for data_inquiry to exist.
     */
    public Command getDataInquiryImplementation() {
        final CommandSettings commandSettings = getCommandSettings(COMMAND_KEY.data_inquiry);
        String implementationClass = commandSettings.getImplementationClass();
        Command command = getCommandByKey(COMMAND_KEY.data_inquiry);
        if (StringUtils.isNotBlank(implementationClass)) {
            command = ReflectionFactory.newInstance(implementationClass, command, commandSettings, this);
        }
        if (getLicenseManagerSettings().hasDefaultLogFactoryEnabled() && command != null && !command.hasResultTransformer()) {
            CommandResultTransformer resultTransformer = createResultTransformer(COMMAND_KEY.data_inquiry);
            command.setResultTransformer(resultTransformer);
        }
        return command;
    }

    /**
     * Exact, case-sensitive match; every log file with the old vendor is renamed.
     */
    public void updateLogsVendor(String oldVendor, String newVendor) {
        for (LogFile logFile : getLogFiles()) {
            if (oldVendor.equals(logFile.getVendor())) {
                logFile.setVendor(newVendor);
            }
        }
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * The returned AutoCloseable clears the whole MDC of the current thread, not only this key, so
     * it belongs in try-with-resources on the same thread.
     */
    public AutoCloseable captureLoggingContext() {
        MDC.put("logcontext", "port-" + getPortNumber() + "-" + getLMType());
        return MDC::clear;
    }

    public IConfigurableDateLookup createDateLookup() {
        final String className = getLicenseManagerSettings().getDateLookupClass();
        return ReflectionFactory.newInstance(className, this);
    }

    /**
     * Exact, case-sensitive comparison against the raw type key rather than the settings' name.
     */
    public boolean supportsAllocations() {
        return "FlexNet Embedded".equals(lmType) || "FlexNet Embedded JSON".equals(lmType);
    }

    /**
     * The factory class comes from the settings, so requiresTemporaryLog should be true before
     * calling; the factory then builds the log for this port.
     */
    public void createDefaultLog() throws Exception {
        IDefaultLogFactory factory = ReflectionFactory.newInstance(getDefaultLogFactory(), Port.class);
        factory.createDefaultLog(this);
    }
}
