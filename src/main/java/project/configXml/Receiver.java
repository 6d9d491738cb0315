/*
 * Holds one receiver's connection and buffering settings, keeping the URL inside a lazily created
 * SaasSettings object. Boxed fields may read null, and their getters then return defaults, clamped
 * where a range exists. getSaas moves the deprecated receiverUrl value into SaasSettings on first
 * use and clears it afterwards. Host, port and path are always derived by parsing that URL.
 * getEntryId builds a buffer name on first call and compares it with the other receivers in
 * ConfigFile.Instance(), adding a counter until no other receiver uses it.
 */
package project.configXml;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Objects;

import org.slf4j.LoggerFactory;

public class Receiver implements Serializable {
    @Deprecated
    private  String       receiverUrl = DEFAULT_URL;
    public static final int DEFAULT_PORT = 5015;
    public static final int OLD_PORT = 7016;

    private static final String   DEFAULT_URL            = "http://localhost:" + DEFAULT_PORT;
    @JsonSerialize(using = ReceiverStateAsBooleanSerializer.class)
    private              ReceiverState      isActive           = ReceiverState.ACTIVE;
    private              Boolean    activateBuffering = true;
    private              Integer    maxNumberOfMessagesInBuffer = DEFAULT_MESSAGE_PER_BUFFER;
    private              Integer    maxBufferFileSizeKB = DEFAULT_BUFFER_FILE_SIZE;
    private              Integer    maxBufferAgeDays;
    private              Integer    sendingTimeOut = 45;

    /**
     * Identifier used to name this receiver's buffer; kept unique among the configured receivers.
     */
    private String entryId;

    private static final int DEFAULT_MESSAGE_PER_BUFFER = 1000;
    private static final int DEFAULT_BUFFER_FILE_SIZE = 3072;
    private static final int DEFAULT_MAX_BUFFER_AGE_DAYS = 10;
    private static final int MIN_BUFFER_AGE_DAYS = 1;
    private static final int MAX_BUFFER_AGE_DAYS = 30;

    private SaasSettings saas;

    /**
     * The URL starts as the default local address on DEFAULT_PORT, taken from receiverUrl when
     * getSaas first runs.
     */
    public Receiver() {
    }

    public Receiver(String serverName, String port, boolean ssl) {
        this.setReceiverUrl(serverName, port, ssl);
    }

    public Receiver(String serverName, boolean ssl) {
        this(serverName, String.valueOf(DEFAULT_PORT), ssl);
    }

    public Receiver(String receiverUrl) {
        // getSaas first seeds the settings with the default URL, and the given URL then replaces
        // it.
        this.getSaas().setWsdlLocation(receiverUrl);
    }

    public Receiver(Receiver data) {
        // The SaasSettings instance is shared rather than copied, so a URL change on either
        // receiver is seen by both; getSaas first moves a URL still held in receiverUrl into it.
        saas = data.getSaas();
        sendingTimeOut = data.sendingTimeOut;
        isActive = data.isActive;
        activateBuffering = data.activateBuffering;
        maxNumberOfMessagesInBuffer = data.maxNumberOfMessagesInBuffer;
        maxBufferFileSizeKB = data.maxBufferFileSizeKB;
        maxBufferAgeDays = data.maxBufferAgeDays;
        entryId = data.entryId;
    }

    public String getReceiverUrl() {
        return getSaas().getWsdlLocation();
    }

    public void setReceiverUrl(String url) {
        getSaas().setWsdlLocation(url);
    }

    public void setSendingTimeOut(int sendingTimeOut) {
        this.sendingTimeOut = sendingTimeOut;
    }

    public int getSendingTimeOut() {
        // A null left by a deserializer reads as the 45 second default.
        return (sendingTimeOut == null ? 45 : sendingTimeOut);
    }

