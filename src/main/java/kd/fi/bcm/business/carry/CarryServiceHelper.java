package kd.fi.bcm.business.carry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;

public class CarryServiceHelper {
    /** The change types that take no data source (a model's upgrade empties theirs: ModelDistributeListPlugin). */
    public static final Set<String> CT_DATAFROMISNULL = java.util.Collections.unmodifiableSet(new java.util.HashSet<>(
            java.util.Arrays.asList("BBOY", "BBOY01", "BBOY02", "BBOY03", "BBOY04", "BFLY", "BOP")));

    /**
     * A report's carry: the cube cells of the organisations, accounts and change types (those whose data
     * come from the carry) in the same period of the year before are copied into the report's year, in the
     * report's scenario and currency, every other member of a cell kept. Nothing is carried without a year before.
     */
    public static void carry(CarryContext carryContext) {
        String cube = carryContext.getModel().p2;
        java.util.Optional<String> lastYear = kd.fi.bcm.common.util.PeriodUtils.getLastYear(cube, carryContext.getYear());
        if (!lastYear.isPresent()) {
            return;
        }
        Set<String> orgs = carryContext.getEntities() == null || carryContext.getEntities().isEmpty()
                ? java.util.Collections.singleton(carryContext.getEntity()) : carryContext.getEntities();
        simpleCarry(carryContext.getModel().p1, cube, carryContext.getScenario(), lastYear.get(), carryContext.getPeriod(),
                carryContext.getScenario(), carryContext.getYear(), carryContext.getPeriod(), orgs, carryContext.getAccounts(),
                carryContext.getCurrency(), carryContext.getChangeTypes());
    }

