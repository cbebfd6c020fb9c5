package kd.fi.bcm.spread.model.dao;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.google.common.collect.Table;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.HeadObject;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Saves the data cells of a report to the model's cube: each cell is written to the cube cell of
 * its members (page and view point members of the spread, then the cell's own), the organisation
 * and period members resolved by the suppliers.
 */
public class MDDataHandleService implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Member of the MyCompany dimension that stands for "no company". */
    private static final String MC_NONE = "MCNone";

    /** Whether the MyCompany member of the page or view point moves onto the rows and columns: the cube has the dimension and it is chosen there. */
    public static boolean moveMC2RCFromPV(String cube, List<Tuple<String, String>> viewTuples, List<Tuple<String, String>> pageTuples) {
        return getTupleDim(viewTuples, pageTuples, DimTypesEnum.MYCOMPANY.getNumber()) != null
            && MemberReader.isExistDimension(cube, DimTypesEnum.MYCOMPANY.getNumber());
    }

    /** Dimension, member and the member it is saved as, by the model's member associations. */
    public static Table<String, String, String> getAssoMembs(String cube) {
        return kd.fi.bcm.business.util.AssoStorageMemUtil.getAllAssoMembers(cube);
    }

    public static boolean isViewDim(ViewPointDimDomain viewPointDomain, PageDimDomain pageDomain, String dimNumber) {
        return getTupleDim(genTuples(viewPointDomain), genTuples(pageDomain), dimNumber) != null;
    }

    public static List<Tuple<String, String>> genTuples(ViewPointDimDomain viewPointDomain) {
        return tuples(viewPointDomain);
    }

    public static List<Tuple<String, String>> genTuples(PageDimDomain pageDomain) {
        return tuples(pageDomain);
    }

    /** (dimension number, member number) of each dimension of the domain that has a member. */
    private static List<Tuple<String, String>> tuples(Domain domain) {
        List<Tuple<String, String>> result = new ArrayList<>();
        if (domain == null) {
            return result;
        }
        for (IDimMember member : domain.getAllMembers()) {
            if (member.getDimension() != null) {
                result.add(new Tuple<>(member.getDimension().getNumber(), member.getNumber()));
            }
        }
        return result;
    }

    /** For each column of the sheet's column header: dimension number to the members of that column. */
    public static List<Map<String, Set<String>>> getColDimMemList(SpreadManager spreadManager) {
        List<Map<String, Set<String>>> result = new ArrayList<>();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        List<String> dims = sheet.getColHeader().getDimNums();
        for (HeadObject column : sheet.getColHeader().getObjects()) {
            if (column == null) {
                continue;
            }
            Map<String, Set<String>> members = new LinkedHashMap<>();
            for (String dim : dims) {
                String number = column.getMemberNum(dim);
                if (number != null) {
                    members.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(number);
                }
            }
            if (!members.isEmpty()) {
                result.add(members);
            }
        }
        return result;
    }

    /** Puts the members of one column group in place of the query's filter of their dimensions. */
    public static void replaceColDimMem(Map<String, Set<String>> colDimMembers, SelectCommandInfo queryInfo) {
        for (Map.Entry<String, Set<String>> e : colDimMembers.entrySet()) {
            queryInfo.setFilter(e.getKey(), e.getValue().toArray(new String[0]));
        }
    }

    /** The MyCompany member a floating area saves by: the related organisation when it converts automatically, else "MCNone". */
    public static String getMCConvertNum(Object myCompanyAutoConvent, String cube) {
        return PositionInfo.MyCompanyAutoConvent.YES == myCompanyAutoConvent ? SystemVarsEnum.RELATE_ENTITY.getNumber() : MC_NONE;
    }

    /** The view point tuple of the dimension, else the page tuple, else null. */
    public static Tuple<String, String> getTupleDim(List<Tuple<String, String>> viewTuples, List<Tuple<String, String>> pageTuples, String dimNumber) {
        for (List<Tuple<String, String>> tuples : java.util.Arrays.asList(viewTuples, pageTuples)) {
            if (tuples == null) {
                continue;
            }
            for (Tuple<String, String> t : tuples) {
                if (t.k != null && t.k.equals(dimNumber)) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * The cube members of a data cell: its own members, the spread's page and view point members for
     * the dimensions it has none of, the organisation through orgSupplier (its main
     * organisation when the cell has none) and year, period and scenario through periodSupplier
     * (its current ones when the cell has none).
     */
    public static Map<String, String> getCellMembers(SpreadManager spreadManager, Cell cell, IRelaMembSupplier<String, String> orgSupplier,
            IRelaMembSupplier<String, String> periodSupplier) {
        Map<String, String> members = new TreeMap<>();
        for (IDimMember m : cell.getMemberFromUserObject()) {
            if (m.getDimension() != null) {
                members.put(m.getDimension().getNumber(), m.getNumber());
            }
        }
        if (spreadManager.getFilter() != null) { // none on a sheet whose page and view point are not set
            for (Tuple<String, String> t : genTuples(spreadManager.getFilter().getViewPointDomain())) {
                members.putIfAbsent(t.k, t.v);
            }
            for (Tuple<String, String> t : genTuples(spreadManager.getFilter().getPageDomain())) {
                members.putIfAbsent(t.k, t.v);
            }
        }
        String entity = DimTypesEnum.ENTITY.getNumber();
        if (orgSupplier != null) {
            if (members.containsKey(entity)) {
                members.put(entity, orgSupplier.access(members.get(entity)));
            } else if (orgSupplier instanceof OrgRelaMembSupplier) {
                members.put(entity, ((OrgRelaMembSupplier) orgSupplier).getMainOrgNumber());
            }
        }
        if (periodSupplier != null) {
            relative(members, DimTypesEnum.YEAR.getNumber(), periodSupplier.getCurrentYear(), periodSupplier);
            relative(members, DimTypesEnum.PERIOD.getNumber(), periodSupplier.getCurrentPeriod(), periodSupplier);
            relative(members, DimTypesEnum.SCENARIO.getNumber(), periodSupplier.getCurrentScenario(), periodSupplier);
        }
        return members;
    }

    private static void relative(Map<String, String> members, String dim, String current, IRelaMembSupplier<String, String> supplier) {
        String number = members.containsKey(dim) ? supplier.access(members.get(dim)) : current;
        if (number != null) {
            members.put(dim, number);
        }
    }

    /** The cell members with the currency EC put as the currency of their organisation that ecSupplier gives, where it gives one. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> transEC(Map<String, String> members, Object ecSupplier) {
        String currency = DimTypesEnum.CURRENCY.getNumber();
        if (ecSupplier instanceof IRelaMembSupplier && "EC".equals(members.get(currency))) {
            String orgCurrency = ((IRelaMembSupplier<String, String>) ecSupplier).access(members.get(DimTypesEnum.ENTITY.getNumber()));
            if (orgCurrency != null) {
                members.put(currency, orgCurrency);
            }
        }
        return members;
    }

    @SuppressWarnings("unchecked")
    public static VerifyResult save(SpreadManager spreadManager, String cube, IRelaMembSupplier orgSupplier, IRelaMembSupplier orgTranECSupplier,
            IRelaMembSupplier periodSupplier) {
        return save(spreadManager, cube, orgSupplier, (Object) orgTranECSupplier, periodSupplier);
    }

    /**
     * Writes every changed, unlocked data cell without a formula to the cube (an empty cell clears its cube
     * cell), EC under the organisation's currency. A value that is not a number is not saved and is told in the result.
     */
    @SuppressWarnings("unchecked")
    public static VerifyResult save(SpreadManager spreadManager, String cube, IRelaMembSupplier orgSupplier, Object orgTranECSupplier,
            IRelaMembSupplier periodSupplier) {
        VerifyResult result = new VerifyResult();
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        Map<Set<String>, CellSet> cellSets = new LinkedHashMap<>();
        Map<Set<String>, String[]> dimsOf = new LinkedHashMap<>();
        spreadManager.getBook().getSheet(0).iteratorCells(cell -> {
            if (!cell.isMdDataDomain() || !cell.isChangeVal() || cell.isLock() || cell.hasFormula()) {
                return;
            }
            BigDecimal value;
            try {
                value = cell.isNullValue() ? null : new BigDecimal(cell.valueToString().trim());
            } catch (NumberFormatException e) {
                result.addVerifyMsg(cell.getExcelAxis() + ": " + cell.valueToString());
                return;
            }
            Map<String, String> members = transEC(getCellMembers(spreadManager, cell, orgSupplier, periodSupplier), orgTranECSupplier);
            String[] dims = members.keySet().toArray(new String[0]);
            CellSet cellSet = cellSets.computeIfAbsent(members.keySet(), k -> {
                CellSet set = new CellSet(dims, new String[] {measure});
                set.setFromQuery(false);
                dimsOf.put(k, dims);
                return set;
            });
            cellSet.set(members.values().toArray(new String[0]), measure, value);
        });
        for (Map.Entry<Set<String>, CellSet> e : cellSets.entrySet()) {
            SaveCommandInfo info = new SaveCommandInfo();
            info.setDimensions(dimsOf.get(e.getKey()));
            info.setMeasures(measure);
            OlapServiceHelper.saveData(info, e.getValue(), cube);
        }
        return result;
    }
}
