package kd.fi.bcm.common.merge;

import java.io.Serializable;

import kd.bos.userconfig.GridConfigDAO;

/** Keys of the per-user settings of grids on the consolidation pages. */
public class UserConfigUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The user setting key of a grid of a form: the same key the platform keeps grid columns under. */
    public static String buildUserConfigKey(String formId, String gridKey) {
        return GridConfigDAO.buildUserConfigKey(formId, gridKey);
    }
}
