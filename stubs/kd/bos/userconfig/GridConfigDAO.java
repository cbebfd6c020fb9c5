// Stand-in for the host platform: the store of a user's column settings of a grid, kept in the user's settings.
package kd.bos.userconfig;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class GridConfigDAO {

    /** The key of the setting of a grid of a form. */
    public static String buildUserConfigKey(String formId, String gridKey) {
        return formId + "_" + gridKey + "_gridconfig";
    }

    /** Saves the columns for the current user. */
    public void saveGridConfig(String formId, String gridKey, List<GridConfigurationRow> rows) {
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), buildUserConfigKey(formId, gridKey),
                SerializationUtils.toJsonString(rows));
    }

    /** The current user's columns; empty when none are saved. */
    public List<GridConfigurationRow> getGridConfig(String formId, String gridKey) {
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
                buildUserConfigKey(formId, gridKey));
        if (StringUtils.isEmpty(setting)) {
            return Collections.emptyList();
        }
        return SerializationUtils.fromJsonStringToList(setting, GridConfigurationRow.class);
    }
}
