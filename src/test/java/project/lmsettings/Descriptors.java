package project.lmsettings;

import java.io.StringReader;

import org.xml.sax.InputSource;

import tools.XMLAPIFactory;

/**
 * Test helper: loads descriptor XML written in a test as the registry loads its files.
 */
public class Descriptors {
    public static LicenseManagerSettings settings(String xml) throws Exception {
        LicenseManagerSettings settings = new LicenseManagerSettings();
        settings.load(XMLAPIFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
        return settings;
    }

    public static CommandSettings command(String xml) throws Exception {
        CommandSettings settings = new CommandSettings();
        settings.load(XMLAPIFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
        return settings;
    }
}
