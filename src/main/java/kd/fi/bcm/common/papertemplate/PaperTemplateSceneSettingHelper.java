package kd.fi.bcm.common.papertemplate;

import java.io.Serializable;

public class PaperTemplateSceneSettingHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The text of a scenario setting: "number name", followed by the range value when it is not
     * "10" (the member alone) and by "-" when the setting is an exception ("1").
     */
    public static String formateDisplay(String number, String name, String range, String except) {
        StringBuilder sb = new StringBuilder();
        sb.append(number == null ? "" : number).append(' ').append(name == null ? "" : name);
        if (range != null && !"10".equals(range)) {
            sb.append('(').append(range).append(')');
        }
        if ("1".equals(except)) {
            sb.insert(0, '-');
        }
        return sb.toString();
    }

    public static kd.fi.bcm.common.Pair<String, java.util.List<java.util.Map<String, Object>>> getItemAndNameByDyn(kd.bos.dataentity.entity.DynamicObjectCollection p0) {
        return null;
    }
}
