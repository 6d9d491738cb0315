/*
 * Discovers FlexLM license services on Windows by reading each service subkey under the FLEXlm
 * License Manager registry keys, then runs lmutil lmstat for each service and parses its text
 * output into Port objects. detect drives the flow: detectSettings fills a list of FlexNetSetting
 * records (service name, lmgrd path, debug log, license file and a derived lmutil path), each
 * distinct record goes to InitLicenseServerDetails, which builds and runs the command line, and
 * DetectPortsFromOutput splits the output into one Port per server block. Failures at any stage
 * are logged and yield fewer or no ports rather than an exception.
 */
package project.configXml.detectSettings.flexNet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.ConfigFile;
import project.configXml.LicenseServer;
import project.configXml.LogFile;
import project.configXml.Port;
import project.configXml.Vendor;
import project.configXml.detectSettings.IDetector;
import project.configXml.detectSettings.Registry;

import tools.SystemTools;

/**
 * Finds FlexNet settings in the registry and queries lmutil for the license server details.
 */

@Deprecated
public class FlexNetDetector implements IDetector {

    /**
     * File name of the lmutil executable, joined either to the directory of the registered lmgrd
     * or to the configured tools directory.
     */
    public static final String LMUTIL_EXE = "lmutil.exe";
    private static Logger logger = LoggerFactory.getLogger(FlexNetDetector.class);
    public static final String registryLocationFlexNetLM = "HKEY_LOCAL_MACHINE\\SOFTWARE\\FLEXlm License Manager";
    /**
     * Location of the same key in the 32-bit registry view on 64-bit Windows; detectSettings reads
     * both locations.
     */
    public static final String registryLocationFlexNetLM64bit = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\FLEXlm License Manager";

    /**
     * Value names read under each service subkey, filling lmgrdPath, licenseFile and debugLogPath.
     */
    public static final String lmgrdKey = "Lmgrd";
    public static final String licenseKey = "License";
    public static final String debugLogKey = "LMGRD_LOG_FILE";

    /**
     * Marker texts searched in lmstat output: the port follows the server status header, the
     * license file follows the license file text, and the vendor list follows the vendor daemon
     * status header.
     */
    public static final String lmutilServerPattern = "Vendor daemon status";
    public static final String lmutilLicensePattern = "License file";
    public static final String lmutilPortPattern = "License server status:";

    /**
     * Detects FlexNetPublisher settings from registry.
     *
     * @param settings - output list of FlexNet settings, can be not empty.
     */
    public void detectSettings(List<FlexNetSetting> settings) {
        // Registry reading is only attempted on Windows; elsewhere the list is left unchanged.
        if (SystemTools.isWindows()) {
            try {
                detectFromRegistry(registryLocationFlexNetLM, settings,false);
                detectFromRegistry(registryLocationFlexNetLM64bit, settings,false);

                //parse 64 hive!!!
                boolean x64 = SystemTools.getOsArchitecture().endsWith("64");
                // On a 64-bit OS both locations are read a second time with x64 set, so services
                // visible only in the other registry view are also found; entries can therefore
                // repeat, which detect collapses.
                if (x64) {
                    detectFromRegistry(registryLocationFlexNetLM, settings,true);
                    detectFromRegistry(registryLocationFlexNetLM64bit, settings,true);
                }
            } catch (Exception ex) {
                // An exception from any read stops the remaining reads, but settings already added
                // stay in the list.
                logger.error("Error detecting FlexNet settings ", ex);

            }
        }
    }

    private void detectFromRegistry(String registryLocation, List<FlexNetSetting> settings, boolean x64) {
        logger.debug(String.format("start detect registry settings of FlexNet at %s",registryLocation));
        List<String> subKeys = Registry.readRegistrySubKeys(registryLocation,x64);
        initSettingsFromRegKey(registryLocation, subKeys, settings,x64);
    }

