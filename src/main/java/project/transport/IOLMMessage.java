package project.transport;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Message that can be sent to the server either as XML or as a REST request
 */
public interface IOLMMessage {
    /**
     * @return XML representation of the message
     */
    String toXML();

    /**
     * @param serverHost Host can be either ip-address of server host name or an address consumable by Java HTTPClient,
     *                   as full protocol endpoint ( https://server.example:1212 )
     * @return REST client request with http method, query parameters, headers and entity set.
     */
    HttpUriRequest asRestRequest(String serverHost);

    /**
     * Used to determine which protocol version and which endpoint should be used to send the message
     */
    int getAPIVersion();
}
