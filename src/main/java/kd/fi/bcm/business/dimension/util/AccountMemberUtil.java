package kd.fi.bcm.business.dimension.util;

import java.util.Map;
import java.util.Set;
import kd.bos.form.IPageCache;

public class AccountMemberUtil {
    public static final Set<String> dimMapEntityIds = java.util.Collections.emptySet();
    public static final Set<String> dimMapNumbers = java.util.Collections.emptySet();

    public static boolean allowAddNew(String arg0, String arg1, String arg2) {
        // TODO behaviour
        return false;
    }

    public static Map<String,Set<Long>> getAccountDimValMapWithCache(long arg0, long arg1, IPageCache arg2) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Set<Long>> getAccountDimValMapWithGlobalCache(Long arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Set<String>> getNoParentAccountDimValNumberMapWithGlobalCache(String arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static void rmvAccDimValMapGlobalCache(Long arg0, long arg1) {
        // TODO behaviour
    }

    public static void updateDimMapMember(Set<String> arg0, long arg1, long arg2) {
        // TODO behaviour
    }
}
