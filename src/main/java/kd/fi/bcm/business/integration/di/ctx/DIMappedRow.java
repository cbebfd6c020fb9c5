package kd.fi.bcm.business.integration.di.ctx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One row of a simple dimension mapping: the source side as (source dimension number -> source
 * member numbers) entries and the target side as (target dimension number -> target member
 * number) entries.
 */
public class DIMappedRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Map.Entry<String, List<String>>> srcMappedRow = new ArrayList<>();
    private final List<Map.Entry<String, String>> tarMappedRow = new ArrayList<>();

    public List<Map.Entry<String, String>> getTarMappedRow() {
        return tarMappedRow;
    }

    public List<Map.Entry<String, List<String>>> getSrcMappedRow() {
        return srcMappedRow;
    }

    public DIMappedRow addSrc(String dimNumber, List<String> memberNumbers) {
        srcMappedRow.add(new java.util.AbstractMap.SimpleEntry<>(dimNumber, memberNumbers));
        return this;
    }

    public DIMappedRow addTar(String dimNumber, String memberNumber) {
        tarMappedRow.add(new java.util.AbstractMap.SimpleEntry<>(dimNumber, memberNumber));
        return this;
    }
}
