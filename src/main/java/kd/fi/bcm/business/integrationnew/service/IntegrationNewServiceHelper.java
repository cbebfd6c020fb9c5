package kd.fi.bcm.business.integrationnew.service;


public class IntegrationNewServiceHelper {

    /** The time spent (milliseconds) as text: hours, minutes, seconds, milliseconds; "0 秒" for none. */
    public static StringBuilder calculate(long spend) {
        long mi = spend % 1000;
        long se = spend / 1000 % 60;
        long min = spend / 1000 / 60 % 60;
        long hour = spend / 1000 / 60 / 60;
        StringBuilder sb = new StringBuilder();
        if (hour > 0) {
            sb.append(hour).append(" 小时 ");
        }
        if (min > 0) {
            sb.append(min).append(" 分钟 ");
        }
        if (se > 0) {
            sb.append(se).append(" 秒 ");
        }
        if (mi > 0) {
            sb.append(mi).append(" 毫秒 ");
        }
        if (sb.length() == 0) {
            sb.append("0 秒");
        }
        return sb;
    }

    public static StringBuilder calculate(Long spend) {
        return calculate(spend == null ? 0L : spend.longValue());
    }

    /**
     * The display text of a scheme's import mode: the name of the code in modeCode, or, when it
     * holds none, of the mode stored for the scheme; cut to at most maxLength characters.
     */
    public static String setImportmode(Object modeCode, long modelId, long schemeId, int maxLength) {
        String code = modeCode == null ? "" : modeCode.toString().trim();
        if (code.isEmpty()) {
            code = kd.fi.bcm.business.integrationnew.util.ISImportModeUtil.getImportModeBySchemeDI(schemeId);
        }
        String name = kd.fi.bcm.common.enums.integration.ISImpModeEnum.getNameByCode(code);
        String text = name == null ? code : name;
        return maxLength > 0 && text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

}
