package project.lmsettings;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.configuration2.ConfigurationConverter;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import project.configXml.COMMAND_KEY;
import project.configXml.detectSettings.IDetector;
import project.configXml.detectSettings.RMSDetector;
import project.configXml.detectSettings.aescripts.AEScriptsDetector;
import project.configXml.detectSettings.ashWare.AshWareDetector;
import project.configXml.detectSettings.autodeskCloudDetector.AutodeskCloudDetector;
import project.configXml.detectSettings.dsls.DSLSDetector;
import project.configXml.detectSettings.dsls.GEOVIADetector;
import project.configXml.detectSettings.flexNet.CombinedFlexDetector;
import project.configXml.detectSettings.flexNet.FlexNetEmbeddedDetector;
import project.configXml.detectSettings.fva.FVADetector;
import project.configXml.detectSettings.hardlock.HardlockDetector;
import project.configXml.detectSettings.hasp.HASPDetector;
import project.configXml.detectSettings.houdini.HoudiniDetector;
import project.configXml.detectSettings.limbr.LiMBRDetector;
import project.configXml.detectSettings.lmx.LMXDetector;
import project.configXml.detectSettings.moldex3d.Moldex3DDetector;
import project.configXml.detectSettings.openlm.AppManagerJavaDetector;
import project.configXml.detectSettings.openlm.AppManagerServiceDetector;
import project.configXml.detectSettings.revision.RevisionDetector;
import project.configXml.detectSettings.tasking.TaskingDetector;
import project.configXml.detectSettings.venturis.VenturisLicmanDetector;
import project.configXml.detectSettings.vslm.VSLMDetector;
import project.configXml.detectSettings.zoo.ZooDetector;

import tools.XMLAPIFactory;

public class Registry {
    // Placeholder key; replace with the real Blowfish key
    private static final byte[] ENCRYPTION_KEY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final String FLEXLM = "FLEXlm";
    private static final Logger LOG = LoggerFactory.getLogger(Registry.class);
    private static final String SETTINGS_FOLDER = "lmsettings";
    /**
     * Keyed by the descriptor's name attribute exactly as written; a later-processed descriptor
     * with the same name replaces the earlier one.
     */
    final static Map<String, LicenseManagerSettings> registry = new HashMap<>();
    /**
     * Filled together with layouts by loadPropsAndLayout, so both maps hold the same type keys.
     */
    final static Map<String, PropertiesConfiguration> properties = new HashMap<>();
    final static Map<String, PropertiesConfigurationLayout> layouts = new HashMap<>();

    static {
        // Runs on the first use of the class; if getSettingsFolder throws, class initialization
        // fails and the class cannot be used.
        loadDescriptors();
    }

    /**
     * Case-sensitive lookup by descriptor name; returns null for a name no descriptor declared.
     */
    public static LicenseManagerSettings loadSettings(String s) {
        return registry.get(s);
    }

    public static Properties getDefaultProperties(String type) {
        // The template is looked up by the lower-cased type, and its values are returned as stored
        // in the template, with nothing decrypted.
        PropertiesConfiguration defaults = properties.get(type.toLowerCase());
        return ConfigurationConverter.getProperties(defaults);
    }

    /**
     * Copies every entry into target, decrypting only secret keys; for example "dbPassword" ends
     * in "password" and is decrypted, while "host" is copied as is.
     */
    private static void decryptPropertiesValues(final Properties source, final Properties target) {
        source.forEach((key, value) -> {
            String keyStr = key.toString();
            String valueStr = value.toString();

            // Only decrypt if it's a secret key ending with password or secret, or containing private
            String decryptedValue = SecurityUtils.isSecretKey(keyStr) ? decryptPassword(valueStr) : valueStr;
            target.setProperty(keyStr, decryptedValue);
        });
    }

    public static Properties loadProperties(String type, int port) {
        type = type.toLowerCase();
        File file = getPortPropertiesFile(type, port);
        try {
            if (file.exists()) {
                Properties props = loadProps(file);
                Properties decryptedProps = new Properties();
                decryptPropertiesValues(props, decryptedProps);
                return decryptedProps;
            }
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            // The unreadable file is left as it is, and the defaults are used this time.
            return getDefaultProperties(type);
        }

        // Reached only when the file does not exist; saving through the template's layout carries
        // its comments and key order into the new file, and a failed write is logged while the
        // defaults are still returned.
        PropertiesConfiguration defaults = properties.get(type);
        try (FileWriter writer = new FileWriter(file)) {
            PropertiesConfigurationLayout layout = layouts.get(type);
            layout.save(defaults, writer);
        } catch (IOException | ConfigurationException e) {
            LOG.error(e.getMessage(), e);
        }
        return ConfigurationConverter.getProperties(defaults);
    }

    private static File getPortPropertiesFile(String type, int port) {
        String brokerHome = System.getProperty("broker.path");
        // When broker.path is unset, the parent is null and the file resolves relative to the
        // working directory.
        String filename = type + "@" + port + ".properties";
        return new File(brokerHome, filename);
    }

    public static boolean hasProperties(String type) {
        return properties.containsKey(type.toLowerCase());
    }