    /**
     * The planned begin-year carry of the organisations: the carry map of the model, scenario and
     * year (bcm_carrymap) names, for the period, the scenario, year and period carried from; their
     * balances are copied into the period. Nothing is carried when no map names the period.
     */
    public static void carryYear(Long modelId, Long scenarioId, Long yearId, Long periodId, Set<Long> orgIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("scenario", "=", scenarioId));
        filter.and(new QFilter("year", "=", yearId));
        filter.and(new QFilter("entryentity.curperiod", "=", periodId));
        DynamicObject map = QueryServiceHelper.queryOne("bcm_carrymap",
                "entryentity.lastscenario.number lastscenario, entryentity.lastyear.number lastyear, entryentity.lastperiod.number lastperiod", filter.toArray());
        if (map == null) {
            return;
        }
        String cube = numberOf("bcm_model", modelId);
        Set<String> orgNumbers = new java.util.HashSet<>(orgIds.size() * 2);
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "number", new QFilter("id", "in", orgIds).toArray())) {
            orgNumbers.add(org.getString("number"));
        }
        simpleCarry(modelId, cube, map.getString("lastscenario"), map.getString("lastyear"), map.getString("lastperiod"),
                numberOf("bcm_scenemembertree", scenarioId), numberOf("bcm_fymembertree", yearId), numberOf("bcm_periodmembertree", periodId),
                orgNumbers, java.util.Collections.emptySet(), null);
    }

    private static String numberOf(String entity, Long id) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "number", new QFilter("id", "=", id).toArray());
        return row == null ? null : row.getString("number");
    }

    public static Map<String,Map<String,List<String>>> getCarrySpecialSetting(String modelNumber, String scenarioNumber, String yearNumber) {
        // Special settings of the carry maps of the model, scenario and year (numbers):
        // target period number -> source period number -> account scopes. Rows without a scope are dropped.
        Map<String,Map<String,List<String>>> map = new java.util.HashMap<>(16);
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model.number", "=", modelNumber);
        filter.and(new kd.bos.orm.query.QFilter("scenario.number", "=", scenarioNumber));
        filter.and(new kd.bos.orm.query.QFilter("year.number", "=", yearNumber));
        kd.bos.dataentity.entity.DynamicObjectCollection ids = kd.bos.servicehelper.QueryServiceHelper.query("bcm_carrymap", "id",
                new kd.bos.orm.query.QFilter[]{filter});
        for (kd.bos.dataentity.entity.DynamicObject row : ids) {
            kd.bos.dataentity.entity.DynamicObject dyn = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(
                    row.getLong("id"), "bcm_carrymap");
            if (dyn == null) {
                continue;
            }
            for (kd.bos.dataentity.entity.DynamicObject carry : dyn.getDynamicObjectCollection("specialentry")) {
                String scope = carry.getString("accountscope");
                kd.bos.dataentity.entity.DynamicObject source = carry.getDynamicObject("sourceperiod");
                if (scope == null || scope.isEmpty() || source == null) {
                    continue;
                }
                String sourceNum = source.getString("number");
                kd.bos.dataentity.entity.DynamicObjectCollection colls = carry.getDynamicObjectCollection("beforeperiod");
                if (colls == null) {
                    continue;
                }
                for (kd.bos.dataentity.entity.DynamicObject coll : colls) {
                    Map<String,List<String>> tem = map.computeIfAbsent(coll.getString("fbasedataid.number"),
                            k -> new java.util.LinkedHashMap<>(16));
                    tem.computeIfAbsent(sourceNum, k -> new java.util.ArrayList<>()).add(scope);
                }
            }
        }
        return map;
    }

    /**
     * Copies the balances that the organisations hold in the cube at the period carried from (scenario,
     * year, period) into the period carried to, every other member of a cell kept; only the given
     * accounts and currency when they are given. Answers what was carried (or that nothing was).
     */
    public static StringBuilder simpleCarry(long modelId, String cube, String fromScenario, String fromYear, String fromPeriod,
            String toScenario, String toYear, String toPeriod, Set<String> orgNumbers, Set<String> accountNumbers, String currency) {
        return simpleCarry(modelId, cube, fromScenario, fromYear, fromPeriod, toScenario, toYear, toPeriod, orgNumbers, accountNumbers, currency, null);
    }

    /** As above, only the given change types when they are given. */
    public static StringBuilder simpleCarry(long modelId, String cube, String fromScenario, String fromYear, String fromPeriod,
            String toScenario, String toYear, String toPeriod, Set<String> orgNumbers, Set<String> accountNumbers, String currency,
            Set<String> changeTypeNumbers) {
        List<String> dims = new ArrayList<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", new QFilter("model", "=", modelId).toArray())) {
            dims.add(dim.getString("number"));
        }
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(dims.toArray(new String[0]));
        select.addMeasures(MEASURE);
        select.addFilter("Scenario", new String[]{fromScenario});
        select.addFilter("Year", new String[]{fromYear});
        select.addFilter("Period", new String[]{fromPeriod});
        if (orgNumbers != null && !orgNumbers.isEmpty()) {
            select.addFilter("Entity", orgNumbers.toArray(new String[0]));
        }
        if (accountNumbers != null && !accountNumbers.isEmpty()) {
            select.addFilter("Account", accountNumbers.toArray(new String[0]));
        }
        if (currency != null && !currency.isEmpty()) {
            select.addFilter("Currency", new String[]{currency});
        }
        if (changeTypeNumbers != null && !changeTypeNumbers.isEmpty()) {
            select.addFilter("ChangeType", changeTypeNumbers.toArray(new String[0]));
        }
        int scenarioAt = dims.indexOf("Scenario");
        int yearAt = dims.indexOf("Year");
        int periodAt = dims.indexOf("Period");
        List<Pair<String[], Object>> cells = new ArrayList<>(16);
        for (Map.Entry<String, Object> cell : OlapServiceHelper.queryData(select, cube).entrySet()) {
            String[] members = cell.getKey().split("\\|", -1);
            members[scenarioAt] = toScenario;
            members[yearAt] = toYear;
            members[periodAt] = toPeriod;
            cells.add(Pair.onePair(members, cell.getValue()));
        }
        StringBuilder messages = new StringBuilder();
        if (cells.isEmpty()) {
            messages.append(String.format(ResManager.loadKDString("%1$s.%2$s没有可结转的数据。", "CarryServiceHelper_0", "fi-bcm-business"), fromYear, fromPeriod));
            return messages;
        }
        OlapSaveBuilder save = new OlapSaveBuilder(cube);
        save.setCrossDimensions(dims.toArray(new String[0]));
        save.setMeasures(new String[]{MEASURE});
        save.setCellSet(cells);
        save.doSave();
        messages.append(String.format(ResManager.loadKDString("从%1$s.%2$s结转%3$s条数据。", "CarryServiceHelper_1", "fi-bcm-business"), fromYear, fromPeriod, cells.size()));
        return messages;
    }

    /** The cube measure that holds the amounts. */
    private static final String MEASURE = "FMONEY";
}
