package kd.fi.bcm.business.papertemplate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A paper template as a template export file carries it (PaperTmplTransferHelper): its number, name and
 * version, its own values, the base data it refers to by entity and number (so that another model finds its
 * own), and the rows of its entries.
 */
public class PaperTmplFileEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String versionNumber;
    private final Map<String, Object> values = new LinkedHashMap<>(16);
    private final Map<String, String[]> references = new LinkedHashMap<>(8);
    private final Map<String, List<Map<String, Object>>> entries = new LinkedHashMap<>(4);

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The template version as text, e.g. "1.0". */
    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(BigDecimal versionNumber) {
        this.versionNumber = versionNumber == null ? null : versionNumber.setScale(1, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    /** The template's own values (text, numbers, dates, flags), by field. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** The base data the template refers to: field -> {entity, number}. */
    public Map<String, String[]> getReferences() {
        return references;
    }

    /** The rows of the template's entries (their own values), by entry. */
    public Map<String, List<Map<String, Object>>> getEntries() {
        return entries;
    }

    public List<Map<String, Object>> getEntryRows(String entry) {
        return entries.computeIfAbsent(entry, k -> new ArrayList<>());
    }
}
