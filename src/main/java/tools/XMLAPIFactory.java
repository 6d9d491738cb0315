/*
 * Creates JAXP parsers with DTDs and external entities turned off.
 */
package tools;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;

import org.xml.sax.SAXException;

/**
 * Each method creates a new JAXP factory, turns off external entity and external DTD loading, and
 * returns the configured parser or factory. Nothing is cached, so callers never share a parser
 * between calls.
 */
public class XMLAPIFactory {
    /**
     * The first two names are the standard SAX feature URIs. The third is an Apache Xerces feature
     * name. DocumentBuilderFactory.setFeature throws ParserConfigurationException for a feature it
     * does not support, so the builder fails instead of being returned without that setting.
     */
    private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
    private static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
    private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
        factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
        factory.setFeature(LOAD_EXTERNAL_DTD, false);
        // Keeps entity references as reference nodes instead of replacing them with their text, on
        // top of the three features.
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    public static SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
        factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
        factory.setFeature(LOAD_EXTERNAL_DTD, false);
        // SAXParserFactory has no entity-expansion switch, so only the three features apply here.
        return factory.newSAXParser();
    }

    public static XMLInputFactory newXMLInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // The StAX factory is configured through properties rather than feature URIs: DTD support
        // off, and external entity resolution off.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }
}