    private void initSettingsFromRegKey(String baseKey, List<String> subKeys, List<FlexNetSetting> settings, boolean x64) {
        // A null subkey list adds nothing.
        if (subKeys != null) {
            logger.debug(String.format("found %s subkeys",subKeys.size()));
            for (String subKey : subKeys)
            {
                logger.debug(String.format("init flex settings for [%s\\%s] ",baseKey,subKey));
                // The comparison is case-sensitive, so only a subkey named exactly Borrow is
                // skipped.
                if (subKey.equals("Borrow"))//ignore borrow settings
                {
                    logger.debug("Ignore Borrow subkey in registry");
                    continue;
                }
                FlexNetSetting flexSetting = new FlexNetSetting();

                String fullServiceKey = baseKey + "\\" + subKey;
                flexSetting.serviceName = subKey;
                flexSetting.lmgrdPath = Registry.readRegistryKeyValue(fullServiceKey, lmgrdKey,x64);
                flexSetting.debugLogPath = Registry.readRegistryKeyValue(fullServiceKey, debugLogKey,x64);
                // A leading plus sign is stripped so the field holds only the file path.
                if (flexSetting.debugLogPath.startsWith("+")) {
                    flexSetting.debugLogPath = flexSetting.debugLogPath.substring(1);
                }
                flexSetting.licenseFile = Registry.readRegistryKeyValue(fullServiceKey, licenseKey,x64);
                File tmp = new File(flexSetting.lmgrdPath);

                // lmutil is taken to sit beside lmgrd: an lmgrd path of C:\flex\lmgrd.exe gives
                // C:\flex\lmutil.exe. If lmgrd has no parent directory, getParent is null and the
                // file name resolves against the current directory.
                flexSetting.lmutilPath = new File(tmp.getParent(), LMUTIL_EXE).getAbsolutePath();
                settings.add(flexSetting);
            }
        }
    }


    @Override
    public  ArrayList<Port> detect(Consumer<String> progress) {
        progress.accept("Scanning Registry for FlexLM");
        ArrayList<Port> ports = new ArrayList<>();
        ArrayList<FlexNetSetting> settings = new ArrayList<>();
        detectSettings(settings);
        // Iterating a HashSet drops records that FlexNetSetting's equals treats as equal, so
        // repeated registry reads do not run lmutil twice for the same record; ports are then
        // appended in the set's iteration order, not registry order.
        for (FlexNetSetting setting :  new HashSet<>(settings))
        {
            progress.accept("Trying service " + setting.serviceName );
            // ConfigFile.getTools supplies the fallback directory used when lmutil is not found
            // next to lmgrd.
            ArrayList<Port> settingsPorts = InitLicenseServerDetails(setting, ConfigFile.getTools());
            ports.addAll(settingsPorts);
        }
        return ports;
    }


    private ArrayList<Port> InitLicenseServerDetails(FlexNetSetting setting, File workingDir) {
        ArrayList<Port> newDetectedPorts = new ArrayList<Port>();
        boolean isWindows = SystemTools.isWindows();
        String strQuotes = "";
        // On Windows the lmutil path is wrapped in double quotes so a path with spaces stays one
        // argument; elsewhere it is left bare.
        if (isWindows) {
            strQuotes = "\"";
        }
        if (setting != null) {
            logger.debug("run lmutil command to detect port, server name, license file, vendors");
            Command lmutilCommand = new Command(COMMAND_KEY.unknown, null, null);
            File lmutilFile = new File(setting.lmutilPath);
            // When the derived lmutil path is missing, setting.lmutilPath is overwritten with the
            // tools directory path; the change stays on the setting and later decides the command
            // path set on each Port.
            if (!lmutilFile.exists()){
                logger.error(String.format("lmutil does not exists in [%s], changing path to one configured in advanced settings: [%s] ",lmutilFile.getAbsolutePath(),workingDir));
                //lets try to find in the working dir as last chance.
                setting.lmutilPath = new File(workingDir, LMUTIL_EXE).getAbsolutePath();
                lmutilFile = new File(setting.lmutilPath);
                logger.debug(String.format("lmutil path is : [%s] ",setting.lmutilPath));
            }
            String cmd;
            // With a license file the command reads e.g. "C:\flex\lmutil.exe" lmstat -c
            // "C:\lic\a.lic"; without one, only lmstat is passed.
            if (setting.licenseFile != null && !setting.licenseFile.isEmpty()) {
                cmd =
                        String.format("%s%s%s lmstat -c \"%s\"", strQuotes, setting.lmutilPath, strQuotes, setting.licenseFile);
            } else {
                cmd = String.format("%s%s%s lmstat ", strQuotes, setting.lmutilPath, strQuotes);
            }
            lmutilCommand.setCommandLine(cmd);
            try {
                logger.debug(String.format("lmutil command is %n[%s] , working directory is %n[%s] ",  cmd, setting.lmutilPath));
                // The command runs with lmutil's directory as working directory and the output is
                // decoded with the platform default charset.
                String lmutilOutput = lmutilCommand.executeCommandLine(lmutilFile.getParent(), Charset.defaultCharset());
                String lmutilFrame = "%n-------------this-is-not-part-of-lmutil-output----------------------%n%n";
                logger.debug(String.format("lmutil output is : %s %s %s%n ",lmutilFrame, lmutilOutput, lmutilFrame));
                logger.debug("detect ports from lmutil command output");
              // A CommandExecutionException leaves newDetectedPorts empty, as does a null setting.
              newDetectedPorts = DetectPortsFromOutput(setting, lmutilOutput);

            } catch (CommandExecutionException e) {
                logger.error(e.getMessage(), e);
            }
        }

        return newDetectedPorts;
    }

