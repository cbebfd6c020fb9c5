/*
 * Besides carrying release data, this class orders releases by compareTo. That method splits both
 * version strings on dots and compares them part by part as whole numbers, not as text.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;

/**
 * A version of the spreadsheet client add-in: version ("1.2.10"), full version text, remark and
 * download address. Versions sort by their numeric parts, oldest first.
 */
public class EpmClientVersion implements Serializable, Comparable<EpmClientVersion> {

    private static final long serialVersionUID = 1L;

    private String version;
    private String fullVersion;
    private String remark;
    private String url;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFullVersion() {
        return fullVersion;
    }

    public void setFullVersion(String fullVersion) {
        this.fullVersion = fullVersion;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int compareTo(EpmClientVersion other) {
        // A null version splits to no parts. Because every missing part counts as 0, null compares
        // equal to "0" or "0.0". The argument itself must not be null.
        String[] a = version == null ? new String[0] : version.split("\\.");
        String[] b = other.version == null ? new String[0] : other.version.split("\\.");
        // Walks as many parts as the longer version has and pads the shorter one with 0. So "1.2"
        // equals "1.2.0", and "1.2.10" sorts after "1.2.9" because 10 > 9 as numbers.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? parse(a[i]) : 0L;
            long y = i < b.length ? parse(b[i]) : 0L;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    private static long parse(String part) {
        // Strips every non-digit, so "10-beta" becomes 10 and "rc" becomes 0. "1.2a" therefore
        // equals "1.2". A part with more digits than a long holds makes Long.parseLong throw
        // NumberFormatException.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0L : Long.parseLong(digits);
    }
}
