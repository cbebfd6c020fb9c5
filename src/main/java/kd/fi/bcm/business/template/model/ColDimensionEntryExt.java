package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * A column of a working paper area: its number, header, formula, position (index) and display
 * switches, with the dimension members that the column is fixed to.
 */
public class ColDimensionEntryExt extends MembSettingBaseDetail {

    private static final long serialVersionUID = 1L;

    private transient AreaRangeEntry area;

    private final List<Pair<Dimension, Member>> dimMembers = new ArrayList<>();

    private String formula;

    private int index;

    private boolean useDefault;

    private String header;

    private Boolean displayChild;

    private Boolean loanShow;

    public ColDimensionEntryExt(AreaRangeEntry area) {
        this.area = area;
    }

    public AreaRangeEntry getArea() {
        return area;
    }

    /** Working paper columns are kept with the template's spread, not in a template entry. */
    @Override
    protected String entryName() {
        return ColDimensionEntry.ENTRY;
    }

    /** Sorts columns by their index. */
    public static void sortCols(List<ColDimensionEntryExt> cols) {
        cols.sort(Comparator.comparingInt(ColDimensionEntryExt::getIndex));
    }

    public void addDimMember(Dimension dimension, Member member) {
        dimMembers.add(Pair.onePair(dimension, member));
    }

    public List<Pair<Dimension, Member>> getDimMembers() {
        return dimMembers;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isUseDefault() {
        return useDefault;
    }

    public void setUseDefault(boolean useDefault) {
        this.useDefault = useDefault;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public Boolean getDisplayChild() {
        return displayChild;
    }

    public void setDisplayChild(Boolean displayChild) {
        this.displayChild = displayChild;
    }

    public Boolean getLoanShow() {
        return loanShow;
    }

    public void setLoanShow(Boolean loanShow) {
        this.loanShow = loanShow;
    }
}
