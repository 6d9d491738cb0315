/*
 * Sends messages as JSON REST requests and uses IdentityServerAuth for the endpoint and the bearer
 * token. Each send calls performAuth, builds the request from the message against the returned
 * endpoint, and executes it through applyTokenAndExecute. It then turns error statuses into
 * exceptions, clearing the token or the endpoint as needed. A State object records the highest API
 * version the server has accepted and whether newer versions are skipped after a 404, and getState
 * and setState carry it to another instance. One HTTP client, with timeouts from the receiver,
 * serves all calls and is closed by shutdown.
 */
package project.transport.json;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Receiver;
import project.configXml.SaasSettings;
import project.transport.IOLMMessage;
import project.transport.ITransportCarryoverState;
import project.transport.OpenLmTransport;
import project.transport.OpenLmTransportException;
import project.transport.ServerResponseMessage;
import project.transport.StopTransmittingException;

public class RestJsonTransport extends OpenLmTransport {
    private static final Logger logger = LoggerFactory.getLogger(RestJsonTransport.class);

    private final IdentityServerAuth auth;
    private final CloseableHttpClient httpClient;
    private final RequestConfig requestConfig;
    /**
     * getState returns this same instance, so holders of it see later changes.
     */
    private final State state = new State();

    private class State implements ITransportCarryoverState {
        /**
         * Set only after a 404 for a message newer than highestAPIVersion. Once set, send drops
         * every message above that version, and only setState can clear it again.
         */
        private boolean skipVersionAbove = false;

        /**
         * Maximum version number ever confirmed to be supported by API
         * (versions above may be are not supported by API, and therefore skipVersionAbove is enabled)
         *
         */
        private int highestAPIVersion = 1;
    }

    public RestJsonTransport(Receiver receiver) {
        super(receiver);

        logger.info("Instantiating new RestJsonTransport");

        int timeout = receiver.getSendingTimeOut();
        // The receiver timeout is in seconds and applies to connecting, to waiting for a pooled
        // connection, and to socket reads; for example, 30 becomes 30000 ms for each.
        requestConfig = RequestConfig.custom().setConnectTimeout(timeout * 1000).setConnectionRequestTimeout(timeout * 1000)
                .setSocketTimeout(timeout * 1000).build();
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(requestConfig);
        httpClient = httpClientBuilder.build();
        try {
            URI baseURI = getReceiverBaseUri().build();
            SaasSettings saas = receiver.getSaas();
            String clientId = saas == null ? null : saas.getLogin();
            String clientSecret = saas == null ? null : saas.getDecryptedPassword();
            // Missing SaaS settings leave the client id and secret null.
            auth = new IdentityServerAuth(baseURI, clientId, clientSecret);
        } catch (URISyntaxException e) {
            // A malformed base location reaches the constructor's caller as an unchecked
            // exception.
            throw new RuntimeException(e.getMessage(), e);
        }
    }


    @Override
    public ServerResponseMessage send(IOLMMessage message) throws OpenLmTransportException {
        return send(message, false);
    }

