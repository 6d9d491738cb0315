/*
 * Authorizes an HTTP command's request, returning the request to send.
 */
package project.configXml;

import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;

public interface HTTPCommandAuth {
    HttpUriRequest doAuth(HttpUriRequest request, CloseableHttpClient client) throws IOException;
}
