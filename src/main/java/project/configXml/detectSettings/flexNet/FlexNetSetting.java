/*
 * One FlexLM service as registered in the Windows registry.
 */
package project.configXml.detectSettings.flexNet;

import java.util.Objects;

/**
 * Each public field may be null, and any caller can change it.
 */
public class FlexNetSetting {
    public String serviceName;
    public String lmgrdPath;
    public String debugLogPath;
    public String licenseFile;
    public String lmutilPath;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FlexNetSetting that = (FlexNetSetting) o;
        // Two settings are equal only when all five fields match, with two nulls counting as a
        // match.
        return Objects.equals(serviceName, that.serviceName) && Objects.equals(lmgrdPath, that.lmgrdPath)
                && Objects.equals(debugLogPath, that.debugLogPath) && Objects.equals(licenseFile, that.licenseFile)
                && Objects.equals(lmutilPath, that.lmutilPath);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares. Because the fields are public and
        // mutable, changing one after the object is stored in a hash set leaves it under its old
        // hash.
        return Objects.hash(serviceName, lmgrdPath, debugLogPath, licenseFile, lmutilPath);
    }
}
