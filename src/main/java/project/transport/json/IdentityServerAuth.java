/*
 * Gets a bearer token and an API endpoint for a server, caches them, and attaches the token to
 * later requests. performAuth runs the steps in order. First it reads the security config from the
 * base URI, which says whether the server is cloud or on-premises, whether a token is needed and
 * where to ask for it. Next it requests a client-credentials token when none is cached or the
 * cached one has expired. Last, for cloud servers, it uses that token to ask the server for its
 * exact endpoint. applyTokenAndExecute clears the cached token or endpoint on error statuses, so
 * the next performAuth call fetches them again.
 */
package project.transport.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.transport.StopTransmittingException;

import tools.LogTools;

public class IdentityServerAuth {
    private static final Logger logger = LoggerFactory.getLogger(IdentityServerAuth.class);


    private final String clientId;
    private final String clientSecret;
    private final URI serverBaseURI;

    /**
     * Set by which key casing the security config uses: "useSecurity" means cloud and
     * "UseSecurity" means on-premises. It stays false until a config has been parsed.
     */
    private boolean cloud;
    private String token;
    /**
     * Absolute expiry in epoch milliseconds. It is 0 when the token reply had no expires_in, and
     * performAuth then falls back to the token's own exp claim.
     */
    private long tokenExpireTime;
    /**
     * For on-premises servers this is the base URI, set while the config is parsed. For cloud
     * servers it is fetched from the server and cleared by dropEndpoint so that it is fetched
     * again.
     */
    private String endpoint;
    /**
     * Defaults to true, so a token is requested and a header sent until a parsed config turns
     * security off.
     */
    private boolean securityRequired = true;
    /**
     * Also marks whether the config is loaded, because performAuth reloads the config whenever
     * this is null. When the config turns security off it stays null, so the config is fetched
     * again on every performAuth call.
     */
    private String securityUrl;

    public IdentityServerAuth(URI serverBaseURI, String clientId, String clientSecret) {
        this.serverBaseURI = serverBaseURI;
        this.clientId = clientId;
        this.clientSecret = clientSecret;

    }

    /**
     * Returns endpoint of Open LM API (OLM instance) authenticated and ready for use.
     * Performs security configuration loading, token update and OLM instance disambiguation.
     * @throws StopTransmittingException if authentication with credentials provided in config is rejected by server (token update fails with error "invalid_client")
     */
    public String performAuth(CloseableHttpClient client) throws IOException, URISyntaxException, StopTransmittingException {
        // This is also null after a failed token update, because updateToken clears securityUrl,
        // so the config is reread before the retry.
        if (securityUrl == null) {
            // A false return (no config available) leaves securityUrl null while securityRequired
            // is still true, so updateToken below throws an IOException about the missing security
            // URL.
            loadSecurityConfig(client);
        }

        if (securityRequired && tokenExpired()) {
            try {
                // Wire logging is off while the form with the client secret and the token reply
                // pass through the client, and the finally block turns it back on even when
                // updateToken throws.
                LogTools.disableHttpWireLog();
                this.token = updateToken(client);
            } finally {
                LogTools.enableHttpWireLog();
            }

            // updateToken leaves this at 0 when the reply lacks expires_in, and parseToken then
            // derives the expiry from the token payload.
            if (tokenExpireTime == 0) {
                logger.debug("Token expiration is not defined in JSON. Let's try to parse token itself");
                parseToken(token);
            }
        }

        // Only cloud servers need this lookup. If it fails, the token is cleared as well, so the
        // next call asks for a fresh token before trying again.
        if (endpoint == null && cloud) {
            try {
                endpoint = updateEndpoint(client);
                logger.info("OLM endpoint: " + endpoint);
            } catch (Exception e) {
                logger.error("Endpoint retrieval failed" + e.getMessage(), e);
                this.token = null;
                throw e;
            }
        }

        return endpoint;
    }

