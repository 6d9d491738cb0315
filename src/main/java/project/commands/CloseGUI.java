/*
 * Broker message subtype that adds no fields or behavior.
 */
package project.commands;

import tools.messaging.AbstractBrokerMessage;

public class CloseGUI extends AbstractBrokerMessage {
}
