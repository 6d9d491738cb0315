/*
 * Lets XStream write a ReceiverState as its constant name, and read it back through
 * ReceiverState.parse. Boolean text such as false is therefore also read.
 */
package project.configXml;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

public class ReceiverStateConverter extends AbstractSingleValueConverter {
    @Override
    public boolean canConvert(Class type) {
        return type == ReceiverState.class;
    }

    @Override
    public String toString(Object obj) {
        return ((ReceiverState) obj).name();
    }

    @Override
    public Object fromString(final String str) {
        return ReceiverState.parse(str);
    }
}