    boolean loadSecurityConfig(CloseableHttpClient client) throws IOException, URISyntaxException {
        logger.debug("Load security config");
        // The config path is appended to the base URI's own path, so a base path /app gives the
        // path /app/api/v1.0/config/security-url.
        URI uri = new URIBuilder(serverBaseURI).setPath(serverBaseURI.getPath() + "/api/v1.0/config/security-url").build();
        HttpGet get = new HttpGet(uri);

        try (CloseableHttpResponse response = client.execute(get)) {
            HttpEntity entity = response.getEntity();
            StatusLine statusLine = response.getStatusLine();
            // A status of 400 or above, or a reply with no body, counts as "no config": the body
            // is logged and false is returned instead of an exception.
            if (entity == null || statusLine.getStatusCode() >= 400) {
                logger.info(String.format("No security config available at %s %s %s. Response: %s", serverBaseURI, statusLine.getStatusCode(),
                        statusLine.getReasonPhrase(), entity == null ? null : EntityUtils.toString(entity)));
                return false;
            }
            try {
                InputStream content = entity.getContent();
                parseSecurityConfig(content);
                return true;
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new IOException("Failed to load security config: " + uri, e);
        }
    }

    /**
     * If both key casings are present, the later check wins and the server is treated as
     * on-premises. The chosen casing is then used for both the flag and the URL, so a cloud reply
     * with the flag true must hold securityUrl and an on-premises one SecurityUrl.
     */
    private void parseSecurityConfig(InputStream content) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode root = objectMapper.readTree(content);
        if (root.has("useSecurity")) { // cloud
            cloud = true;
        }
        if (root.has("UseSecurity")) { // on-premises
            cloud = false;
        }

        securityRequired = cloud ? root.get("useSecurity").asBoolean() : root.get("UseSecurity").asBoolean();

        if (securityRequired) {
            securityUrl = cloud? root.get("securityUrl").asText() : root.get("SecurityUrl").asText();
        }
        if (!cloud) {
            endpoint = serverBaseURI.toString();
            // for on-premises we know exact endpoint,
            // so just pass it back in order to indicate that performAuth() returned successfully
        }
    }

    /**
     * Replaces any existing Authorization header, and does nothing once a config has turned
     * security off.
     */
    protected void applyToken(HttpUriRequest request) {
        if (!securityRequired) return;

        request.setHeader("Authorization", "Bearer " + token);
    }

    /**
     * Called only after the token step, so the lookup carries the token. The whole body of a 200
     * reply is returned as the endpoint. For any other status, the error text is the reason phrase
     * when the body is blank, the first ErrorMessages entry when the body is JSON with that array,
     * and the raw body otherwise.
     */
    private String updateEndpoint(CloseableHttpClient client) throws URISyntaxException, IOException {
        URI uri = new URIBuilder(serverBaseURI).setPath(serverBaseURI.getPath() + "/api/v1.0/config/server-url").build();
        HttpGet get = new HttpGet(uri);
        applyToken(get);
        try (CloseableHttpResponse response = client.execute(get)) {
            String responseBody = EntityUtils.toString(response.getEntity());
            if (response.getStatusLine().getStatusCode() != 200) {
                String error = responseBody;
                if (StringUtils.isBlank(error)) {
                    error = response.getStatusLine().getReasonPhrase();
                } else {
                    try {
                        ObjectMapper objectMapper = new ObjectMapper();
                        JsonNode node = objectMapper.readTree(responseBody);
                        JsonNode errorMessages = node.get("ErrorMessages");
                        if (errorMessages != null && errorMessages.size() > 0) {
                            error = errorMessages.get(0).textValue();
                        }
                    } catch (JsonProcessingException e) {
                        logger.warn("Server response is not JSON: " + responseBody);
                    }
                }
                // This IOException is caught below like a request failure, logged, and wrapped
                // with the lookup URI.
                throw new IOException(error);
            }

            return responseBody;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new IOException("Failed to load exact server location: " + uri, e);
        }
    }

