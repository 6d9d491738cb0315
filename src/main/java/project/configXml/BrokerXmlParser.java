/*
 * Converts configuration objects to and from XML through one shared XStream instance configured
 * once in the static initializer. That setup adds element aliases for the configuration classes, a
 * field alias, annotation detection, two custom converters and a read permission for the
 * project.configXml types. toXML pretty-prints with tab indentation. fromXML casts its result to
 * whatever type the caller expects, so a mismatch appears as a ClassCastException at the call
 * site. clone makes a deep copy by writing an object to XML and reading it back.
 */
package project.configXml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.extended.LocaleConverter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class BrokerXmlParser {

    /**
     * The wrapper keeps members declared on Object itself out of the XML.
     */
    private static final XStream xstream = new XStream(new DomDriver()) {
        @Override
        protected MapperWrapper wrapMapper(MapperWrapper next) {
            return new MapperWrapper(next) {
                // Skip members declared in Object
                @Override
                public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                    if (definedIn == Object.class) {
                        return false;
                    }
                    return super.shouldSerializeMember(definedIn, fieldName);
                }
            };
        }
    };

    static {
        xstream.alias("ulm", ConfigFile.class);
        xstream.alias("server", LicenseServer.class);
        xstream.alias("port", Port.class);
        xstream.alias("command", Command.class);
        xstream.alias("log", LogFile.class);
        xstream.alias("vendor", Vendor.class);
        xstream.alias("optionFile", OptionFile.class);
        xstream.alias("advanceSettings", AdvanceSettings.class);
        xstream.alias("receiver", Receiver.class);
        xstream.aliasField("lMUtilPath", AdvanceSettings.class, "lmUtilPath");
        xstream.autodetectAnnotations(true);
        xstream.registerConverter(new LocaleConverter());
        xstream.registerConverter(new ReceiverStateConverter());
        // Allows types matching this package wildcard to be instantiated while reading XML.
        xstream.allowTypesByWildcard(new String[] { "project.configXml.*" });
    }

    public static <T> String toXML(T t) {
        StringWriter writer = new StringWriter();
        PrettyPrintWriter prettyPrint = new PrettyPrintWriter(writer, "\t");
        xstream.marshal(t, prettyPrint);
        return writer.toString();
    }

    /**
     * The caller keeps ownership of writer; it is not closed here.
     */
    public static <T> void toXML(T t, Writer writer) {
        PrettyPrintWriter prettyPrint = new PrettyPrintWriter(writer, "\t");
        xstream.marshal(t, prettyPrint);
    }

    public static <T> T fromXML(Reader reader) {
        return (T) xstream.fromXML(reader);
    }

    public static <T> T fromXML(String xml) {
        return (T) xstream.fromXML(xml);
    }

    /**
     * Fields that XStream does not serialize, such as transient ones, come back at their defaults
     * in the copy.
     */
    public static <T> T clone(T t) {
        String xml = toXML(t);
        return fromXML(xml);
    }
}
