/*
 * Kinds of replies from the receiving server, named as in the reply's type attribute.
 */
package project.transport;

public enum RESPONSE_MESSAGE_TYPE {
    Success,
    Error,
    BrokerCommands,
    BrokerCommandsList,
    BrokerQueueIsFull
}
