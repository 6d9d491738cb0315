/*
 * The cloud connection of a receiver: its endpoint, the client login and the client secret, which
 * is kept encrypted with the scheme of lmsettings.Registry. XStream skips constructors, so every
 * field may be null.
 */
package project.configXml;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import project.lmsettings.Registry;

public class SaasSettings implements Serializable {
    String wsdlLocation;
    private String login;
    private String password;

    public String getWsdlLocation() {
        return wsdlLocation;
    }

    public void setWsdlLocation(String wsdlLocation) {
        this.wsdlLocation = wsdlLocation;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void encryptPasswordAndSet(String plainPassword) {
        this.password = Registry.encryptPassword(plainPassword);
    }

    /**
     * A value that was never encrypted comes back unchanged.
     */
    @JsonIgnore
    public String getDecryptedPassword() {
        return Registry.decryptPassword(password);
    }

    /**
     * The endpoint with the login as user info, e.g. https://client@host:443/api; without a login,
     * the endpoint itself.
     */
    public String getId() {
        if (StringUtils.isBlank(login) || wsdlLocation == null) {
            return wsdlLocation;
        }
        try {
            URI u = new URI(wsdlLocation);
            return new URI(u.getScheme(), login, u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getFragment()).toString();
        } catch (URISyntaxException e) {
            return wsdlLocation;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SaasSettings that = (SaasSettings) o;
        return Objects.equals(wsdlLocation, that.wsdlLocation) && Objects.equals(login, that.login)
                && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(wsdlLocation, login, password);
    }

    @Override
    public String toString() {
        return "SaasSettings{wsdlLocation='" + wsdlLocation + "', login='" + login + "'}";
    }
}