    /**
     * expectContinue makes the client send "Expect: 100-continue", so the server can answer before
     * the body is uploaded. It is applied only when the request type accepts its own config.
     */
    private ServerResponseMessage send(IOLMMessage message, boolean expectContinue) throws OpenLmTransportException {
        // A skipped message returns null without contacting the server. The health check uses
        // version 1, which never exceeds highestAPIVersion, so it is never skipped.
        if (state.skipVersionAbove && message.getAPIVersion() > state.highestAPIVersion) {
            logger.debug("Skip message of version {} for receiver version {}", message.getAPIVersion(), state.highestAPIVersion);
            return null;
        }

        logger.debug("Sending a message");

        try {
            String endpoint = auth.performAuth(httpClient);
            HttpUriRequest request = message.asRestRequest(endpoint);
            if (expectContinue && request instanceof HttpRequestBase) {
                ((HttpRequestBase)request).setConfig(RequestConfig.copy(requestConfig).setExpectContinueEnabled(true).build());
            }

            try (CloseableHttpResponse response = auth.applyTokenAndExecute(request, httpClient)) {
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                logger.debug(statusLine.toString());

                HttpEntity responseEntity = response.getEntity();
                if (statusCode >= 400) {
                    String payload = null;
                    if (responseEntity != null) {
                        payload = EntityUtils.toString(responseEntity);
                        logger.error(payload);

                    }
                    // A 403 drops the token and throws StopTransmittingException, and both catch
                    // blocks below rethrow it unchanged so the caller can stop sending.
                    if (statusCode == 403) {
                        // Drop token to force its update next time
                        auth.dropToken();
                        logger.error("HTTP 403 — entering standby mode. Response: " + payload);
                        throw new StopTransmittingException("HTTP 403: " + payload, statusCode, statusLine.getReasonPhrase());
                    }
                    if (statusCode == 421) {
                        auth.dropEndpoint();
                    }
                    // For example, with highestAPIVersion 2, a 404 for a version 3 message sets
                    // the skip flag: later messages of version 3 or more are dropped, while
                    // version 2 is still sent.
                    if (statusCode == 404 && message.getAPIVersion() > state.highestAPIVersion) {
                        // Skip messages which version is above confirmed only for status 404 (API version does not exist on server)
                        state.skipVersionAbove = true;
                    }
                    throw new OpenLmTransportException(
                            String.format("HTTP Status %s:%s", statusCode, statusLine.getReasonPhrase()),
                            statusCode, statusLine.getReasonPhrase()
                    );
                }

                // Reached only for accepted statuses; sending a version 3 message successfully
                // raises the highest version from 2 to 3.
                state.highestAPIVersion = Math.max(state.highestAPIVersion, message.getAPIVersion());

                if (responseEntity != null) {
                    ContentType contentType = ContentType.get(responseEntity);
                    String mimeType = contentType == null ? null : contentType.getMimeType();
                    // Only the MIME type is compared, so a charset parameter does not matter. Any
                    // other type is logged, and the method then returns null.
                    if (ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(mimeType)) {
                        return ServerResponseMessage.parseJson(responseEntity.getContent());
                    } else {
                        logger.error("JSON is expected, but received " + mimeType);
                    }
                } else {
                    logger.debug("Empty response");
                }
            } catch (StopTransmittingException ste) {
                throw ste;
            } catch (IOException e) {
                // I/O failures, including those while reading the body, clear a cloud endpoint
                // before the outer catch wraps them.
                auth.dropEndpoint();
                logger.error(e.getMessage(), e);
                throw e;
            }
        } catch (StopTransmittingException ste) {
            throw ste;
        } catch(OpenLmTransportException e) {
            throw e;
        } catch (Exception e) {
            // Any other exception, including failures inside performAuth, is logged and wrapped in
            // OpenLmTransportException.
            logger.error(e.getMessage(), e);
            throw new OpenLmTransportException(e.getMessage(), e);
        }
        return null;
    }


    private URIBuilder getReceiverBaseUri() throws URISyntaxException {
        String wsdlLocation = receiver.getSaas().getWsdlLocation();
        // The receiver's wsdl location, minus its query string, is the base for every API path.
        return new URIBuilder(wsdlLocation).removeQuery().clearParameters();
    }

    @Override
    public ServerResponseMessage sendMultipart(IOLMMessage message, File file, String taskId) throws OpenLmTransportException {
        // Sends the message's own request with expect-continue enabled.
        return send(message, true);
    }

    @Override
    public boolean isServerAccessible() throws OpenLmTransportException {
        // send throws for an error status or a failed connection, so any reply, JSON or not,
        // means the server is accessible.
        send(new IOLMMessage() {
            @Override
            public String toXML() {
                return null;
            }

            @Override
            public HttpUriRequest asRestRequest(String destination) {
                return new HttpGet(destination + "/healthCheck");
            }

            @Override
            public int getAPIVersion() {
                return 1;
            }
        });
        return true;
    }

    @Override
    public void shutdown() {
        try {
            if (httpClient != null) {
                httpClient.close();
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }


    @Override
    public void setState(ITransportCarryoverState carryoverState) {
        // Only State from another instance of this class is accepted. Its values are copied into
        // this instance's own State, so later changes do not reach the source, and other state
        // types are ignored.
        if (carryoverState instanceof State) {
            state.highestAPIVersion = ((State)carryoverState).highestAPIVersion;
            state.skipVersionAbove = ((State)carryoverState).skipVersionAbove;
        }
    }


    @Override
    public ITransportCarryoverState getState() {
        return state;
    }

    /**
     * Checks that the server provides a security config. Performs security config loading (examination of connection)
     * @return true when the security config was loaded and false when it's not available
     * @throws IOException when the security config request failed
     */
    public boolean supported() throws IOException {
        try {
            // The config loader is called directly, so a successful check also records the server
            // type and security URL for later sends.
            return auth.loadSecurityConfig(httpClient);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
