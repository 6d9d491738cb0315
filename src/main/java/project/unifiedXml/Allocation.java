/*
 * Holds one ALLOCATION element as JAXB attributes: a name, a workstation, an optional start time
 * and a license count. Feature.normalize reads numberOfLics directly and sums it over a feature's
 * allocations to set Feature.allocated. Equality and hashing cover all four fields.
 */
package project.unifiedXml;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ALLOCATION")
public class Allocation implements Serializable {
    private static final long serialVersionUID = -4671236274290920031L;
    String name;
    String workstation;
    /**
     * Boxed so that a missing start_time_utc attribute stays null; the attribute is declared not
     * required.
     */
    Long startTimeUtc;

    /**
     * Package-private and read directly by Feature.normalize. With allocations of 1 and 4
     * licenses, the feature's allocated count becomes 5.
     */
    int numberOfLics;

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

    @XmlAttribute(name = "number_of_lics")
    public int getNumberOfLics() {
        return numberOfLics;
    }

    public void setNumberOfLics(int numberOfLics) {
        this.numberOfLics = numberOfLics;
    }

    @Override
    public String toString() {
        return "User{" +
               "name='" + name + '\'' +
               ", workstation='" + workstation + '\'' +
               ", startTimeUtc=" + startTimeUtc +
               ", numberOfLics=" + numberOfLics +
               '}';
    }

    /**
     * Compares all four fields with null-tolerant checks, so two allocations that differ only in
     * start time are distinct, and hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Allocation allocation = (Allocation) o;
        return numberOfLics == allocation.numberOfLics && Objects.equals(name, allocation.name) && Objects.equals(workstation, allocation.workstation) && Objects.equals(startTimeUtc, allocation.startTimeUtc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, workstation, startTimeUtc, numberOfLics);
    }
}
