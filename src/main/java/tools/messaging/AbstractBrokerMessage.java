/*
 * Base of the messages the broker passes between its parts. suitableToCurrentConfig tells
 * whether a message still applies to the configuration in force; by default it does not.
 */
package tools.messaging;

import java.io.Serializable;

public abstract class AbstractBrokerMessage implements Serializable {
    public boolean suitableToCurrentConfig() {
        return false;
    }
}