    /**
     * Each pass of the loop builds one Port from the start of lmutilOutputParsing; when a dashed
     * separator line follows the vendor section, the text after it becomes the next pass's input.
     * Port number, license file and vendor are extracted in separate try blocks, so a failure in
     * one still leaves a Port with whatever else was found.
     */
    private ArrayList<Port> DetectPortsFromOutput(FlexNetSetting flexSetting,String lmutilOutput) {
        ArrayList<Port> ports = new ArrayList<Port>();
        // A null output gives an empty list rather than a Port with no data.
        if (lmutilOutput == null) return ports;
        String lmutilOutputParsing = lmutilOutput;
        boolean lmutilOutputContainsMorePorts = false;
        do {
            // Only a separator found after this block's vendor section starts another pass.
            lmutilOutputContainsMorePorts = false;
            // extract port and server name
            String portNum = null;
            try {
                Pattern portPattern = Pattern.compile(lmutilPortPattern);
                Matcher portMatcher = portPattern.matcher(lmutilOutputParsing);
				if (portMatcher.find()) {
                    int  afterHeader = portMatcher.end();
                    // The port is the text between the end of the status header and the next @:
                    // for License server status: 27000@hostA the candidate is 27000. The check
                    // atIdx > afterHeader rules out both a missing @ and an @ directly after the
                    // header.
                    int atIdx = lmutilOutputParsing.indexOf("@", afterHeader);
                    if (atIdx > afterHeader && atIdx <= lmutilOutputParsing.length()) {
                        String candidate = lmutilOutputParsing.substring(afterHeader, atIdx).trim();
                        try {
                            Integer.parseInt(candidate);
                            portNum = candidate;
                        } catch (NumberFormatException e) {
                            logger.error(String.format("Captured port number is [%s]. Skip it.", candidate));
                            // In a do-while, continue jumps to the loop condition, so no Port is
                            // built for this block, and parsing ends.
                            continue;
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("FlexNetDetector: error extracting port: {}", e.getMessage(), e);
                // keep previous extracted fields and continue with fallback
            }
            // portNum stays null here and is passed to the Port constructor as null.
            if (portNum == null) {
                logger.error(String.format("failed to recognize port number in the following output [%s], set fictive port number to [%s] ", lmutilOutputParsing, "0"));
            }
            // The Port starts from the registry values (license file, service name, debug log); a
            // license file found in the lmstat text below replaces the registry one.
            Port currentPort = new Port(new LicenseServer(), "FLEXlm", flexSetting.licenseFile, flexSetting.serviceName,  flexSetting.debugLogPath,  portNum);
            // detect license file
            logger.debug("detect license file");
            String licenseFile = null;
            try {
				Pattern licPattern = Pattern.compile(lmutilLicensePattern);
				Matcher licMatcher = licPattern.matcher(lmutilOutputParsing);
				if (licMatcher.find()) {
					int cursor = licMatcher.end();
					// The value starts after the first colon following the marker: License file(s)
					// on hostA: C:\lic\a.lic: gives C:\lic\a.lic after trimming and removing the
					// trailing colon.
					int colonIdx = lmutilOutputParsing.indexOf(":", cursor);
					if (colonIdx >= 0 && (colonIdx + 1) < lmutilOutputParsing.length()) {
						int startIndex = colonIdx + 1;
						// The line end is searched from three characters past the colon, so a line
						// break within those characters does not end the value; any break kept is
						// turned into a space.
						int endIndex = lmutilOutputParsing.indexOf("\n", startIndex + 3);
						if (endIndex == -1) endIndex = lmutilOutputParsing.length();
						licenseFile = lmutilOutputParsing.substring(startIndex, endIndex);
						licenseFile = licenseFile.replaceAll("\\r\\n|\\r|\\n", " ").trim();
						if (licenseFile.endsWith(":")) {
							licenseFile = licenseFile.substring(0, licenseFile.length() - 1);
						}
						if (!licenseFile.isEmpty()) {
							currentPort.setLicenseFilePath(licenseFile);
							currentPort.setIsWatchLicense(true);
							// reloadAllCommands comes after both setLicenseFilePath and
							// setIsWatchLicense, so the reload sees both new values.
							currentPort.reloadAllCommands();
						}
					}
				}
            } catch (Exception e) {
                logger.error("FlexNetDetector: error extracting license file: {}", e.getMessage(), e);
                // continue with previously extracted values
            }
            // detect vendors
            logger.debug("detect vendors");
            Vendor currentVendor = new Vendor();
            try {
				Pattern vendorPattern = Pattern.compile(lmutilServerPattern);
				Matcher vendorMatcher = vendorPattern.matcher(lmutilOutputParsing);
				if (vendorMatcher.find()) {
					// Compute a safe start index without throwing if regex indices are out of bounds
					int startIndex = vendorMatcher.end() + " (on ".length() + currentPort.getServerName().length() + "):".length();
					// An index at or past the end means no vendor text follows; parsing of further
					// blocks stops.
					if (startIndex >= 0 && startIndex < lmutilOutputParsing.length()) {
						// Work with the substring for vendor section
						String vendorsString = lmutilOutputParsing.substring(startIndex);

						InputStream is =
								new ByteArrayInputStream(vendorsString.getBytes(Charset.defaultCharset()));
						BufferedReader vendorBufferReader = new BufferedReader(new InputStreamReader(is));

						try {
							// read the firstline of vendors, it's not used
							vendorBufferReader.readLine();
							// try detect the existing of another port inside of output
							String newLine = System.getProperty("line.separator");
							String vendorLine;
							// Reads until the dashed separator line or end of text, but only the
							// first non-empty line is examined: its text before the first colon
							// becomes the vendor name, unless it is the feature usage line, in
							// which case the vendor keeps its default.
							while ((vendorLine = vendorBufferReader.readLine()) != null &&
									!vendorLine.startsWith(Port.LMUTIL_OUTPUT_PORTS_SEPERATOR)) {
								if(vendorLine.equals("") || vendorLine.equals(newLine)) {
									continue;
								}
								if (!vendorLine.contains("Feature usage info:")){
									try {
										String vendorName = vendorLine.split(":")[0].trim();
										logger.debug("Found vendor " + vendorName);
										currentVendor.setVendor(vendorName);
									} catch (Exception ex) {
										logger.error("Failed to parse vendor line '{}': {}", vendorLine, ex.getMessage(), ex);
										// ignore malformed vendor lines
									}
								}
								// only the first non-empty vendor line is used
								break;
							}
                            // detect another port if not then check end of previous port output

                            if (vendorLine != null && vendorLine.startsWith(Port.LMUTIL_OUTPUT_PORTS_SEPERATOR)){
								// Because the loop breaks on its first non-empty line, vendorLine
								// is the separator only when the separator came before any
								// non-empty line; the text after the first separator in
								// vendorsString then becomes the next pass's input.
								int prevPortEndIndex = vendorsString.indexOf(Port.LMUTIL_OUTPUT_PORTS_SEPERATOR) + Port.LMUTIL_OUTPUT_PORTS_SEPERATOR.length();
                                lmutilOutputParsing = vendorsString.substring(prevPortEndIndex);
                                lmutilOutputContainsMorePorts = true;
                            } else {
                                // 'else' end of previous port output then end of all parsing
                                // no other port were found
                                lmutilOutputContainsMorePorts = false;
                            }
						} catch (IOException ex) {
							logger.error("Failed reading vendors ", ex);
						}

					} else {
						logger.warn("Vendor section start index out of bounds (startIndex={}, length={}). Skipping vendor parsing.", startIndex, lmutilOutputParsing.length());
                        lmutilOutputContainsMorePorts = false;
					}
				} else {
					// Without the vendor marker, currentVendor keeps its default state and no
					// further block is parsed.
					logger.error("could not find vendors section in the lmstat output, create default vendor");
				}
            } catch (Exception ex) {
                logger.error("Unexpected error parsing vendors: {}", ex.getMessage(), ex);
            }

            // add detected port to the result list
            try {
                // Command paths point at the directory of the lmutil actually used, which may be
                // the tools directory after the fallback in InitLicenseServerDetails.
                currentPort.updateCommandPath(new File(flexSetting.lmutilPath).getParent());
                currentPort.addVendor(currentVendor);
                // Only the first log file gets the vendor name, matching the single vendor
                // recorded per block.
                if (!currentPort.getLogFiles().isEmpty()) {
                    LogFile logFile = currentPort.getLogFiles().get(0);
                    logFile.setVendor(currentVendor.getVendor());
                }
                // A Port is added only if all finalizing calls succeed.
                ports.add(currentPort);
            } catch (Exception e) {
                logger.error("FlexNetDetector: error finalizing detected port: {}", e.getMessage(), e);
                // but it should not break the flow
            }
        } while (lmutilOutputContainsMorePorts);
        return ports;
    }
}
