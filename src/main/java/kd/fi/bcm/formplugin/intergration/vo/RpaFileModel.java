/*
 * Models the naming rules for the file and the sheet of a scheme, stored as rows of
 * bcm_isrpaschemerule with one row per rule code. Loading runs from the scheme id, which queries
 * rows of both types, to the array overload of getModelByDynamicObject, which keeps one type,
 * orders its codes by ordernum and takes the scheme, join symbol and fixed text from the first
 * matching row. getCodeStr and getShowStr then join the codes with the join symbol. save deletes
 * the scheme's rows for the saved types and writes them again inside one new transaction.
 */
package kd.fi.bcm.formplugin.intergration.vo;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class RpaFileModel implements Serializable {
    /**
     * Values of the "type" column that separate file-name rules from sheet-name rules.
     */
    public static final String TYPE_FILE = "1";
    public static final String TYPE_SHEET = "2";
    private Long rpascheme;
    private String type;
    private String joinsymbol;
    private String textvalue;
    private Long creater;
    private Date createTime;
    private Long modifier;
    private Date modifyDate;
    private List<String> codeList;
    /**
     * The default lists are single static instances that the default constructor hands to every
     * default model, so mutating a default model's code list changes the defaults for later
     * models.
     */
    private final static List<String> fileDefaultRuleNumbers = Lists.newArrayList(ExportFileRuleEnum.ORG_NAME.getCode(), ExportFileRuleEnum.REPORTDATATYPE.getCode());
    private final static List<String> sheetDefaultRuleNumbers = Lists.newArrayList(ExportFileRuleEnum.REPORT_NAME.getCode());

    /**
     * Default model: scheme 0, join symbol "_", empty fixed text and the default codes for the
     * type.
     */
    public RpaFileModel(String type) {
        this(0L, type ,"_", "", getDefaultCodeList(type));
    }

    /**
     * Any type other than TYPE_FILE, including null, gets the sheet defaults.
     */
    public static List<String> getDefaultCodeList(String type) {
        return TYPE_FILE.equals(type) ? fileDefaultRuleNumbers : sheetDefaultRuleNumbers;
    }

    public RpaFileModel(Long rpascheme, String type, String joinsymbol, String textvalue, List<String> codeList) {
        this.rpascheme = rpascheme;
        this.type = type;
        this.joinsymbol = joinsymbol;
        this.textvalue = textvalue;
        this.codeList = codeList;
    }

    /**
     * Returns null for an empty type, and a default model when the array is null or empty. It also
     * returns null when the array has rows but none of this type, e.g. only "1" rows while asking
     * for "2".
     */
    public static RpaFileModel getModelByDynamicObject(DynamicObject[] businessData, String type) {
        if (StringUtil.isEmptyString(type)) {
            return null;
        }
        if (businessData != null && businessData.length > 0) {
            // Scheme, join symbol and fixed value are read from the first matching row only; save
            // writes the same values on every row of a model.
            Optional<DynamicObject> optional = Arrays.stream(businessData).filter(r -> type.equals(r.getString("type"))).findFirst();
            DynamicObject data = optional.isPresent() ? optional.get() : null;
            if (data != null) {
                // Sorting by ordernum restores the order in which save numbered the codes from 0.
                List<String> codeList = Arrays.stream(businessData).filter(r -> type.equals(r.getString("type"))).sorted(Comparator.comparing(r->r.getInt("ordernum"))).map(r -> r.getString("namecode")).collect(Collectors.toList());
                return new RpaFileModel(Long.valueOf(data.getLong("rpascheme.id")), type, data.getString("joinsymbol"), data.getString("fixedvalue"), codeList);
            }
            return null;
        } else {
            return new RpaFileModel(type);
        }
    }

    public static RpaFileModel getModelByDynamicObject(Long rpaschemeId, String type) {
        DynamicObject[] businessData = getModelByDynamicObject(rpaschemeId);
        return getModelByDynamicObject(businessData, type);
    }

    public static DynamicObject[] getModelByDynamicObject(Long rpaschemeId) {
        // A null, zero or negative id gives null, which the array overload turns into a default
        // model.
        if (rpaschemeId == null || LongUtil.toLong(rpaschemeId) <= 0L) {
            return null;
        } else {
        String selectProperties = "rpascheme,ordernum,type,namecode,fixedvalue,joinsymbol,creater,createdate,modifier,modifydate";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("rpascheme", "=", rpaschemeId).add("type", "in", Sets.newHashSet(TYPE_FILE, TYPE_SHEET));
        return BusinessDataServiceHelper.load("bcm_isrpaschemerule", selectProperties, qfBuilder.toArray());
        }
    }

    /**
     * For display, the TXT code becomes the fixed text and other codes become their names from
     * ExportFileRuleEnum. For example, codes [ORG_NAME, TXT] with text "Q1" and join "_" give the
     * org-name label followed by "_Q1".
     */
    public static String getShowStr(RpaFileModel model) {
        if (model == null || CollectionUtils.isEmpty(model.getCodeList())) {
            return "";
        }
        List<String> codeList = model.getCodeList();
        return codeList.stream().map(r -> ExportFileRuleEnum.TXT.getCode().equals(r) ? model.getTextvalue() : ExportFileRuleEnum.getNameByCode(r)).collect(Collectors.joining(model.getJoinsymbol()));
    }

    /**
     * Same joining as getShowStr, but it keeps the raw codes, substituting only the fixed text for
     * TXT.
     */
    public static String getCodeStr(RpaFileModel model) {
        if (model == null || CollectionUtils.isEmpty(model.getCodeList())) {
            return "";
        }
        List<String> codeList = model.getCodeList();
        return codeList.stream().map(r -> ExportFileRuleEnum.TXT.getCode().equals(r) ? model.getTextvalue() : r).collect(Collectors.joining(model.getJoinsymbol()));
    }

    /**
     * Returns (file string, sheet string). A side stays "" when rows exist but none has its type.
     * When the joined codes come out empty, the file side falls back to "orgname_" plus a 14-digit
     * yyyyMMddHHmmss timestamp and the sheet side falls back to "reportname".
     */
    public static Pair<String, String> getCodeStr(Long rpaschemeId) {
        DynamicObject[] businessData = RpaFileModel.getModelByDynamicObject(rpaschemeId);
        RpaFileModel fileModel = RpaFileModel.getModelByDynamicObject(businessData, TYPE_FILE);
        RpaFileModel sheetModel = RpaFileModel.getModelByDynamicObject(businessData, TYPE_SHEET);
        String fileStr = "";
        String sheetStr = "";
        if (fileModel != null) {
            String timeStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            String codeStr = RpaFileModel.getCodeStr(fileModel);
            fileStr = StringUtil.isEmptyString(codeStr) ? "orgname_" + timeStr : codeStr;
        }
        if (sheetModel != null) {
            String codeStr = RpaFileModel.getCodeStr(sheetModel);
            sheetStr = StringUtil.isEmptyString(codeStr) ? "reportname" : codeStr;
        }
        return new Pair<>(fileStr, sheetStr);
    }

    /**
     * An empty list does nothing. A scheme id of 0 means the scheme was never saved, so it throws
     * a KDBizException.
     */
    public static void save(Long rpascheme, List<RpaFileModel> models) {
        if (CollectionUtils.isEmpty(models)) {
            return;
        }
        if (rpascheme == 0L) {
            throw new KDBizException(ResManager.loadKDString("请先保存报表机器人方案。", "RpaFileModel_0", "fi-bcm-formplugin", new Object[0]));
        }
        // Sums all code list sizes to size the row array, e.g. models with 2 and 1 codes give an
        // array of 3.
        Optional<Integer> reduce = models.stream().map(r -> r.getCodeList().size()).reduce(Integer::sum);
        Integer size = reduce.isPresent() ? reduce.get() : 0;
        Set<String> typeSet = models.stream().map(r->r.getType()).collect(Collectors.toSet());
        // Only rows of the types being saved are deleted, so saving just a sheet model leaves the
        // file rows in place.
        QFilter qf = new QFilter("rpascheme", "=", rpascheme).and("type","in",typeSet);
        DynamicObject[] doArr = new DynamicObject[size];
        // The delete and the inserts share one new transaction, and any failure marks it for
        // rollback and rethrows the exception text as a KDBizException.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete("bcm_isrpaschemerule", new QFilter[]{qf});
                DynamicObject saveData = null;
                int index = 0;
                for (RpaFileModel model : models) {
                    List<String> dataList = model.getCodeList();
                    // User id and date are taken once per model and used for both the creator and
                    // modifier fields.
                    long userId = Long.parseLong(RequestContext.get().getUserId());
                    Date date = new Date();
                    for (int i = 0; i < dataList.size(); i++) {
                        saveData = BusinessDataServiceHelper.newDynamicObject("bcm_isrpaschemerule");
                        // Each row takes its scheme id from its model, while the delete filter
                        // uses the rpascheme argument.
                        saveData.set("rpascheme", model.getRpascheme());
                        // ordernum restarts at 0 for each model, which is the order the loader
                        // sorts by.
                        saveData.set("ordernum", i);
                        saveData.set("type", model.getType());
                        saveData.set("namecode", dataList.get(i));
                        // Fixed value and join symbol are repeated on every row, because loading
                        // reads them from whichever row of the type comes first.
                        saveData.set("fixedvalue", model.getTextvalue());
                        saveData.set("joinsymbol", model.getJoinsymbol());
                        saveData.set("creater", userId);
                        saveData.set("createdate", date);
                        saveData.set("modifier", userId);
                        saveData.set("modifydate", date);
                        doArr[index++] = saveData;
                    }
                }
                // All rows are saved in one call after the loop, so an exception during building
                // stops the save before anything is written.
                SaveServiceHelper.save(doArr);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
    }

    public Long getRpascheme() {
        return rpascheme;
    }

    public void setRpascheme(Long rpascheme) {
        this.rpascheme = rpascheme;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getJoinsymbol() {
        return joinsymbol;
    }

    public void setJoinsymbol(String joinsymbol) {
        this.joinsymbol = joinsymbol;
    }

    public String getTextvalue() {
        return textvalue;
    }

    public void setTextvalue(String textvalue) {
        this.textvalue = textvalue;
    }

    public Long getCreater() {
        return creater;
    }

    public void setCreater(Long creater) {
        this.creater = creater;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public List<String> getCodeList() {
        return codeList;
    }

    public void setCodeList(List<String> codeList) {
        this.codeList = codeList;
    }
}
