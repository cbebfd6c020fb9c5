/*
 * Shared constants for Excel conversion. They cover size units, an accounting number format, a
 * palette from indexed colour numbers to hex colour strings, and localizable special cell-format
 * patterns. All members are static and reached directly; none depend on call order.
 */
package kd.fi.bcm.formplugin.disclosure.excel;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public class ExcelConstants {
    /**
     * Row height and cell width both use the same unit value of 28.0, so a change to one should be
     * weighed against the other.
     */
    public static final double TableRowHeightUnit = 28.0D;
    public static final double TableCellWidthUnit = 28.0D;

    /**
     * The format is spelled out character by character. Joined, it reads as a format code with
     * four ';'-separated sections, which Excel applies to positive, negative, zero and text values
     * in that order.
     */
    public static final char[] AccountNumberFormat = {'_', ' ', '*', ' ', '#', ',', '#', '#', '0', '.', '0', '0', '_', ' ', ';', '_', ' ', '*', ' ', '\\', '-', '#', ',', '#', '#', '0', '.', '0', '0', '_', ' ', ';', '_', ' ', '*', ' ', '\"', '-', '\"', '?', '?', '_', ' ', ';', '_', ' ', '@', '_', ' '};

    /**
     * Keys are palette index numbers and values are hex colour strings. Indexes 32 to 39 and
     * anything below 1 or above 64 have no entry, so get returns null for them. The LinkedHashMap
     * keeps insertion order, so iteration runs in ascending index.
     */
    public static final Map<Integer, String> IndexedColorsMap = new LinkedHashMap<Integer, String>() {
        {
            put(1, "FFFFFF");
            put(2, "FF0000");
            put(3, "00FF00");
            put(4, "#0000FF");
            put(5, "#FFFF00");
            put(6, "#FF00FF");
            put(7, "#00FFFF");
            put(8, "#000000");
            put(9, "#FFFFFF");
            put(10, "#FF0000");
            put(11, "#00FF00");
            put(12, "#0000FF");
            put(13, "#FFFF00");
            put(14, "#FF00FF");
            put(15, "#00FFFF");
            put(16, "#800000");
            put(17, "#008000");
            put(18, "#000080");
            put(19, "#808000");
            put(20, "#800080");
            put(21, "#008080");
            put(22, "#C0C0C0");
            put(23, "#808080");
            put(24, "#9999FF");
            put(25, "#993366");
            put(26, "#FFFFCC");
            put(27, "#CCFFFF");
            put(28, "#660066");
            put(29, "#FF8080");
            put(30, "#0066CC");
            put(31, "#CCCCFF");
            put(40, "#00CCFF");
            put(41, "#CCFFFF");
            put(42, "#CCFFCC");
            put(43, "#FFFF99");
            put(44, "#99CCFF");
            put(45, "#FF99CC");
            put(46, "#CC99FF");
            put(47, "#FFCC99");
            put(48, "#3366FF");
            put(49, "#33CCCC");
            put(50, "#99CC00");
            put(51, "#FFCC00");
            put(52, "#FF9900");
            put(53, "#FF6600");
            put(54, "#666699");
            put(55, "#969696");
            put(56, "#003366");
            put(57, "#339966");
            put(58, "#003300");
            put(59, "#333300");
            put(60, "#993300");
            put(61, "#993366");
            put(62, "#333399");
            put(63, "#333333");
            put(64, "#FFFFFF");
        }
    };

    /**
     * Each constant pairs a cell-format pattern with a resource key under the fi-bcm-formplugin
     * group. The last constant is a regular expression rather than a format code.
     */
    public enum SpeacilCellFormat {
        //yyyy年m月d日
        Speacil01(new MultiLangEnumBridge("yyyy\"年\"m\"月\"d\"日\"", "SpeacilCellFormat_01", "fi-bcm-formplugin")),
        //h时mm分;@
        Speacil02(new MultiLangEnumBridge("h\"时\"mm\"分\";@", "SpeacilCellFormat_02", "fi-bcm-formplugin")),
        //[DBNum1][$-804]上午/下午h"时"mm"分";@
        Speacil03(new MultiLangEnumBridge("[DBNum1][$-804]上午/下午h\"时\"mm\"分\";@", "SpeacilCellFormat_03", "fi-bcm-formplugin")),
        //(([AP])[M/P]*)|(([上下])[午/下]*)
        Speacil04(new MultiLangEnumBridge("(([AP])[M/P]*)|(([上下])[午/下]*)", "SpeacilCellFormat_04", "fi-bcm-formplugin"));

        private MultiLangEnumBridge nameBridge;

        SpeacilCellFormat(MultiLangEnumBridge nameBridge) {
            this.nameBridge = nameBridge;
        }

        /**
         * The text is looked up through loadKDString on every call and is not cached in the enum.
         */
        public String getName() {
            return nameBridge.loadKDString();
        }
    }
}
