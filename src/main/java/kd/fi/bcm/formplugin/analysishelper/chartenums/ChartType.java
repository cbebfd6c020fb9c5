/*
 * Lists the chart kinds the analysis helper offers. Each kind pairs a localized display name with
 * a numeric string code and a lowercase key. getChartType maps a stored code back to a constant,
 * and the factory switches on the same codes, so both must change together when a kind is added.
 */
package kd.fi.bcm.formplugin.analysishelper.chartenums;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 分析助手图表类型
 */
public enum ChartType {

    /**
     * 饼图
     */
    PIE(new MultiLangEnumBridge("饼图", "ChartType_1", "fi-bcm-formplugin"), "1", "pie"),

    /**
     * 环形图
     */
    CIRCULAR_PIE(new MultiLangEnumBridge("环形图", "ChartType_2", "fi-bcm-formplugin"), "2", "circular_pie"),

    /**
     * 条形图
     */
    BAR(new MultiLangEnumBridge("条形图", "ChartType_3", "fi-bcm-formplugin"), "3", "bar"),

    /**
     * 柱状图
     */
    COLUMN_BAR(new MultiLangEnumBridge("柱状图", "ChartType_4", "fi-bcm-formplugin"), "4", "column_bar"),

    /**
     * 折线图
     */
    LINE(new MultiLangEnumBridge("折线图", "ChartType_5", "fi-bcm-formplugin"), "5", "line"),

    /**
     * 堆积面积图
     */
    STACKED_AREA(new MultiLangEnumBridge("堆积面积图", "ChartType_6", "fi-bcm-formplugin"), "6", "stacked_area"),

    /**
     * 堆积条形图
     */
    STACKED_BAR(new MultiLangEnumBridge("堆积条形图", "ChartType_7", "fi-bcm-formplugin"), "7", "stacked_bar");

    /**
     * The bridge holds the default text and resource key, and the translated name is only looked
     * up when getName is called.
     */
    ChartType(MultiLangEnumBridge bridge, String type, String number) {
        this.type = type;
        this.bridge = bridge;
        this.number = number;
    }

    private final String type;
    private final String number;
    private final MultiLangEnumBridge bridge;

    /**
     * Resolves the display name in the current language through the bridge on every call.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Null or empty input yields PIE, and so does any unlisted code; "7" has no case, so it also
     * maps to PIE and not to STACKED_BAR.
     */
    public static ChartType getChartType(String type) {
        if (StringUtils.isEmpty(type)) return PIE;
        ChartType chartType;
        switch (type) {
        case "1":
            chartType = PIE;
            break;
        case "2":
            chartType = CIRCULAR_PIE;
            break;
        case "3":
            chartType = BAR;
            break;
        case "4":
            chartType = COLUMN_BAR;
            break;
        case "5":
            chartType = LINE;
            break;
        case "6":
            chartType = STACKED_AREA;
            break;
            default:
                chartType = PIE;
                break;
        }
        return chartType;
    }
}
