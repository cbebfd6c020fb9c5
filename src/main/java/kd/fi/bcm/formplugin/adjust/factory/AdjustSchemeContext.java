/*
 * Turns saved filter conditions for report adjustments into ORM query filters, and prepares the
 * filter fields behind the list's filter columns. The static converter sends each condition to the
 * adjustment header or to its detail rows by the detail prefix on the field name. It returns the
 * header filters first and the detail filters second. An instance holds the model id, the view and
 * the control context of the bill list, which must exist under the list key when it is built. The
 * entity types and the scheme context load on first use and are then reused.
 */
package kd.fi.bcm.formplugin.adjust.factory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.ControlContext;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;

public class AdjustSchemeContext {

    public final static String BILLLISTID = "billlistap";

    public final static String SPLIT = ",";

    public final static String fuzzy = "%";

    public final static String detailPrefix = "detail.";

    private long model;

    private IFormView view;

    private ControlContext ctx;

    private SchemeContext sctx;

    private MainEntityType adjustMainType;

    private MainEntityType detailMainType;

    /**
     * Operators matched case-insensitively against a field's compare types and removed in
     * createFilterField, so filter columns offer none of them.
     */
    private static Set<String> noExistOperate = new HashSet<>();

    static{
        noExistOperate.add("not like");
        noExistOperate.add("not in");
        noExistOperate.add(">=");
        noExistOperate.add("<=");
        noExistOperate.add("<>");
        noExistOperate.add("<");
        noExistOperate.add(">");
    }

    public AdjustSchemeContext(long model, IFormView view) {
        BillList billList = (BillList) view.getControl(BILLLISTID);
        this.model = model;
        this.ctx = billList.getContext();
        this.view = view;
    }


    /**
     * Each map holds lists under the keys FieldName, Compare and Value, and only the first element
     * of FieldName and Compare is read. A null or empty list gives a pair of two empty lists.
     */
    public static Pair<List<QFilter>,List<QFilter>> batchConvertQFilter(List<Map<String, List<Object>>> qfList){
        List<QFilter> adjustQF = new ArrayList<>(2);
        List<QFilter> entryQF = new ArrayList<>(2);
        if(qfList != null && qfList.size() > 0){
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(getEntityTypeSign(false));
            MainEntityType detailMainType = EntityMetadataCache.getDataEntityType(getEntityTypeSign(true));
            FilterMetadata filterMetadata = FilterMetadata.get();
            for (Map<String, List<Object>> qfMap : qfList) {
                String property = qfMap.get("FieldName").get(0).toString();
                // Removes the detail prefix, so "detail.account" looks up "account" on the detail
                // entity, while "account" looks it up on the header entity.
                String realproperty = property.replace(detailPrefix,"");
                IDataEntityProperty dataEntityProperty = (property.startsWith(detailPrefix) ? detailMainType :mainType).getAllFields().get(realproperty);
                // The compare id in the saved condition is resolved to an SQL-style operator
                // through the field's compare groups.
                String cp = convertCpById(filterMetadata,(IFieldHandle)dataEntityProperty, qfMap.get("Compare").get(0).toString());
                Object value = qfMap.get("Value").get(0);
                if ("in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp)) {
                    // For "in" and "not in" the whole value list is the operand, not just its
                    // first element.
                    value = qfMap.get("Value");
                } else if ("like".equals(cp)) {
                    value = String.format("%s%s", fuzzy, value);
                }else if ("lIKE".equals(cp)) {
                    value = String.format("%s%s", value, fuzzy);
                } else if ("like".equalsIgnoreCase(cp)) {
                    value = String.format("%s%s%s", fuzzy, value, fuzzy);
                }
                QFilter resultQf =null;
                // A base data field matches when either the number or the name of the referenced
                // record meets the condition.
                if(dataEntityProperty instanceof BasedataProp || dataEntityProperty instanceof MulBasedataProp){
                    resultQf = new QFilter(realproperty+".number",cp,value).or(realproperty+".name",cp,value);
                }else{
                    resultQf=new QFilter(realproperty,cp,value);
                }
                (property.startsWith(detailPrefix)?entryQF:adjustQF).add(resultQf);
            }
        }
        return  Pair.onePair(adjustQF,entryQF);
    }


    /**
     * Tries each comma-separated compare group of the field in order and stops at the first group
     * that knows the compare id.
     */
    private static String convertCpById(FilterMetadata filterMetadata,IFieldHandle dataEntityProperty,String compareId) {
        String[] groupIdList = dataEntityProperty.getCompareGroupID().split(SPLIT);
        CompareType currCompare = null;
        for (String groupId : groupIdList) {
            currCompare = filterMetadata.getCompareType(groupId, compareId);
            if (currCompare != null) {
                break;
            }
        }
        // If no group knows the id, the operator falls back to "in".
        return currCompare == null ? "in" : currCompare.getOperate();
    }

    /**
     * The field name is prefixed for detail fields, so batchConvertQFilter can later route the
     * saved condition to the detail filter list.
     */
    public FilterField createFilterField(String field,boolean isDetail){
        FilterField filterField = FilterField.create(isDetail ?getDetailMainType(): getAdjustMainType(),field);
        if(filterField == null){
            // When the field is not found, the header's number field stands in, but the column
            // still keeps the requested field name set below.
            filterField = FilterField.create(getAdjustMainType(),"number");
        }
        filterField.setFieldName(String.format("%s%s",isDetail?detailPrefix:"",field));
        filterField.getCompareTypes().removeIf(compareType->noExistOperate.stream().anyMatch(op -> op.equalsIgnoreCase(compareType.getOperate())));
        return filterField;
    }


    public IFormView getView(){
        return this.view;
    }


    /**
     * Loaded from the metadata cache on first call only, and this works the same way for the
     * detail type below.
     */
    public MainEntityType getAdjustMainType() {
        if(adjustMainType==null){
            this.adjustMainType = EntityMetadataCache.getDataEntityType("bcm_rptadjust");
        }
        return adjustMainType;
    }

    public MainEntityType getDetailMainType() {
        if(detailMainType==null){
            this.detailMainType = EntityMetadataCache.getDataEntityType("bcm_rptadjustdata");
        }
        return detailMainType;
    }

    public ControlContext getCtx() {
        return ctx;
    }

    /**
     * Built from the model id on first request and reused after that.
     */
    public SchemeContext getSctx() {
        if(sctx==null) {
            sctx = new SchemeContext(model);
        }
        return sctx;
    }


    private static String getEntityTypeSign(boolean isDetail) {
        return isDetail ? "bcm_rptadjustdata" : "bcm_rptadjust";
    }
}
