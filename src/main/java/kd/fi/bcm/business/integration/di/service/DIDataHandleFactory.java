package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.common.BCMConstant;

/**
 * Chooses the staging handler for a data source kind. The plan of a scheme is its two staging tables,
 * registered on its table route (di_tableroute): the import table holds the rows a run fetched from the
 * source (one column a source dimension of the scheme, "f" + its number, and the metric), the converted
 * table each row as mapped onto its cell (one column a target dimension, "f" + number + "_t", and the import row it
 * came from, fimpid).
 */
public class DIDataHandleFactory {

    public static IDIDataHandleService getDataHandleService(String issrc) {
        return (schemeId, yearId, periodId) -> createPlan(schemeId);
    }

    /** The metric of the scheme's rows: its single metric, else the source rows' amount. */
    public static String metric(DynamicObject scheme) {
        String metric = scheme.getString("singlemetric");
        return metric == null || metric.trim().isEmpty() ? "amount" : metric.trim().toLowerCase();
    }

    private static void createPlan(Long schemeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme", "id,number,singlemetric");
        String impTable = "t_bcm_di_imp_" + schemeId;
        String cpTable = "t_bcm_di_cp_" + schemeId;
        String metric = column(metric(scheme));
        List<String> impColumns = new ArrayList<>();
        impColumns.add("fdatafrom varchar(1)");
        for (DynamicObject baseEnt : QueryServiceHelper.query("bcm_isbaseentlist", "number", new QFilter("scheme", "=", schemeId).toArray(), "number")) {
            String column = column(baseEnt.getString("number"));
            if (column != null && !column.equals(metric) && !column.equals("fid") && !column.equals("fexecuteid") && !column.equals("fdatafrom")) {
                impColumns.add(column + " varchar(255)");
            }
        }
        impColumns.add(metric + " numeric(23,10)");
        Set<String> cpColumns = new LinkedHashSet<>();
        cpColumns.add("ftraceid bigint");
        cpColumns.add("fimpid bigint");
        cpColumns.add("fidnew bigint");
        cpColumns.add("fdatafrom varchar(1)");
        for (DynamicObject dimMapping : MappingService.queryDimmapping(new QFilter("scheme", "=", schemeId).toArray())) {
            for (DynamicObject target : dimMapping.getDynamicObjectCollection("isdimmaptargentry")) {
                DynamicObject dimension = target.getDynamicObject("tagdimension");
                String column = dimension == null ? null : column(dimension.getString("number") + "_t");
                if (column != null) {
                    cpColumns.add(column + " varchar(255)");
                }
            }
        }
        cpColumns.add(metric + "_s numeric(23,10)");
        cpColumns.add("fmatchingstatus varchar(1)");
        cpColumns.add("folapstatus varchar(1)");
        cpColumns.add("fmsg varchar(255)");
        createTable(impTable, impColumns);
        createTable(cpTable, new ArrayList<>(cpColumns));
        if (!QueryServiceHelper.exists("di_tableroute", new QFilter("scheme", "=", schemeId).toArray())) {
            DynamicObject route = BusinessDataServiceHelper.newDynamicObject("di_tableroute");
            route.set("scheme", schemeId);
            route.set("imptable", impTable);
            route.set("comptable", cpTable);
            SaveServiceHelper.save(new DynamicObject[]{route});
        }
    }

    /** Makes the table, or adds the columns it lacks (a source dimension added to the scheme since). */
    private static void createTable(String table, List<String> columns) {
        if (!DB.exitsTable(BCMConstant.DBROUTE, table)) {
            DB.execute(BCMConstant.DBROUTE, "create table " + table + " (fid bigint not null primary key, fexecuteid bigint, "
                    + String.join(", ", columns) + ")");
            return;
        }
        List<String> present = new ArrayList<>();
        DB.getColumnNames(BCMConstant.DBROUTE, table).forEach(name -> present.add(name.toLowerCase()));
        for (String column : columns) {
            if (!present.contains(column.split(" ")[0])) {
                DB.execute(BCMConstant.DBROUTE, "alter table " + table + " add " + column);
            }
        }
    }

    /** The staging column of a name ("f" + the name, lower case), or null for a name that is no plain identifier. */
    public static String column(String name) {
        return name == null || !name.matches("[A-Za-z][A-Za-z0-9_]*") ? null : "f" + name.toLowerCase();
    }
}
