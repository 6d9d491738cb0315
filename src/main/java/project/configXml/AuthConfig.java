/*
 * Reads a cloud authorization file into a bean. parse reads the whole input, tries
 * AuthFileDecryptor and falls back to the raw text. It then maps the JSON with Jackson, ignoring
 * unknown keys and matching names without regard to case. getConnectionEndpoint chooses the
 * address a receiver should use, and isBrokerType checks the client type.
 */
package project.configXml;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.authfile.AuthFileDecryptor;

public class AuthConfig {
    private static final Logger logger = LoggerFactory.getLogger(AuthConfig.class);

    @JsonAlias("CloudLocation")
    String cloudLocation;
    @JsonAlias("BaseUrl")
    String baseUrl;
    @JsonAlias("ClientType")
    String clientType;
    @JsonAlias("ClientId")
    String clientId;
    /**
     * The JSON key may be either Secret or ClientSecret.
     */
    @JsonAlias({"Secret", "ClientSecret"})
    String clientSecret;

    public String getCloudLocation() {
        return cloudLocation;
    }

    public void setCloudLocation(String cloudLocation) {
        this.cloudLocation = cloudLocation;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    /**
     * CloudLocation wins over BaseUrl. For example, with no CloudLocation and BaseUrl "X", the
     * result is "X/api/broker-hub", because the suffix is appended without normalization. With
     * neither value present the result is null.
     */
    public String getConnectionEndpoint() {
        if (this.cloudLocation != null) {
            return cloudLocation;
        } else if (this.baseUrl != null) {
            return baseUrl + "/api/broker-hub";
        } else {
            return null;
        }
    }

    public static AuthConfig parse(Reader reader) throws IOException {
        // The entire input is read into memory before any decoding.
        String content = IOUtils.toString(reader);
        // If the content is encrypted, use preliminary decrypt. Otherwise, leave the content as is.
        try {
            content = AuthFileDecryptor.decrypt(content);
        } catch (Exception e) {
            logger.debug("Auth file decryption failed, falling back to plain text parsing: {}", e.getMessage());
        }
        // A new mapper is built for each call; because unknown properties are ignored, files with
        // extra keys still parse.
        return new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
                .readValue(content, AuthConfig.class);
    }

    public boolean isBrokerType() {
        // A missing ClientType counts as broker, and the comparison ignores case.
        return clientType == null || "Broker".equalsIgnoreCase(clientType);
    }
}
