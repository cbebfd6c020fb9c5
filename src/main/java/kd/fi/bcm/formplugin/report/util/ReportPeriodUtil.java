/*
 * Turns relative fiscal-year and period members in a report query's filters into concrete year and
 * period numbers. addSingleDimSpecialSqlFilter reads the current year, period and scenario from
 * the period supplier and walks the SQL builder's filters. Resolved years and periods are gathered
 * in two sets and then merged into the builder's year and period filters. isPageAndViewFilter
 * tests whether a dimension number appears among the template's view, page or page-property
 * entries.
 */
package kd.fi.bcm.formplugin.report.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.SamePeriodLastYearVo;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 *
 * 上期、同比下期的过滤器处理成具体年期
 */
public class ReportPeriodUtil {



    /**
     * 维度是否为视图维、页面维或页面属性维
     */
    private static boolean isPageAndViewFilter(String dimNum, TemplateModel tm) {

        return (tm.getViewPointDimensionEntries().stream().anyMatch(v -> v.getDimension().getNumber().equals(dimNum))) ||
                (tm.getPageDimensionEntries().stream().anyMatch(v -> v.getDimension().getNumber().equals(dimNum))) ||
                (tm.getPagePropEntries().stream().anyMatch(v -> v.getDimension().getNumber().equals(dimNum)));

    }

    /**
     * 单期间和财年的特殊处理
     */
    public static void addSingleDimSpecialSqlFilter(SpreadManager sm, SQLBuilder sql, String modelNumber, IRelaMembSupplier<String, String> periodSupplier) {
        // When both year and period are fixed on the sheet's page or view filter, no filter is
        // rewritten.
        boolean hasFy = ReportSpecialVariableUtil.isPageAndViewFilterForFp(sm, PresetConstant.FY_DIM);
        boolean hasPeriod = ReportSpecialVariableUtil.isPageAndViewFilterForFp(sm, PresetConstant.PERIOD_DIM);
        if (hasFy && hasPeriod) {
            return;
        }
        //记录特殊处理后的filter
        Set<String> specialFys = new HashSet<>(16);
        Set<String> specialPeriods = new HashSet<>(16);

        // Without a period supplier the relative members cannot be resolved, so the filters stay
        // as they are.
        if(periodSupplier==null){
            return;
        }

        String currentYear = periodSupplier.getCurrentYear();
        String currentPeriod = periodSupplier.getCurrentPeriod();
        String currentScenario = periodSupplier.getCurrentScenario();

        // Atomic flags let the lambdas below record a LastYear or LastPeriod hit, since captured
        // locals must be effectively final.
        AtomicBoolean exitLastPeriod = new AtomicBoolean(false);
        AtomicBoolean exitLastYear = new AtomicBoolean(false);

        Set<String> scenarios = new HashSet<>(16);
        sql.getFilters().stream().forEach(e -> {
            if (PresetConstant.FY_DIM.equals(e.p1)) {
                //处理和转换财年
                Arrays.stream(e.p2).forEach(memNum -> {
                    // CurrentYear becomes the current year and LastYear the previous year when one
                    // exists, otherwise it is dropped; AllYear and Year are dropped and other
                    // numbers are kept as given.
                    if ("CurrentYear".equals(memNum)) {//当前年
                        specialFys.add(currentYear);
                    } else if ("LastYear".equals(memNum)) {//上年
                        Optional<String> lastYear = PeriodUtils.getLastYear(modelNumber, currentYear);
                        if (lastYear.isPresent()) {
                            specialFys.add(lastYear.get());
                            exitLastYear.set(true);
                        }
                    } else if (!Arrays.asList(new String[]{"AllYear", "Year"}).contains(memNum)) {
                        specialFys.add(memNum);
                    }
                });
            } else if (PresetConstant.PERIOD_DIM.equals(e.p1)) {
                //处理期间
                Arrays.stream(e.p2).forEach(memNum -> {
                    if ("CurrentPeriod".equals(memNum)) {
                        specialPeriods.add(currentPeriod);
                    } else if ("LastPeriod".equals(memNum)) {
                        //特殊处理，处理财年成员的时候，引入当前期间处理
                        exitLastPeriod.set(true);
                    } else {
                        specialPeriods.add(memNum);
                    }
                });

            } else if (PresetConstant.SCENE_DIM.equals(e.p1)) {
                // Scenario members are kept to narrow the CM056 rows below; with no scenario
                // filter every row qualifies.
                scenarios.addAll(Arrays.asList(e.p2));
            }
        });

        //如果去期间特殊成员，则需要从cm056找到对应的期间
        if (exitLastYear.get() && hasPeriod) {

            List<SamePeriodLastYearVo> vos = ConfigServiceHelper.getCM056Config(MemberReader.findModelIdByNum(modelNumber));
            specialPeriods.addAll(vos.stream().filter(e -> e.getCurrentPeriod().equals(currentPeriod) && (scenarios.contains(e.getSceario()) || scenarios.isEmpty())).map(v -> v.getExchangePeriod()).collect(Collectors.toList()));
        }

        // With the year on the page filter the current year is added first, then each collected
        // year is turned into a LastPeriod year and period. New years go to a separate set and are
        // added after the loop, since specialFys cannot change while it is iterated.
        if (exitLastPeriod.get()) {
            //如果存在动态滚动：则需要找到当前期间的对应的期间，并把财年成员替换
            if (hasFy) {
                specialFys.add(currentYear);
            }
            Set<String> tempFys = new HashSet<>(16);

            for (String specialFy : specialFys) {
                Pair<String, String> yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(modelNumber, currentScenario, currentPeriod, specialFy, "LastPeriod");
                if (yearAndPeriod.p1 != null && !specialFys.contains(yearAndPeriod.p1)) {
                    tempFys.add(yearAndPeriod.p1);
                }
                if (yearAndPeriod.p2 != null) {
                    specialPeriods.add(yearAndPeriod.p2);
                }
            }
            if (!tempFys.isEmpty()) {
                specialFys.addAll(tempFys);
            }

        }

        //设置到内存对象
        if (!specialFys.isEmpty()) {
            sql.mergeOrAddFilter(PresetConstant.FY_DIM, specialFys);
        }
        if (!specialPeriods.isEmpty()) {
            sql.mergeOrAddFilter(PresetConstant.PERIOD_DIM, specialPeriods);
        }

    }

}
