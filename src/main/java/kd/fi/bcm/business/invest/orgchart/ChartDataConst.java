package kd.fi.bcm.business.invest.orgchart;

/** Settings of the shareholding org chart control. */
public class ChartDataConst {

    /** Whether holdings below the minimum share are shown. */
    public enum MinShareHolding {
        show, hide;

        /** The constant with the name; show when the name is empty or unknown. */
        public static MinShareHolding getMinShareHoldingByName(String name) {
            for (MinShareHolding m : values()) {
                if (m.name().equals(name)) {
                    return m;
                }
            }
            return show;
        }
    }

    /** How the chart is drawn: expanded from the root (init) or kept as the user left it (refresh). */
    public enum InitType {
        init, refresh;

        /** The constant with the name; init when the name is empty or unknown. */
        public static InitType getInitTypeByName(String name) {
            for (InitType t : values()) {
                if (t.name().equals(name)) {
                    return t;
                }
            }
            return init;
        }
    }

    private ChartDataConst() {
    }
}