    String updateToken(CloseableHttpClient client) throws IOException, URISyntaxException, StopTransmittingException {
        logger.debug("Updating token");

        if (securityUrl == null) {
            throw new IOException("Cannot update token: security URL is null. Security config may have failed to load.");
        }

        // As with the config paths, /connect/token is appended to the security URL's own path; for
        // example, a path /id becomes /id/connect/token.
        URI uri = new URIBuilder(securityUrl).setPath(new URI(securityUrl).getPath() + "/connect/token").build();

        // Client-credentials grant: the id, secret and grant type are sent url-encoded in the POST
        // body.
        List<NameValuePair> nvps = new ArrayList<>();
        nvps.add(new BasicNameValuePair("client_id", clientId));
        nvps.add(new BasicNameValuePair("client_secret", clientSecret));
        nvps.add(new BasicNameValuePair("grant_type", "client_credentials"));

        HttpPost post = new HttpPost(uri);
        post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        logger.debug("About to request token from " + uri.toString());
        try (CloseableHttpResponse response = client.execute(post)) {
            HttpEntity entity = response.getEntity();
            logger.debug("Got a response");
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode root = objectMapper.readTree(entity.getContent());
            // "invalid_client" becomes StopTransmittingException, so the caller stops rather than
            // retrying with rejected credentials. Any other text error becomes an IOException. A
            // non-text error value falls through to the access_token check.
            if (root.has("error")) {
                JsonNode errorNode = root.get("error");
                if (errorNode.isTextual()) {
                    String error = errorNode.textValue();
                    if ("invalid_client".equals(error)) {
                        throw new StopTransmittingException(error);
                    }
                    throw new IOException(error);
                }
            }
            if (logger.isTraceEnabled()) {
                logger.trace(root.asText());
            }
            if (!root.has("access_token")) {
                throw new IOException("No access_token found in JSON response");
            }
            logger.debug("access_token found");
            this.token = root.get("access_token").textValue();
            // The expiry is reset before expires_in is read, so an expiry left from an earlier
            // token never carries over. For example, expires_in 3600 gives the current time plus
            // 3,600,000 ms.
            tokenExpireTime = 0;
            JsonNode expiresIn = root.get("expires_in");
            if (expiresIn != null) {
                int seconds = expiresIn.intValue();
                tokenExpireTime = System.currentTimeMillis() + (seconds * 1000L);
            } else {
                logger.info("expires_in is not defined for access_token");
            }
            return token;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            // Reset saved security URL in order to reload security config next time,
            // because security URL may be changed by this time
            securityUrl = null;
            throw e;
        }
    }


    /**
     * The stored absolute time is compared with the current clock, so an expiry of 0 always counts
     * as expired.
     */
    private boolean tokenExpired() {
        if (token == null) {
            logger.debug("Security token is empty");
            return true;
        }
        if (tokenExpireTime <= System.currentTimeMillis()) {
            logger.debug("Security token is expired at " + tokenExpireTime);
            return true;
        }
        return false;
    }


    /**
     * The token is read as dot-separated segments. The second segment is base64url-decoded as
     * JSON, and its exp claim, in seconds, becomes the expiry in milliseconds; for example, exp
     * 100 gives 100000.
     */
    private void parseToken(String tok) throws IOException {
        // Let's try to decode token itself
        String[] splitted = tok.split("\\.");
        String base64EncodedBody = splitted[1];
        Base64.Decoder decoder = Base64.getUrlDecoder();
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode payload = objectMapper.readTree(decoder.decode(base64EncodedBody));
        this.tokenExpireTime = payload.get("exp").asLong() * 1000;
    }


    /**
     * Forces a new token request on the next performAuth call, while the endpoint and the config
     * are kept.
     */
    public void dropToken() {
        token = null;
    }

    /**
     * The on-premises endpoint is the fixed base URI, so only a cloud endpoint is cleared and
     * looked up again.
     */
    public void dropEndpoint() {
        if (cloud) {
            endpoint = null;
        }
    }

    /**
     * The caller owns the returned response and must close it. Any status of 400 or more clears a
     * cloud endpoint, and 401 also clears the token, so the next performAuth redoes both steps.
     * The response is returned whatever its status.
     */
    public CloseableHttpResponse applyTokenAndExecute(HttpUriRequest request, CloseableHttpClient httpClient) throws IOException {
        applyToken(request);
        CloseableHttpResponse response = httpClient.execute(request);
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        if (statusCode >= 400) {
            dropEndpoint();
            if (statusCode == 401) {
                dropToken();
            }
        }
        return response;
    }

    /**
     * With a URL set here, performAuth skips the config load and updateToken posts to this URL.
     */
    void setSecurityUrl(String securityUrl) {
        this.securityUrl = securityUrl;
    }
}
