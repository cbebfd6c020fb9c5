package kd.fi.bcm.spread.common.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Special (relative) period and year variables in reports: "CurrentPeriod", "LastPeriod",
 * "NextPeriod", "CurrentYear", "LastYear", "NextYear". They are made concrete against the report's
 * current year and period, which a period supplier kept for the report gives.
 */
public class ReportSpecialVariableUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String LAST_PERIOD = "LastPeriod";

    /** Variables that point at another period's data than the report's own. */
    private static final List<String> OTHER_PERIOD_VARS = Arrays.asList(LAST_PERIOD, "NextPeriod", "LastYear", "NextYear");

    /** The period supplier of each open report (kept only while the report's model lives). */
    private static final Map<SpreadManager, IRelaMembSupplier<String, String>> PERIOD_SUPPLIERS =
            Collections.synchronizedMap(new WeakHashMap<SpreadManager, IRelaMembSupplier<String, String>>());

    /** A cell may be cleared unless it reads another period through a period or year variable. */
    public static boolean isAllowClearCellVaue(Cell cell) {
        if (cell == null) {
            return false;
        }
        for (IDimMember m : cell.getMemberFromUserObject()) {
            if (m != null && m.getDimension() != null && isPeriodOrFy(m.getDimension().getNumber())
                    && OTHER_PERIOD_VARS.contains(originalNumber(m))) {
                return false;
            }
        }
        return true;
    }

    public static IRelaMembSupplier getPeriodSupplierFromSm(SpreadManager sm) {
        return sm == null ? null : PERIOD_SUPPLIERS.get(sm);
    }

    @SuppressWarnings("unchecked")
    public static void cachePeriodSupplier(SpreadManager sm, IRelaMembSupplier periodSupplier) {
        if (sm == null) {
            return;
        }
        if (periodSupplier == null) {
            PERIOD_SUPPLIERS.remove(sm);
        } else {
            PERIOD_SUPPLIERS.put(sm, (IRelaMembSupplier<String, String>) periodSupplier);
        }
    }

    /**
     * Makes the period and year variables of the view point and page concrete (and, when a range is
     * given, those on the cells in it), keeping each variable as the member's original number so a
     * later call with another current period updates the value. The supplier given wins over the one
     * kept for the report; without either nothing changes.
     */
    @SuppressWarnings("unchecked")
    public static void dealSpecialPeriodOrFyForSm(SpreadManager sm, Object periodSupplier, RangeModel range) {
        if (sm == null) {
            return;
        }
        IRelaMembSupplier<String, String> supplier = periodSupplier instanceof IRelaMembSupplier
                ? (IRelaMembSupplier<String, String>) periodSupplier : getPeriodSupplierFromSm(sm);
        if (supplier == null) {
            return;
        }
        boolean fyIsPV = isPageAndViewFilterForFp(sm, PresetConstant.FY_DIM);
        if (sm.getFilter() != null) {
            resolveDomain(sm.getFilter().getViewPointDomain(), fyIsPV, supplier);
            resolveDomain(sm.getFilter().getPageDomain(), fyIsPV, supplier);
        }
        if (range != null && sm.getBook() != null && sm.getBook().getSheet(0) != null) {
            sm.getBook().getSheet(0).iteratorRangeCells(range, cell -> {
                for (IDimMember m : cell.getMemberFromUserObject()) {
                    resolveMember(m, fyIsPV, supplier);
                }
            });
        }
    }

    private static void resolveDomain(Domain domain, boolean fyIsPV, IRelaMembSupplier<String, String> supplier) {
        if (domain == null) {
            return;
        }
        for (IDimension dim : domain.getDimensions()) {
            if (dim == null || !isPeriodOrFy(dim.getNumber())) {
                continue;
            }
            for (IDimMember m : dim.getMembers()) {
                resolveMember(m, fyIsPV, supplier);
            }
        }
    }

    private static void resolveMember(IDimMember m, boolean fyIsPV, IRelaMembSupplier<String, String> supplier) {
        if (!(m instanceof DimMember) || m.getDimension() == null || !isPeriodOrFy(m.getDimension().getNumber())) {
            return;
        }
        DimMember member = (DimMember) m;
        String variable = member.getOriNumber();
        String real = getRealMemNumber(m.getDimension().getNumber(), variable, fyIsPV, supplier);
        if (real != null && !real.equals(variable)) {
            member.setOriNumber(variable);
            member.setNumber(real);
        }
    }

    /** Whether a view point, page or filter member of the report uses the "LastPeriod" variable. */
    public static boolean hasLastPeriodVar(SpreadManager sm) {
        if (sm == null) {
            return false;
        }
        if (sm.getFilter() != null) {
            for (Domain domain : Arrays.<Domain>asList(sm.getFilter().getViewPointDomain(), sm.getFilter().getPageDomain(),
                    sm.getFilter().getFilterDomain())) {
                if (domain != null && hasLastPeriod(domain.getAllMembers())) {
                    return true;
                }
            }
        }
        AtomicBoolean found = new AtomicBoolean(false);
        if (sm.getBook() != null && sm.getBook().getSheet(0) != null) {
            sm.getBook().getSheet(0).iteratorCellsByPredicateBreak(cell -> {
                if (hasLastPeriod(cell.getMemberFromUserObject())) {
                    found.set(true);
                }
                return found.get();
            });
        }
        return found.get();
    }

    private static boolean hasLastPeriod(List<IDimMember> members) {
        for (IDimMember m : members) {
            if (m != null && m.getDimension() != null && PresetConstant.PERIOD_DIM.equals(m.getDimension().getNumber())
                    && LAST_PERIOD.equals(originalNumber(m))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the dimension is a page or view point dimension of the report. */
    public static boolean isPageAndViewFilterForFp(SpreadManager sm, String dimNumber) {
        return sm != null && sm.getFilter() != null && sm.getFilter().isInCommonFilter(dimNumber);
    }

    /**
     * The concrete member for a period or year member number: a variable is made concrete against
     * the supplier's current period and year (a year variable only when the year is a page or view
     * point dimension, as only then does the report have one current year); anything else comes
     * back as it is.
     */
    public static String getRealMemNumber(String dimNumber, String memberNumber, boolean fyIsPV, IRelaMembSupplier supplier) {
        if (supplier == null || memberNumber == null) {
            return memberNumber;
        }
        @SuppressWarnings("unchecked")
        Object supplied = ((IRelaMembSupplier<String, Object>) supplier).access(memberNumber);
        if (supplied instanceof String && !memberNumber.equals(supplied)) {
            return (String) supplied;
        }
        String modelNumber = supplier instanceof PeriodRelaMembSupplier ? ((PeriodRelaMembSupplier) supplier).getCube() : null;
        if (PresetConstant.FY_DIM.equals(dimNumber)) {
            if (!fyIsPV || supplier.getCurrentYear() == null) {
                return memberNumber;
            }
            return PeriodUtils.trans2SpecificFy(modelNumber, supplier.getCurrentYear(), memberNumber).orElse(memberNumber);
        }
        if (PresetConstant.PERIOD_DIM.equals(dimNumber)) {
            if (supplier.getCurrentPeriod() == null) {
                return memberNumber;
            }
            return PeriodUtils.trans2SpecificPeriod(modelNumber, supplier.getCurrentPeriod(), memberNumber, false).orElse(memberNumber);
        }
        return memberNumber;
    }

    private static boolean isPeriodOrFy(String dimNumber) {
        return PresetConstant.PERIOD_DIM.equals(dimNumber) || PresetConstant.FY_DIM.equals(dimNumber);
    }

    private static String originalNumber(IDimMember m) {
        return m instanceof DimMember ? ((DimMember) m).getOriNumber() : m.getNumber();
    }
}
