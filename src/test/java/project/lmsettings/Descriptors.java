package project.lmsettings;

import java.io.StringReader;

import org.xml.sax.InputSource;

import project.configXml.LicenseServer;
import project.configXml.Port;

import tools.XMLAPIFactory;

/**
 * Test helper: loads descriptor XML written in a test as the registry loads its files, and makes
 * a port of a registered type on localhost:27000.
 */
public class Descriptors {
    public static Port port(String type) {
        return new Port(new LicenseServer("localhost"), type, "", "", null, "27000");
    }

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
