/*
 * Authorizes outgoing HTTP requests with an OAuth bearer token obtained through the
 * client-credentials grant. The client id, secret, scope and token endpoint are read once from
 * properties. doAuth fetches a new token through the caller's HTTP client whenever none is cached
 * or the cached one has expired, then sets the Authorization header on the request. The token and
 * its expiry time are instance state shared by all calls on one object.
 */
package project.configXml;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthCommandAuthImpl implements HTTPCommandAuth {
    private static final Logger logger = LoggerFactory.getLogger(OAuthCommandAuthImpl.class);
    private final String clientID;
    private final String clientSecret;
    private final String scope;
    private final String securityUrl;
    /**
     * Null until the first doAuth call; replaced on each refresh.
     */
    private String token;
    /**
     * Absolute expiry in epoch milliseconds; 0 until a token has been fetched.
     */
    private long tokenExpireTime;

    public OAuthCommandAuthImpl(Properties properties) {
        clientID = properties.getProperty("oauth.client_id");
        clientSecret = properties.getProperty("oauth.client_secret");
        scope = properties.getProperty("oauth.scope");
        securityUrl = properties.getProperty("token.url");
    }

    @Override
    public HttpUriRequest doAuth(HttpUriRequest request, CloseableHttpClient client) throws IOException {
        if (tokenExpired()) {
            logger.info("Security token is empty or expired.");
            token = updateToken(client);
        }

        applyToken(request);

        return request;
    }

    private boolean tokenExpired() {
        // There is no safety margin, so a cached token is reused right up to its stated expiry
        // millisecond.
        return token == null || tokenExpireTime <= System.currentTimeMillis();
    }

    protected void applyToken(HttpUriRequest request) {
        // setHeader replaces any existing Authorization header instead of adding a second one.
        request.setHeader("Authorization", "Bearer " + token);
    }


    private String updateToken(CloseableHttpClient client) throws IOException {
        logger.debug("Updating token");
        List<NameValuePair> nvps = new ArrayList<>();
        nvps.add(new BasicNameValuePair("client_id", clientID));
        nvps.add(new BasicNameValuePair("client_secret", clientSecret));
        nvps.add(new BasicNameValuePair("scope", scope));
        nvps.add(new BasicNameValuePair("grant_type", "client_credentials"));
        HttpPost post = new HttpPost(securityUrl);
        // The parameters are sent as an application/x-www-form-urlencoded body encoded in UTF-8.
        post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        logger.debug("About to request token");
        // try-with-resources closes the response, which releases the connection back to the
        // client.
        try (CloseableHttpResponse response = client.execute(post)) {

            HttpEntity entity = response.getEntity();
            logger.debug("Got a response");
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(entity.getContent());

            // A response without access_token fails with RuntimeException, carrying the server's
            // error text when present. The HTTP status code itself is not checked.
            if (!root.has("access_token")) {
                if (root.has("error")) {
                    throw new RuntimeException("Broker OAuth authentication failed: " + root.get("error").asText());
                } else {
                    throw new RuntimeException("Broker OAuth authentication failed. No access_token found in JSON response");
                }
            }

            logger.debug("access_token found");
            token = root.get("access_token").textValue();

            // expires_in is given in seconds; without it the token counts as expired at once, so
            // the next request fetches a new one
            int expiresIn = root.path("expires_in").intValue();
            // The 1000L factor makes the product a long, so large values cannot overflow int. For
            // example, expires_in 3600 gives now plus 3,600,000 ms.
            tokenExpireTime = System.currentTimeMillis() + expiresIn * 1000L;

            root.get("token_type").textValue();
            return token;
        }
    }
}
