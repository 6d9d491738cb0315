/*
 * Marker interface without members, used as the state type of OpenLmTransport.
 */
package project.transport;

public interface ITransportCarryoverState {
}
