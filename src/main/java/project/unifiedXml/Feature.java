/*
 * Holds one licensed FEATURE as JAXB attributes (counts, expiry, type, version), with nested USER
 * sessions and ALLOCATION records. normalize derives inUse and allocated from the children, and
 * validate reports problems through a callback instead of throwing, passing the owning Server down
 * to User.validate. The merge methods collapse sessions in users that share a key and keep the one
 * that started earliest. The users and allocations lists stay null until the first add or set.
 */
package project.unifiedXml;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

import tools.TimeZoneTools;

@XmlRootElement(name = "FEATURE")
public class Feature implements Serializable {

    private static final long serialVersionUID = -4398137567839922162L;

    String name;
    String productName;
    String vendor;
    /**
     * Kept as a string so it can hold empty, the word "permanent" or a numeric millisecond value;
     * isValidExpDateUtc accepts exactly these forms.
     */
    String expDateUtc;
    int total;
    int allocated;
    int inUse;
    String licenseType;
    String version;
    String additionalKey;

    List<User> users;
    List<Allocation> allocations;

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute(name = "product_name")
    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    @XmlAttribute
    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @XmlAttribute(name = "exp_date_utc")
    public String getExpDateUtc() {
        return expDateUtc;
    }

    public void setExpDateUtc(String expDateUtc) {
        this.expDateUtc = expDateUtc;
    }

    /**
     * Stores the decimal text of the value, so 12345 becomes "12345", which passes the numeric
     * check in validate.
     */
    public void setExpDateUtc(long expDateUtc) {
        this.expDateUtc = String.valueOf(expDateUtc);
    }

    /**
     * Converts the local time with TimeZoneTools.localTimeToUTCms and stores the result through
     * the long overload.
     */
    public void setExpDateUtc(LocalDateTime expDateUtc) {
        setExpDateUtc(TimeZoneTools.localTimeToUTCms(expDateUtc));
    }

    /**
     * Expands the date to its last second, 23:59:59, before conversion, so the expiry covers the
     * whole of that day.
     */
    public void setExpDateUtc(LocalDate expDateUtc) {
        setExpDateUtc(expDateUtc.atTime(23, 59, 59));
    }

    @XmlAttribute
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @XmlAttribute
    public int getAllocated() {
        return allocated;
    }

    public void setAllocated(int allocated) {
        this.allocated = allocated;
    }

    @XmlAttribute
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @XmlAttribute(name = "additional_key")
    public String getAdditionalKey() {
        return additionalKey;
    }

    public void setAdditionalKey(String additionalKey) {
        this.additionalKey = additionalKey;
    }

    @XmlAttribute(name = "inuse")
    public int getInUse() {
        return inUse;
    }

    public void setInUse(int inUse) {
        this.inUse = inUse;
    }

    @XmlAttribute(name = "license_type")
    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    @XmlElement(name = "USER")
    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    @XmlElement(name = "ALLOCATION")
    public List<Allocation> getAllocations() {
        return allocations;
    }

    public void setAllocations(List<Allocation> allocations) {
        this.allocations = allocations;
    }

    @Override
    public String toString() {
        return "Feature{" +
               "name='" + name + '\'' +
               ", vendor='" + vendor + '\'' +
               ", expDateUtc=" + expDateUtc +
               ", additionalKey=" + additionalKey +
               ", total=" + total +
               ", inUse=" + inUse +
               ", licenseType='" + licenseType + '\'' +
               ", users=" + users +
               ", allocations=" + allocations +
               '}';
    }

    /**
     * Creates the list on first use, so a feature that has no sessions keeps users as null.
     */
    public void add(User u) {
        if (users == null) {
            users = new ArrayList<>();
        }
        users.add(u);
    }

    public void add(Allocation a) {
        if (allocations == null) {
            allocations = new ArrayList<>();
        }
        allocations.add(a);
    }

    /**
     * A total of 0 is replaced by -99. inUse and allocated are overwritten only when their list is
     * non-null, and otherwise keep the values set directly. For example, sessions of 2 and 3
     * licenses give inUse 5.
     */
    public void normalize() {
        if (total == 0) {
            total = -99;
        }
        if (users != null) {
            int inuse = 0;
            for (User user : users) {
                inuse += user.numberOfLics;
            }
            this.inUse = inuse;
        }

        if (allocations != null) {
            int allocated = 0;
            for (Allocation allocation : allocations) {
                allocated += allocation.numberOfLics;
            }
            this.allocated = allocated;
        }
    }