    public static void deleteProperties(String type, int port) {
        type = type.toLowerCase();
        File file = getPortPropertiesFile(type, port);
        // A false result, including for a file that was never there, is only logged.
        if (!file.delete())
            LOG.warn("Failed to delete " + file.getAbsolutePath());
    }

    /**
     * Does nothing when no file exists for the old port; a failed rename is logged and leaves the
     * old file in place.
     */
    public static void moveProperties(String type, int oldPort, int port) {
        type = type.toLowerCase();
        File original = getPortPropertiesFile(type, oldPort);
        if (original.exists()) {
            File newFile = getPortPropertiesFile(type, port);
            if (!original.renameTo(newFile))
                LOG.error(String.format("Failed to move properties %s to %s", original.getName(), newFile.getName()));
        }
    }

    private static void encryptPropertiesValues(final PropertiesConfiguration config, final String key, final String value) {
        // Only encrypt if it's a secret key ending with password or secret, or containing private
        String valueToStore = SecurityUtils.isSecretKey(key) ? encryptPassword(value) : value;
        // Existing keys are updated in place so the layout keeps their position and comments; new
        // keys are added to the end.
        if (config.containsKey(key))
            config.setProperty(key, valueToStore);
        else
            config.addProperty(key, valueToStore);
    }

    /**
     * The map is treated as the complete new content: keys missing from it are removed, then each
     * entry is written, encrypted when its key is secret. A missing file is only logged and is not
     * created here.
     */
    public static void updateProperties(String type, int port, Map<String,String> properties) {
        type = type.toLowerCase();
        File file = getPortPropertiesFile(type, port);
        try {

            if (file.exists()) {
                PropertiesConfiguration config = new PropertiesConfiguration();
                PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
                try (FileReader reader = new FileReader(file)) {
                    // The layout is read from the file itself, so the file's own comments and
                    // ordering, not the template's, are what get saved back.
                    layout.load(config, reader);
                    // Attaching the layout lets it track the removals and additions made below, so
                    // the save reflects them.
                    config.setLayout(layout);
                }
                cleanRemovedKeys(properties, config);
                properties.forEach((key, value) -> encryptPropertiesValues(config, key, value));
                try (FileWriter writer = new FileWriter(file)) {
                    layout.save(config, writer);
                }
            } else {
                LOG.error("File not found "+file.getAbsoluteFile());
            }
        } catch (IOException | ConfigurationException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Null or empty input is returned unchanged; on any failure the error is logged and the plain
     * value is returned, so it is then stored unencrypted.
     */
    public static String encryptPassword(String password) {
        if (password == null || password.isEmpty()) {
            return password;
        }
        try {
            SecretKeySpec keySpec = new SecretKeySpec(ENCRYPTION_KEY, "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // Base64 turns the cipher bytes into text that a properties file can hold.
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            LOG.error("Failed to encrypt password: " + e.getMessage(), e);
            return password;
        }
    }

    /**
     * Inverse of encryptPassword. Any failure, such as input that is not Base64 or does not
     * decrypt, returns the input unchanged without logging, so a value stored in plain text is
     * read back as it is.
     */
    public static String decryptPassword(String encryptedPassword) {
        if (encryptedPassword == null || encryptedPassword.isEmpty()) {
            return encryptedPassword;
        }
        try {
            SecretKeySpec keySpec = new SecretKeySpec(ENCRYPTION_KEY, "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(encryptedPassword));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return encryptedPassword;
        }
    }

    /**
     * Key names are matched exactly. They are collected first and cleared afterwards, so the
     * configuration is not changed while its key iterator is still in use.
     */
    static void cleanRemovedKeys(Map<String,String> properties, PropertiesConfiguration config) {
        Iterator<String> keys = config.getKeys();
        List<String> removed = new ArrayList<>();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!properties.containsKey(key)) {
                removed.add(key);
            }
        }
        for (String k : removed) {
            config.clearProperty(k);
        }
    }

    /**
     * XML descriptors are loaded before the property templates; a file that fails to parse is
     * logged and skipped, so the remaining files still load.
     */
    private static void loadDescriptors() {
        File settingsFolder = getSettingsFolder();
        foreach(settingsFolder, ".xml", file -> {
            try {
                LicenseManagerSettings settings = parseXml(file);
                registry.put(settings.getName(), settings);
            } catch (ParserConfigurationException | IOException | SAXException e) {
                LoggerFactory.getLogger(Registry.class).error(e.getMessage(), e);
            }
        });
        String ext = ".properties";
        foreach(settingsFolder, ext, file -> {
            try {
                String name = file.getName();
                // Strips the last occurrence of the extension, so "abc.properties" is stored under
                // the key "abc".
                name = name.substring(0, name.lastIndexOf(ext));
                loadPropsAndLayout(name, file);
            } catch (IOException | ConfigurationException e) {
                LoggerFactory.getLogger(Registry.class).error(e.getMessage(), e);
            }
        });
    }

    private static void loadPropsAndLayout(String type, File file) throws IOException, ConfigurationException {
        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
        try (FileReader reader = new FileReader(file)) {
            // Loading through the layout fills config and also records the file's comments and
            // blank lines for later saves.
            layout.load(config, reader);
        }
        properties.put(type, config);
        layouts.put(type, layout);
    }

    private static Properties loadProps(File file) throws IOException {
        Properties props = new Properties();
        try (FileReader reader = new FileReader(file)) {
            props.load(reader);
        }
        return props;
    }

    private static void foreach(File dir, String extention, Consumer<File> processor) {
        // listFiles returns null when dir is not a readable directory; then no file is processed.
        File[] files = dir.listFiles((d, name) -> name.endsWith(extention));
        if (files != null) {
            for (File file : files) {
                processor.accept(file);
            }
        }
    }

    /**
     * Tries three places in order: lmsettings under the working directory; lmsettings beside the
     * folder holding the code source, so <home>/lib/app.jar gives <home>/lmsettings; and
     * lmsettings under the parent of the working directory. Throws if none of them exists.
     */
    protected static File getSettingsFolder() {
        File settingsFolder = new File(SETTINGS_FOLDER);
        if (!settingsFolder.exists()) {
            try {
                String path = Registry.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                File sharedjar = new File(path);
                File lib = sharedjar.getParentFile();
                File brokerPath = lib.getParentFile();
                settingsFolder = new File(brokerPath, settingsFolder.getName());
            } catch (URISyntaxException e) {
                LoggerFactory.getLogger(Registry.class).error(e.getMessage(), e);
            }
        }
        if (!settingsFolder.exists()) {
            LOG.debug(String.format("Settings folder [%s] not found. Trying parent...", settingsFolder.getAbsolutePath()));
            settingsFolder = new File(
                    new File(System.getProperty("user.dir")).getParentFile().getAbsolutePath() + File.separator + SETTINGS_FOLDER);
        }
        if (!settingsFolder.exists()) {
            throw new RuntimeException("Couldn't find configuration folder: " + SETTINGS_FOLDER);
        }
        LOG.info(String.format("Found settings folder: %s", settingsFolder.getAbsolutePath()));
        return settingsFolder;
    }

    private static LicenseManagerSettings parseXml(File file) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilder db = XMLAPIFactory.newDocumentBuilder();
        Document doc = db.parse(file);
        LicenseManagerSettings settings = new LicenseManagerSettings();
        settings.load(doc.getDocumentElement());
        return settings;
    }

    /**
     * An unknown type counts as configurable. For a known type, a key passes if the descriptor
     * declares it, if it is start, stop or restart, or if it is reread and the descriptor rereads
     * by restarting, since && binds tighter than || there.
     */
    public static boolean isConfigurable(String type, COMMAND_KEY key) {
        LicenseManagerSettings settings = registry.get(type);
        return settings == null || settings.hasCommand(key) || isStartStopCommand(settings, key);
    }

    private static boolean isStartStopCommand(LicenseManagerSettings settings, COMMAND_KEY key) {
        return key == COMMAND_KEY.start || key == COMMAND_KEY.stop || key == COMMAND_KEY.restart
                || key == COMMAND_KEY.reread && settings.isRereadWithRestart();
    }

    /**
     * Returns the registry's live key set, not a copy.
     */
    public static Collection<String> lmTypes() {
        return registry.keySet();
    }

    /**
     * Builds new detector instances on every call, in the fixed order listed; two of them share a
     * class and differ only in the name passed to the constructor.
     */
    public static Collection<IDetector> getDetectors() {
        Collection<IDetector> detectors = new ArrayList<>();
        detectors.add(new CombinedFlexDetector());
        detectors.add(new FlexNetEmbeddedDetector());
        detectors.add(new DSLSDetector());
        detectors.add(new GEOVIADetector());
        detectors.add(new LMXDetector());
        detectors.add(new TaskingDetector());
        detectors.add(new Moldex3DDetector());
        detectors.add(new RMSDetector());
        detectors.add(new ZooDetector());
        detectors.add(new AEScriptsDetector());
        detectors.add(new FVADetector());
        detectors.add(new LiMBRDetector());
        detectors.add(new HardlockDetector());
        detectors.add(new HoudiniDetector());
        detectors.add(new HASPDetector());
        detectors.add(new RevisionDetector());
        detectors.add(new AppManagerServiceDetector("OpenLMLicenseManager"));
        detectors.add(new AppManagerServiceDetector("OpenLM Applications Manager"));
        detectors.add(new AppManagerJavaDetector());
        detectors.add(new AshWareDetector());
        detectors.add(new VenturisLicmanDetector());
        detectors.add(new VSLMDetector());
        detectors.add(new AutodeskCloudDetector());
        return detectors;
    }

    /**
     * Exact, case-sensitive match against either of two type names.
     */
    public static boolean isFlexLM(String lmType) {
        return FLEXLM.equals(lmType) || "NiVLM".equals(lmType);
    }

    public static boolean isLUM(String lmType) {
        return "LUM".equals(lmType);
    }

	public static boolean isGeneric(String lmType) {
		// Unlike isFlexLM and isLUM, this comparison ignores case.
		return (lmType.equalsIgnoreCase("OpenLM Generic"));
	}
}
