package kd.fi.bcm.business.linkquery;

import java.util.List;
import java.util.Map;
import kd.bos.form.FormShowParameter;
import kd.fi.bcm.common.PairList;

public class LinkFormulaUtil {

    public static List<?> getLinkPageParam(String arg0, PairList<String,Long> arg1, Map<String,Object> arg2) {
        // Not done: the link pages of a fetch formula come from the integration engine, which is not in this repo.
        return null;
    }

    public static FormShowParameter getLinkQueryParameter(String arg0, String arg1, String arg2, String arg3, Map<String,Object> arg4) {
        // Not done: the link pages of a fetch formula come from the integration engine, which is not in this repo.
        return null;
    }

    public static FormShowParameter getLinkQueryParameter(boolean arg0, String arg1, Object arg2, String arg3, String arg4, String arg5, Map<String,Object> arg6) {
        // Not done: the link pages of a fetch formula come from the integration engine, which is not in this repo.
        return null;
    }
}