    /**
     * Checks every rule and reports each failure to errorConsumer without stopping. The over-use
     * check runs only when total is positive, so the -99 set by normalize skips it. The sum check
     * runs only when users is non-null.
     */
    public void validate(Server server, Consumer<String> errorConsumer) {
        if (StringUtils.isBlank(this.name)) {
            errorConsumer.accept("License name is not defined");
        }
        if (StringUtils.isBlank(this.vendor)) {
            errorConsumer.accept("Vendor name is not defined for " + this.name);
        }
        if (StringUtils.isBlank(this.licenseType)) {
            errorConsumer.accept("License type is required for " + this.name);
        }
        if (this.total > 0 && this.inUse > this.total) {
            errorConsumer.accept("In-use is greater than total for " + this.name);
        }
        if (!isValidExpDateUtc(expDateUtc)) {
            errorConsumer.accept(String.format("Invalid expiration date '%s' for %s, expected empty, 'permanent' or UTC ms timestamp", expDateUtc, this.name));
        }
        // Accumulates session counts while each user is validated, so the check after the loop
        // compares inUse with the actual sum.
        int sum = 0;
        if (users != null) {
            for (User user : users) {
                user.validate(server, this, errorConsumer);
                sum += user.getNumberOfLics();
            }
            if (sum != this.inUse) {
                errorConsumer.accept(String.format("%s feature inUse %s doesn't match sum %s", this.name, this.inUse, sum));
            }
        }
    }

    private static boolean isValidExpDateUtc(String expDateUtc) {
        // Accepts null or empty, the exact lowercase "permanent", or digits only. isNumeric
        // rejects signs and decimal points, so "-1" and "1.5" fail.
        return StringUtils.isEmpty(expDateUtc) || "permanent".equals(expDateUtc) || StringUtils.isNumeric(expDateUtc);
    }

    /**
     * Raises total to match over-use. With inUse 7 and total 5, total becomes 7, so the over-use
     * check in validate passes afterwards.
     */
    public void applyOveruseToTotal() {
        if (this.getInUse() > this.getTotal()) {
            this.setTotal(this.getInUse());
        }
    }

    public void dropExpDateUtc() {
        expDateUtc = null;
    }

    /**
     * Takes exact count of in-use licenses from sessions.
     *
     * @return number of allocated (in-use) licenses
     */
    public int countInUseBySessions() {
        // Adds up numberOfLics across sessions; no sessions, or an empty list, give 0.
        if (users == null) return 0;
        return users.stream()
                .map(User::getNumberOfLics)
                .reduce(Integer::sum)
                .orElse(0);
    }

    public void mergeUniqueSessions() {
        // distinct relies on User.equals, so only sessions equal in all six fields collapse; the
        // first occurrence of each is kept in order. A feature without sessions is left as it is.
        if (users == null) return;
        users = users.stream().distinct().collect(Collectors.toList());
    }

    public void mergeByStartTime() {
        // Keys on name, workstation and start time, so sessions that differ only in count, linger
        // time or borrowed flag become one.
        merge(u -> Triple.of(u.name, u.workstation, u.startTimeUtc));
    }

    public void mergeByUserWorkstation() {
        // A coarser key without start time, so all sessions of one user on one workstation reduce
        // to the earliest.
        merge(u -> Pair.of(u.name, u.workstation));
    }

    /**
     * Collectors.toMap resolves key collisions with earlierSession. The survivors come from the
     * map's values, so the original list order is not kept. A feature without sessions is left as
     * it is.
     */
    public <K> void merge(Function<User, K> keymapper) {
        if (users == null) return;
        Collection<User> unique = users.stream()
                .collect(Collectors.toMap(keymapper, v -> v, this::earlierSession))
                .values();
        users = new ArrayList<>(unique);
    }

    private User earlierSession(User u1, User u2) {
        // Keeps the smaller start time. On equal times it returns u2, the later of the two in
        // stream order.
        return u1.startTimeUtc < u2.startTimeUtc ? u1 : u2;
    }
}
