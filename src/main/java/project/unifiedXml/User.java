/*
 * Holds one USER license session as JAXB attributes: user name, workstation, optional start time,
 * license count, linger time and a borrowed flag. Feature sums numberOfLics into inUse,
 * deduplicates and merges sessions through equals or through keys built from these fields, and
 * calls validate with the owning server and feature.
 */
package project.unifiedXml;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.function.Consumer;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

import tools.TimeZoneTools;

@SuppressWarnings("WeakerAccess")
@XmlRootElement(name = "USER")
public class User implements Serializable {
    private static final long serialVersionUID = -4671236274290920031L;
    public static final String GENERAL_USER = "GeneralUser";

    String name;
    String workstation;
    /**
     * Null when the start is unknown, and then validate skips the start-time check.
     */
    Long startTimeUtc;

    int numberOfLics;

    /**
     * Boxed so that an absent linger_time attribute stays null instead of 0.
     */
    Integer lingerTime;
    boolean borrowed;

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getWorkstation() {
        return workstation;
    }

    public void setWorkstation(String workstation) {
        this.workstation = workstation;
    }

    @XmlAttribute(name = "start_time_utc", required = false)
    public Long getStartTimeUtc() {
        return startTimeUtc;
    }

    public void setStartTimeUtc(Long startTimeUtc) {
        this.startTimeUtc = startTimeUtc;
    }

    /**
     * Converts a local time to UTC milliseconds through TimeZoneTools before storing it.
     */
    public void setStartTime(LocalDateTime time) {
        this.startTimeUtc = TimeZoneTools.localTimeToUTCms(time);
    }

    @XmlAttribute(name = "number_of_lics")
    public int getNumberOfLics() {
        return numberOfLics;
    }

    public void setNumberOfLics(int numberOfLics) {
        this.numberOfLics = numberOfLics;
    }

    @XmlAttribute(name = "linger_time")
    public Integer getLingerTime() {
        return lingerTime;
    }

    public void setLingerTime(Integer lingerTime) {
        this.lingerTime = lingerTime;
    }

    @XmlAttribute
    public boolean isBorrowed() {
        return borrowed;
    }

    public void setBorrowed(boolean borrowed) {
        this.borrowed = borrowed;
    }

    @Override
    public String toString() {
        return "User{" +
               "name='" + name + '\'' +
               ", workstation='" + workstation + '\'' +
               ", startTimeUtc=" + startTimeUtc +
               ", numberOfLics=" + numberOfLics +
               ", lingerTime=" + lingerTime +
               ", borrowed=" + borrowed +
               '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        User user = (User) o;
        return numberOfLics == user.numberOfLics && Objects.equals(lingerTime, user.lingerTime) && borrowed == user.borrowed && Objects.equals(name, user.name) && Objects.equals(workstation, user.workstation) && Objects.equals(startTimeUtc, user.startTimeUtc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, workstation, startTimeUtc, numberOfLics, lingerTime, borrowed);
    }

    /**
     * Needs at least one of name or workstation and a count of 1 or more. The start time must not
     * be later than the server's request time: a start of 5000 with a request time of 4000 is
     * reported, with both values printed as instants.
     */
    public void validate(Server server, Feature feature, Consumer<String> errorConsumer) {
        if (StringUtils.isBlank(name) && StringUtils.isBlank(workstation)) {
            errorConsumer.accept("No user nor workstation name is in session");
        }
        if (numberOfLics <=0 ) {
            errorConsumer.accept("Number of licenses is not set for " + this.name + "@" + this.workstation);
        }
        if (startTimeUtc != null) {
            if (server.getRequestTimeUtc() < startTimeUtc) {
                errorConsumer.accept(String.format("Invalid session start time for %s@%s start time %s > sampling time %s",
                        this.name,
                        this.workstation,
                        Instant.ofEpochMilli(startTimeUtc),
                        Instant.ofEpochMilli(server.getRequestTimeUtc())));
            }

        }
    }
}