    /**
     * Keeps the current protocol and host and replaces port and path; for example, an https URL on
     * port 5015 with switchUrl(7016, "/x") becomes the same host on 7016 with path /x.
     */
    public void switchUrl(int port, String file) {
        try {
            URL url = new URL(getReceiverUrl());
            setReceiverUrl(new URL(url.getProtocol(), url.getHost(), port, file).toString());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public void setReceiverUrl(String serverName, String port, boolean ssl) {
        SaasSettings saas = getSaas();
        // The host is everything before the first '/'; the remainder, slash included, is appended
        // after the port.
        if (serverName.contains("/")) {
            int idx = serverName.indexOf('/');
            String host = serverName.substring(0, idx);
            String path = serverName.substring(idx);

            saas.setWsdlLocation((ssl ? "https" : "http") + "://" + host + ":" + port + path);
        } else {
            saas.setWsdlLocation((ssl ? "https" : "http") + "://" + serverName + ":" + port);
        }
    }

    public boolean isActive() {
        // Only DISABLED counts as inactive, so STANDBY reports true.
        return !this.isActive.equals(ReceiverState.DISABLED);
    }

    public void setActive(boolean selected) {
        // true becomes "true", which matches ACTIVE's XML value; false matches DISABLED.
        this.isActive = ReceiverState.parse(String.valueOf(selected));
    }

    public void setActive(String selected) {
        this.isActive = ReceiverState.parse(selected);
    }

    public void setActive(ReceiverState receiverState) {
        this.isActive = receiverState;
    }

    public SaasSettings getSaas() {
        // The seed comes from receiverUrl, so an instance built without saas still keeps the URL
        // it was given.
        if (this.saas == null) {
            this.saas = new SaasSettings();
            this.saas.wsdlLocation = this.receiverUrl;
        }
        this.receiverUrl = null;
        return saas;
    }

    public boolean isActivateBuffering() {
        // A null flag counts as enabled.
        return this.activateBuffering == null || this.activateBuffering;
    }

    public void setActivateBuffering(boolean activateBuffering) {
        this.activateBuffering = activateBuffering;
    }

    public int getMaxNumberOfMessagesInBuffer() {
        return this.maxNumberOfMessagesInBuffer == null ? DEFAULT_MESSAGE_PER_BUFFER : this.maxNumberOfMessagesInBuffer;
    }

    public void setMaxNumberOfMessagesInBuffer(int maxNumberOfMessagesInBuffer) {
        this.maxNumberOfMessagesInBuffer = maxNumberOfMessagesInBuffer;
    }

    public int getMaxBufferFileSizeKB() {
        return this.maxBufferFileSizeKB == null ? DEFAULT_BUFFER_FILE_SIZE : this.maxBufferFileSizeKB;
    }

    public void setMaxBufferFileSizeKB(int maxBufferFileSizeKB) {
        this.maxBufferFileSizeKB = maxBufferFileSizeKB;
    }

    public int getMaxBufferAgeDays() {
        final int raw = maxBufferAgeDays == null ? DEFAULT_MAX_BUFFER_AGE_DAYS : maxBufferAgeDays;
        // Clamps to 1..30 days: null gives 10, 0 gives 1, 45 gives 30.
        return Math.max(MIN_BUFFER_AGE_DAYS, Math.min(MAX_BUFFER_AGE_DAYS, raw));
    }

    public void setMaxBufferAgeDays(int maxBufferAgeDays) {
        this.maxBufferAgeDays = maxBufferAgeDays;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    /**
     * Synchronized, so concurrent first calls compute and store one name.
     */
    public synchronized String getEntryId() {
        if (entryId == null) {
            entryId = createBufferName();
        }

        return entryId;
    }

    private String createBufferName() {
        String entityId;
        int duplicateNum = 0;
        // Each pass rebuilds the base name, so suffixes never pile up: if host_5015 is taken the
        // next try is host_5015_1, then host_5015_2.
        do {
            if (saas == null) {
                entityId = String.join("_", getHost(), getPort());
            } else {
                String id = saas.getId();
                try {
                    URI u = new URI(id);
                    URL url = u.toURL();
                    // The name is user info, host and port joined by '_'; a missing port is filled
                    // in by scheme, for example 443 for https.
                    entityId = String.join("_", u.getUserInfo(), u.getHost(), findPort(url));
                } catch (URISyntaxException | MalformedURLException e) {
                    // Any failure to parse the id as a URL is logged and aborts naming.
                    LoggerFactory.getLogger(this.getClass()).error(e.getMessage(), e);
                    throw new RuntimeException(e);
                }
            }

            if (duplicateNum > 0) {
                entityId = entityId + "_" + duplicateNum;
            }

            duplicateNum++;
        } while (!isUnique(entityId));

        return entityId;
    }

    private boolean isUnique(String entityId) {
        // Compares the raw entryId fields, case-insensitively, skipping this instance by identity;
        // receivers whose name is still null never conflict.
        final List<Receiver> receivers = ConfigFile.Instance().getReceivers();
        for (Receiver receiver : receivers) {
            if (receiver == this) {
                continue;
            }

            if (entityId.equalsIgnoreCase(receiver.entryId)) {
                return false;
            }
        }

        return true;
    }

    public String getUILink() {
        return getSaas().getWsdlLocation();
    }

    public String getPort() {
        try {
            return findPort(new URL(getReceiverUrl()));
        } catch (MalformedURLException e) {
            LoggerFactory.getLogger(this.getClass()).error(e.getMessage(), e);
            // An unparsable URL falls back to DEFAULT_PORT after logging.
            return String.valueOf(DEFAULT_PORT);
        }
    }

    private String findPort(URL url) {
        int port = url.getPort();
        // URL.getPort returns -1 when no port is written, so the scheme's standard port is used
        // instead.
        if (port < 0) {
            if ("http".equalsIgnoreCase(url.getProtocol())) {
                return "80";
            }
            if ("https".equalsIgnoreCase(url.getProtocol())) {
                return "443";
            }
            throw new IllegalStateException("URL has no port and it's not HTTP/HTTPS " + url);
        } else {
            return String.valueOf(port);
        }
    }

    public String getHost() {
        String host;
        try {
            host = new URL(this.getReceiverUrl()).getHost();
        } catch (MalformedURLException e) {
            LoggerFactory.getLogger(this.getClass()).error(e.getMessage(), e);
            // An unparsable URL yields "localhost" after logging.
            host = "localhost";
        }
        return host;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Receiver receiver = (Receiver) o;
        // Receivers holding settings compare by those settings alone; only when both have none are
        // host and port compared.
        return (saas != null && Objects.equals(saas, receiver.saas))
                || (saas == null
                && receiver.saas == null
                && Objects.equals(getHost(), receiver.getHost())
                && Objects.equals(getPort(), receiver.getPort())
        );
    }

    @Override
    public int hashCode() {
        return Objects.hash(saas, getHost(), getPort());
    }

    @Override
    public String toString() {
        return "Receiver{" +
                "saas=" + saas +
                ", receiverUrl='" + getReceiverUrl() + '\'' +
                ", entryId='" + entryId + '\'' +
                '}';
    }

    public String getDisplayName() {
        // For example host:5015 when ACTIVE, or host:5015 (standby) for any other state.
        return getHost() + ':' + getPort() + (isActive.equals(ReceiverState.ACTIVE) ? "" : " (" + isActive.name().toLowerCase() + ")");
    }

    void convertBufferSize() {
        // Both checks use the getters, so null fields count as defaults.
        boolean defaultMaxMessaged = getMaxNumberOfMessagesInBuffer() == DEFAULT_MESSAGE_PER_BUFFER;
        boolean defaultBufferFileSize = getMaxBufferFileSizeKB() == DEFAULT_BUFFER_FILE_SIZE;

        // For example, a message limit of 500 with the default file size becomes a 1500 KB file
        // limit; if the file size was already changed, it is left alone.
        if (!defaultMaxMessaged && defaultBufferFileSize) {
            // Derive the file size limit from a customized message limit, 3 KB per message
            setMaxBufferFileSizeKB(getMaxNumberOfMessagesInBuffer() * 3);
        }
    }

    public boolean isDefaultPort() {
        try {
            // A URL with no explicit port gives -1, so this returns false.
            int port = new URL(getReceiverUrl()).getPort();
            return isDefaultPort(port);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isDefaultPort(int port) {
        // Both the current and the older port number count as default.
        return port == DEFAULT_PORT
                || port == OLD_PORT
                ;
    }

    public static Receiver createReceiver(boolean saas) {
        Receiver newReceiver = new Receiver();
        if (saas) {
            SaasSettings saasSettings = newReceiver.getSaas();
            saasSettings.setWsdlLocation("https://cloud.receiver.example");
        } else {
            newReceiver.setReceiverUrl("localhost", String.valueOf(DEFAULT_PORT), false);
        }
        return newReceiver;
    }

    public String getFile() {
        try {
            return new URL(this.getReceiverUrl()).getFile();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public ReceiverState getState() {
        return isActive;
    }

    static class ReceiverStateAsBooleanSerializer extends JsonSerializer<ReceiverState> {
        @Override
        public void serialize(ReceiverState value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // STANDBY and ACTIVE both serialize as true, so the JSON form only keeps whether the
            // receiver is DISABLED.
            gen.writeBoolean(value != ReceiverState.DISABLED);
        }
    }
}
