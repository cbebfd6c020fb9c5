package kd.fi.bcm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Names and numbers for copies: the original followed by "_copy", "_copy1", "_copy2", ... whichever
 * is not yet used in the entity (among the rows the filter selects).
 */
public class CreateCopyNameUtil {

    private CreateCopyNameUtil() {
    }

    /** A name for a copy of {@code name} not yet used in the entity's "name" field. */
    public static String createCopyName(String name, String copyWord, String entity, QFBuilder filter) {
        return name + getCopyNumberOrNameSuffix("name", name, copyWord, entity, filter);
    }

    /** The suffix ("_copy", "_copy1", ...) that makes {@code value} unused in the field of the entity. */
    public static String getCopyNumberOrNameSuffix(String field, String value, String copyWord, String entity,
            QFBuilder filter) {
        Set<String> used = new HashSet<>();
        QFBuilder qf = new QFBuilder().add(filter == null ? null : filter.toOneFilter()).add(field, "like", value + "_" + copyWord + "%");
        for (DynamicObject row : QueryServiceHelper.query(entity, field, qf.toArray())) {
            used.add(row.getString(field));
        }
        String suffix = "_" + copyWord;
        int i = 1;
        while (used.contains(value + suffix)) {
            suffix = "_" + copyWord + i++;
        }
        return suffix;
    }
}
