/*
 * Imports a member mapping between a source dimension and a target dimension, and accepts only the
 * override-new import type. beforeImportData resolves the imported model, scheme, source dimension
 * and target dimension numbers to records in a fixed order. It keeps them in instance fields,
 * writes their ids back into the import data, checks each entry row's relation against the shape
 * of its source number, and assigns a new header id. importData then works inside one transaction:
 * it deletes any existing mapping with the same four ids along with its member details, and
 * rebuilds the header, one entry per imported row and one detail record per resolved source key.
 * It reads the fields and the data id that beforeImportData set, so beforeImportData must run
 * first on the same instance.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * <p>
 * 成员映射导入
 * </p>
 */
@Deprecated
public class DimMemberMappingWelkinImport implements IImportPlugin {

    /**
     * Set by setImportModel; its id filters the source dimension lookup, the old-mapping lookup
     * and the source member query.
     */
    private DynamicObject model;
    /**
     * Set by setImportScheme, which also derives sysId and adapter from it.
     */
    private DynamicObject scheme;
    /**
     * Loaded from bcm_dimension; its membermodel field names the entity queried for source
     * members, and its number is copied onto every detail.
     */
    private DynamicObject srcdim;
    /**
     * Loaded from bcm_srcdimbasedata; its entitynumber field names the entity queried for target
     * members.
     */
    private DynamicObject tagdim;
    /**
     * Id of the scheme's targetdatasys record; setImportScheme must run before setImportTagdim
     * reads it.
     */
    private Long sysId;
    /**
     * The scheme's adapter value, so the target dimension is looked up under the same adapter as
     * the scheme.
     */
    private int adapter;

    /**
     * The four lookups are joined with short-circuit &&, so the first one that fails stops the
     * rest. The order matters: setImportSrcdim needs model, and setImportTagdim needs sysId and
     * adapter from the scheme. Returning false rejects the data with the log entries already
     * added.
     */
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        if ("overridenew".equals(option.get("importtype"))) {

            if (this.setImportModel(data, importlogs) && this.setImportScheme(data, importlogs) && this.setImportSrcdim(data, importlogs) && this.setImportTagdim(data, importlogs)) {
                // 检查关系与源编码
                if (!this.checkRelation(data, importlogs)) {
                    return false;
                }
                // 生成主键ID
                Long id = DBServiceHelper.genGlobalLongId();
                // importData reads this id back and uses it as the fid of every new entry row.
                data.put("id", id);
                return this.invalidate(importlogs);
            }
            return false;
        }
        // Any other import type is rejected with a single log entry.
        String msg = ResManager.loadKDString("成员映射仅支持覆盖新增导入！",
                "DimMemberMappingWelkinImport_0", "fi-bcm-formplugin", new Object[0]);
        importlogs.add(new ImportLogger.ImportLog(msg));
        return false;
    }

    /**
     * Stops at the first row whose source number does not fit its relation, so only one mismatch
     * is logged even when several rows are wrong.
     */
    private boolean checkRelation(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        JSONArray entryentityJson = (JSONArray) data.get("entryentity");
        for (int i = 0; i < entryentityJson.size(); i++) {
            JSONObject entryRow = entryentityJson.getJSONObject(i);
            String relation = entryRow.getString("relation");
            String srcdimmembnumber = entryRow.getString("srcdimmembnumber");
            if (!this.matchRelationSrc(relation, srcdimmembnumber)) {
                String msg = ResManager.loadKDString("关系与源编码不匹配", "DimMemberMappingWelkinImport_1", "fi-bcm-formplugin", new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(msg));
                return false;
            }
        }
        return true;
    }

    /**
     * Code 1 forbids '*', ':' and ';'. Code 2 needs exactly one colon with text on both sides,
     * e.g. 'A01:A05'. Code 3 needs text without '*' followed by a single trailing '*', so 'MBE*'
     * passes but '*' or 'M*E*' fails. Code 4 needs one or more non-empty items separated by
     * commas, so 'A,,B' and 'A,' fail. Any other code returns false.
     */
    @Deprecated
    private boolean matchRelationSrc(String relation, String srcdimmembnumber) {
        switch (relation) {
            case "1":
                // 等于
                return !srcdimmembnumber.contains("*") && !srcdimmembnumber.contains(":") && !srcdimmembnumber.contains(";");
            case "2":
                return srcdimmembnumber.matches("[^:]+:[^:]+");
            case "3":
                return srcdimmembnumber.matches("[^\\*]+\\*");
            case "4":
                return srcdimmembnumber.matches("[^,]+(,[^,]+)*");
            default:
                return false;
        }
    }

    /**
     * Runs after all four setters succeed and reports only the first field still null, checked in
     * the order model, scheme, source dimension, target dimension.
     */
    private boolean invalidate(List<ImportLogger.ImportLog> importlogs) {
        String msg = ResManager.loadKDString("系统中不存在导入的体系编码", "DimMemberMappingWelkinImport_2", "fi-bcm-formplugin", new Object[0]);
        if (this.model == null) {
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        if (this.scheme == null) {
            msg = ResManager.loadKDString("系统中不存在导入的方案编码", "DimMemberMappingWelkinImport_3", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        if (this.srcdim == null) {
            msg = ResManager.loadKDString("系统中不存在导入的源维度编码", "DimMemberMappingWelkinImport_4", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        if (this.tagdim == null) {
            msg = ResManager.loadKDString("系统中不存在导入的目标维度编码", "DimMemberMappingWelkinImport_5", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        return true;
    }

    /**
     * Looks up the source dimension by number within the resolved model and writes its id into the
     * srcdim JSON object. A null lookup result makes the following get call throw
     * NullPointerException, which is turned into a log entry and a false return.
     */
    private boolean setImportSrcdim(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        JSONObject modelJson = (JSONObject) data.get("srcdim");
        String number = (String) modelJson.get("number");
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter modelFilter = new QFilter("model", "=", this.model.getLong("id"));
        try {
            this.srcdim = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,name,number,membermodel", new QFilter[]{numberFilter, modelFilter});
            modelJson.put("id", this.srcdim.get("id"));
            return true;
        } catch (NullPointerException e) {
            String msg = ResManager.loadKDString("请核对源维度是否正确",
                    "DimMemberMappingWelkinImport_6", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
    }

    /**
     * Same pattern for the target dimension, filtered by number plus the scheme's sysId and
     * adapter, so it depends on setImportScheme having run.
     */
    private boolean setImportTagdim(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        JSONObject modelJson = (JSONObject) data.get("tagdim");
        String number = (String) modelJson.get("number");
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter sysIdFilter = new QFilter("syssource", "=", this.sysId);
        QFilter adapterFilter = new QFilter("adapter", "=", this.adapter);
        try {
            this.tagdim = BusinessDataServiceHelper.loadSingle("bcm_srcdimbasedata", "id,name,number,syssource,entitynumber,adapter", new QFilter[]{numberFilter, sysIdFilter, adapterFilter});
            modelJson.put("id", this.tagdim.get("id"));
            return true;
        } catch (NullPointerException e) {
            String msg = ResManager.loadKDString("请核对目标维度是否正确", "DimMemberMappingWelkinImport_7", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
    }

    /**
     * Only schemes whose adapter equals "9" match. A scheme with no targetdatasys also ends in the
     * NullPointerException branch, giving the same message as a missing scheme.
     */
    private boolean setImportScheme(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        JSONObject modelJson = (JSONObject) data.get("scheme");
        String number = (String) modelJson.get("number");
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter adapterFilter = new QFilter("adapter", "=", "9");
        try {
            this.scheme = BusinessDataServiceHelper.loadSingle("bcm_schemeentity", "id,name,number,targetdatasys,adapter", new QFilter[]{numberFilter, adapterFilter});
            this.sysId = ((DynamicObject) this.scheme.get("targetdatasys")).getLong("id");
            this.adapter = this.scheme.getInt("adapter");
            modelJson.put("id", this.scheme.get("id"));
            return true;
        } catch (NullPointerException e) {
            String msg = ResManager.loadKDString("请核对方案是否正确",
                    "DimMemberMappingWelkinImport_8", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
    }

    /**
     * The model is matched on shownumber, not number.
     */
    private boolean setImportModel(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        JSONObject modelJson = (JSONObject) data.get("model");
        String number = (String) modelJson.get("number");
        QFilter numberFilter = new QFilter("shownumber", "=", number);
        try {
            this.model = BusinessDataServiceHelper.loadSingle("bcm_model", "id,name,shownumber", new QFilter[]{numberFilter});
            modelJson.put("id", this.model.get("id"));
            return true;
        } catch (NullPointerException e) {
            String msg = ResManager.loadKDString("请核对体系是否正确",
                    "DimMemberMappingWelkinImport_9", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
    }


    /**
     * Delegates to the interface default; this class does not change the entity type.
     */
    @Override
    public BillEntityType getImportMainEntityType(String billFormId) {
        return IImportPlugin.super.getImportMainEntityType(billFormId);
    }


    /**
     * Performs the delete-then-rebuild inside the transaction from TX.required(). On success the
     * returned list holds the saved header id. On failure inside the main block, the transaction
     * is marked for rollback and the message is logged, so the list stays empty and nothing is
     * thrown to the caller.
     */
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        try {
            TXHandle tx = TX.required();
            // Records any throwable escaping the block, so that a failure while closing the
            // transaction is attached to it as suppressed instead of replacing it.
            Throwable primaryError = null;

            try {
                try {
                    // 先删除旧的
                    QFilter[] qfArray = new QFilter[4];
                    // The four ids identify one mapping, so these filters find the mapping being
                    // replaced; the same array then drives the header delete.
                    QFilter modelFilter = new QFilter("model", "=", this.model.getLong("id"));
                    QFilter schemeFilter = new QFilter("scheme", "=", this.scheme.getLong("id"));
                    QFilter srcdimFilter = new QFilter("srcdim", "=", this.srcdim.getLong("id"));
                    QFilter tagdimFilter = new QFilter("tagdim", "=", this.tagdim.getLong("id"));
                    qfArray[0] = modelFilter;
                    qfArray[1] = schemeFilter;
                    qfArray[2] = srcdimFilter;
                    qfArray[3] = tagdimFilter;
                    // Details live in bcm_srcdimmembentry and point to entry rows through
                    // dimmembentry, so the old entry ids are collected to delete those details
                    // before the header is deleted.
                    DynamicObject oldDimMapping = BusinessDataServiceHelper.loadSingle("bcm_dimmembermapping", "entryentity.id", qfArray);
                    if (oldDimMapping != null) {
                        DynamicObjectCollection oldEntry = oldDimMapping.getDynamicObjectCollection("entryentity");
                        List<Long> entryId = new ArrayList<>();
                        for (DynamicObject object : oldEntry) {
                            entryId.add((Long) object.get("id"));
                        }
                        // 清除原来的成员明细
                        DeleteServiceHelper.delete("bcm_srcdimmembentry", new QFilter[]{new QFilter("dimmembentry", "in", entryId)});
                    }
                    // 再删除成员映射
                    DeleteServiceHelper.delete("bcm_dimmembermapping", qfArray);
                    // The new header is a fresh object; the old record was removed by the delete
                    // above.
                    DynamicObject dimmembMapping = this.getDimmembMappingDynamicObject();
                    // 刷新成员映射
                    Long id = (Long) data.get("id");

                    dimmembMapping.set("model", this.model);
                    dimmembMapping.set("scheme", this.scheme);
                    dimmembMapping.set("srcdim", this.srcdim);
                    dimmembMapping.set("tagdim", this.tagdim);
                    // 修改人和修改时间
                    dimmembMapping.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
                    dimmembMapping.set("modifytime", TimeServiceHelper.now());
                    DynamicObjectCollection entryentity = dimmembMapping.getDynamicObjectCollection("entryentity");

                    JSONArray entryentityJson = (JSONArray) data.get("entryentity");
                    // Rows are then added in import order, with seq set to index plus one.
                    entryentity.clear();
                    // 源编码
                    Set<String> srcDimmembNumbers = new HashSet<>();
                    // 目标编码
                    Set<String> tagDimmembNumbers = new HashSet<>();
                    // 源编码 目标编码
                    Map<String, String> tagSrcNumbers = new HashMap<>();

                    // 按照分录数量生成明细主键ID
                    long[] entryIds = GlobalIdUtil.genGlobalLongIds(entryentityJson.size());
                    // 按照明细 生成数据
                    Map<Long, Map<String, String>> rowMap = new HashMap<>();
                    // srcNumberFilter gathers the range and prefix conditions from relations 2 and
                    // 3, while tagNumberFilter receives only the exact target number set after the
                    // loop.
                    QFBuilder srcNumberFilter = new QFBuilder();
                    QFBuilder tagNumberFilter = new QFBuilder();
                    // 按照行进行处理
                    for (int i = 0; i < entryentityJson.size(); i++) {
                        // First pass: each resolver returns the row's map from source key to
                        // target number, stored in rowMap under the id pre-generated for that row
                        // index, and adds numbers to the shared sets. An unknown relation throws,
                        // and the catch below turns that into a rollback.
                        JSONObject jsonObj = entryentityJson.getJSONObject(i);
                        String relation = (String) jsonObj.get("relation");
                        switch (relation) {
                            case "1":
                                Map<String, String> rowEquals = this.resolveByEquals(jsonObj, tagSrcNumbers, srcDimmembNumbers, tagDimmembNumbers);
                                rowMap.put(entryIds[i], rowEquals);
                                break;
                            case "2":
                                Map<String, String> rowBetween = this.resolveByBetween(jsonObj, srcNumberFilter, tagSrcNumbers, srcDimmembNumbers, tagDimmembNumbers);
                                rowMap.put(entryIds[i], rowBetween);
                                break;
                            case "3":
                                Map<String, String> rowLike = this.resolveByLike(jsonObj, srcNumberFilter, tagSrcNumbers, srcDimmembNumbers, tagDimmembNumbers);
                                rowMap.put(entryIds[i], rowLike);
                                break;
                            case "4":
                                Map<String, String> rowIn = this.resolveByIn(jsonObj, tagSrcNumbers, srcDimmembNumbers, tagDimmembNumbers);
                                rowMap.put(entryIds[i], rowIn);
                                break;
                            default:
                                // 系统中暂时支持这几种关系
                                throw new KDBizException(ResManager.loadKDString("不支持该导入的关系",
                                        "DimMemberMappingWelkinImport_10",
                                        "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                    // Example: rows 'MBE*' (relation 3) and 'A' (relation 1) leave a like '%MBE%'
                    // condition, so the exact set {MBE, A} is joined to it with or. If only
                    // relations 1 and 4 occur, the in-condition becomes the first condition.
                    if (srcNumberFilter.toArray().length == 0) {
                        srcNumberFilter.add(new QFilter("number", "in", srcDimmembNumbers));
                    } else {
                        srcNumberFilter.or(new QFilter("number", "in", srcDimmembNumbers));
                    }
                    tagNumberFilter.add(new QFilter("number", "in", tagDimmembNumbers));
                    // The model condition is appended as its own filter after the number
                    // conditions, so source members are limited to the imported model.
                    srcNumberFilter.add("model", "=", this.model.get("id"));
                    // The source member entity is not fixed; it is taken from the source
                    // dimension's membermodel field.
                    DynamicObjectCollection srcMembers = QueryServiceHelper.query(this.srcdim.getString("membermodel"), "id,number,name", srcNumberFilter.toArray());
                    Map<String, DynamicObject> srcMap = new HashMap<>();
                    for (DynamicObject srcMember : srcMembers) {
                        srcMap.put(srcMember.getString("number"), srcMember);

                        // Each member is also stored under its number plus '$', so period keys
                        // written by resolveByEquals, such as 'A$', resolve to the same source
                        // member as 'A'.
                        srcMap.put(srcMember.getString("number") + "$", srcMember);

                    }
                    // Target members come from the entity named by the target dimension's
                    // entitynumber.
                    DynamicObjectCollection tagMembers = QueryServiceHelper.query(this.tagdim.getString("entitynumber"), "id,number,name", tagNumberFilter.toArray());
                    Map<String, DynamicObject> tagMap = new HashMap<>();
                    // 如果源维度成员模型为期间成员树，目标编码同时在期间成员树中查找
                    if ("bcm_fymembertree".equals(this.srcdim.getString("membermodel"))) {
                        // Period members are put first, so a target entity member with the same
                        // number overwrites them in tagMap.
                        DynamicObjectCollection tagPeriodMembers = QueryServiceHelper.query("bcm_periodmembertree", "id,number,name", tagNumberFilter.toArray());
                        for (DynamicObject tagMember : tagPeriodMembers) {
                            tagMap.put(tagMember.getString("number"), tagMember);
                        }
                    }
                    for (DynamicObject tagMember : tagMembers) {
                        tagMap.put(tagMember.getString("number"), tagMember);
                    }
                    List<DynamicObject> mulEntryObjs = new ArrayList<>();

                    // Second pass, in the same index order as the first, so entryIds[i] matches
                    // the key used in rowMap.
                    for (int i = 0; i < entryentityJson.size(); i++) {
                        JSONObject jsonObj = entryentityJson.getJSONObject(i);
                        Long rowId = entryIds[i];
                        DynamicObject entryRow = new DynamicObject(entryentity.getDynamicObjectType());
                        // 目标编码必须存在
                        DynamicObject tagMemberObj = tagMap.get(this.getTagNumber(jsonObj));
                        jsonObj.put("id", rowId);
                        DynamicObject periodMemberObj = null;
                        // The period number is looked up in tagMap; resolveByEquals added it to
                        // the target number set, so the combined target query can return it. Its
                        // id is written into both the JSON period object and the entry row.
                        if (this.getPeriodNumber(jsonObj) != null) {
                            JSONObject period = jsonObj.getJSONObject("period");

                            // 赋值期间成员的主键
                            period.put("id", tagMap.get(this.getPeriodNumber(jsonObj)).get("id"));

                            entryRow.set("period", tagMap.get(this.getPeriodNumber(jsonObj)).getLong("id"));

                            entryRow.set("periodnumber", this.getPeriodNumber(jsonObj));
                            periodMemberObj = tagMap.get(this.getPeriodNumber(jsonObj));
                        }
                        // fid links the entry to the header id generated in beforeImportData.
                        entryRow.set("fid", id);
                        entryRow.set("id", rowId);
                        // 使用导入的关系
                        entryRow.set("relation", jsonObj.get("relation"));
                        // 节点排序
                        entryRow.set("seq", i + 1);
                        entryRow.set("tagdimmemb", tagMemberObj.getLong("id"));
                        entryRow.set("tagdimmembnumber", tagMemberObj.get("number"));
                        entryentity.add(entryRow);

                        // Each source key of the row becomes one detail linked to this entry by
                        // its id. A key missing from srcMap, for example a range endpoint that is
                        // not a member, yields null, and the getLong call below then throws and
                        // triggers rollback.
                        Map<String, String> row = rowMap.get(rowId);
                        // 源映射关系
                        for (String srcNumber : row.keySet()) {
                            DynamicObject mulEntryObj = BusinessDataServiceHelper.newDynamicObject("bcm_srcdimmembentry");
                            DynamicObject srcDy = srcMap.get(srcNumber);
                            mulEntryObj.set("dimmembentry", entryIds[i]);

                            mulEntryObj.set("srcdimmemb", srcDy.getLong("id"));
                            mulEntryObj.set("srcdimmembnumber", srcDy.get("number"));

                            // 以$结尾的源编码映射到期间成员
                            if (srcNumber.endsWith("$")) {
                                // 把期间成员保存到成员明细中
                                if (periodMemberObj != null) {
                                    // Only a '$' key, which comes from a relation 1 row with a
                                    // period, takes the period member as its target; if
                                    // periodMemberObj is null, the detail is saved with no target
                                    // member.
                                    mulEntryObj.set("tagdimmemb", periodMemberObj.getLong("id"));
                                    mulEntryObj.set("tagdimmembnumber", periodMemberObj.get("number"));
                                }
                            } else {
                                mulEntryObj.set("tagdimmemb", tagMemberObj.getLong("id"));
                                mulEntryObj.set("tagdimmembnumber", tagMemberObj.get("number"));
                            }
                            // Source and target dimension numbers are copied onto every detail.
                            mulEntryObj.set("srcdimnumber", this.srcdim.getString("number"));
                            mulEntryObj.set("tardimnumber", this.tagdim.getString("number"));

                            // 使用导入的关系
                            mulEntryObj.set("relation", jsonObj.get("relation"));
                            mulEntryObjs.add(mulEntryObj);
                        }
                    }
                    // 处理明细映射关系
                    SaveServiceHelper.save(mulEntryObjs.toArray(new DynamicObject[0]));

                    // 保存父类成员头
                    DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{dimmembMapping});
                    // Only the first returned header's id is reported back as the imported key.
                    success.add(sucessIds[0].get("id"));
                } catch (Exception ex) {
                    // Marking rollback instead of rethrowing keeps the failure inside this method:
                    // the import log gets the exception message and the caller sees an empty list.
                    tx.markRollback();
                    String msg = String.format(ResManager.loadKDString("请核对请核对导入明细是否正确：%s", "DimMemberMappingWelkinImport_11", "fi-bcm-formplugin", new Object[0]), ex.getMessage());
                    importlogs.add(new ImportLogger.ImportLog(msg));
                }
            } catch (Throwable t) {
                primaryError = t;
                throw t;
            } finally {
                // The transaction is closed on every path; while an error is in flight, a close
                // failure is added to it as suppressed.
                if (tx != null) {
                    if (primaryError != null) {
                        try {
                            tx.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        tx.close();
                    }
                }

            }
        } catch (Exception ex) {
            // Catches exceptions from opening or closing the transaction and logs only their
            // message.
            importlogs.add(new ImportLogger.ImportLog(ex.getMessage()));
        }

        return success;
    }

    /**
     * Example: 'A,B' with target 'T' gives the row {A=T, B=T}, and both numbers join the exact
     * source set. Unlike ranges and prefixes, nothing is added to srcNumberFilter.
     */
    private Map<String, String> resolveByIn(JSONObject jsonObj, Map<String, String> tagSrcNumbers, Set<String> srcDimmembNumbers, Set<String> tagDimmembNumbers) {
        Map<String, String> row = new HashMap<>(16);
        String tagNumber = this.getTagNumber(jsonObj);
        // MBE1,MBE2
        String srcdimmembnumber = jsonObj.getString("srcdimmembnumber");
        String[] strArray = srcdimmembnumber.split(",");
        for (int i = 0; i < strArray.length; i++) {
            String number = strArray[i];
            tagSrcNumbers.put(number, tagNumber);
            row.put(number, tagNumber);
            srcDimmembNumbers.add(number);
            tagDimmembNumbers.add(tagNumber);
        }
        return row;
    }

    /**
     * The row's target member number, which is also the key looked up in tagMap.
     */
    private String getTagNumber(JSONObject jsonObj) {
        return jsonObj.getString("tagdimmembnumber");
    }

    private Map<String, String> resolveByLike(JSONObject jsonObj, QFBuilder srcNumberFilter, Map<String, String> tagSrcNumbers, Set<String> srcDimmembNumbers, Set<String> tagDimmembNumbers) {
        Map<String, String> row = new HashMap<>();
        String tagNumber = this.getTagNumber(jsonObj);
        // MBE*
        String srcdimmembnumber = jsonObj.getString("srcdimmembnumber");
        // The substring drops the trailing "*" from the pattern. For example, "MBE*" gives the
        // filter like "%MBE%".
        String strLike = srcdimmembnumber.substring(0, srcdimmembnumber.length() - 1);
        // The first range or prefix condition starts the builder and later ones are joined with
        // or, so a single query returns members matching any row.
        if (srcNumberFilter.toArray().length == 0) {
            srcNumberFilter.add(new QFilter("number", "like", "%" + strLike + "%"));
        } else {
            srcNumberFilter.or(new QFilter("number", "like", "%" + strLike + "%"));
        }
        // The pattern without the "*" is used as the source key. srcMap is keyed by real
        // member numbers, so this key finds the member whose number is that prefix.
        tagSrcNumbers.put(strLike, tagNumber);
        row.put(strLike, tagNumber);
        srcDimmembNumbers.add(strLike);
        tagDimmembNumbers.add(tagNumber);
        return row;
    }

    /**
     * Example: 'A01:A05' with target 'T' gives the row {A01=T, A05=T} and adds number >= 'A01' and
     * number <= 'A05' to the filter. checkRelation guarantees exactly two parts, so strArray[1]
     * exists. The endpoints are not added to srcDimmembNumbers, so the range condition alone must
     * return them.
     */
    private Map<String, String> resolveByBetween(JSONObject jsonObj, QFBuilder srcNumberFilter, Map<String, String> tagSrcNumbers, Set<String> srcDimmembNumbers, Set<String> tagDimmembNumbers) {
        Map<String, String> row = new HashMap<>(16);
        String tagNumber = this.getTagNumber(jsonObj);
        // MBE1:MBE2
        String srcdimmembnumber = jsonObj.getString("srcdimmembnumber");
        String[] strArray = srcdimmembnumber.split(":");
        for (int i = 0; i < strArray.length; i++) {
            String number = strArray[i];
            tagSrcNumbers.put(number, tagNumber);
            row.put(number, tagNumber);
            tagDimmembNumbers.add(tagNumber);
        }
        if (srcNumberFilter.toArray().length == 0) {
            srcNumberFilter.add(new QFilter("number", ">=", strArray[0]).and(new QFilter("number", "<=", strArray[1])));
        } else {
            srcNumberFilter.or(new QFilter("number", ">=", strArray[0]).and(new QFilter("number", "<=", strArray[1])));
        }

        return row;
    }

    /**
     * Example: source 'A', target 'T', period 'P' gives the row {A=T, A$=P}. 'P' joins the target
     * set so that it is queried, and the '$' key later maps the same source member to the period
     * member. Without a period the row is just {A=T}.
     */
    private Map<String, String> resolveByEquals(JSONObject jsonObj, Map<String, String> tagSrcNumbers, Set<String> srcDimmembNumbers, Set<String> tagDimmembNumbers) {
        Map<String, String> row = new HashMap<>();
        String tagNumber = this.getTagNumber(jsonObj);
        String srcdimmembnumber = jsonObj.getString("srcdimmembnumber");
        tagSrcNumbers.put(srcdimmembnumber, tagNumber);
        row.put(srcdimmembnumber, tagNumber);
        srcDimmembNumbers.add(srcdimmembnumber);
        tagDimmembNumbers.add(tagNumber);

        String periodNumber = this.getPeriodNumber(jsonObj);
        if (periodNumber == null) {
            return row;
        }
        tagSrcNumbers.put(srcdimmembnumber, periodNumber);
        row.put(srcdimmembnumber + "$", periodNumber);
        tagDimmembNumbers.add(periodNumber);

        return row;
    }

    /**
     * Returns the row's periodnumber text, or null when the key is absent, which callers treat as
     * no period.
     */
    private String getPeriodNumber(JSONObject jsonObj) {
        String tagNumber = jsonObj.getString("periodnumber");
        JSONObject period = jsonObj.getJSONObject("period");
        if (period == null) {
            return tagNumber;
        }
        return tagNumber;
    }


    /**
     * Each call yields a new, empty mapping object.
     */
    private DynamicObject getDimmembMappingDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject("bcm_dimmembermapping");
    }


    /**
     * Import parameters are not kept; all state used by importData comes from beforeImportData.
     */
    @Override
    public void init(Map<String, Object> importParams) {
        IImportPlugin.super.init(importParams);
    }


    @Override
    public BillEntityType getImportMainEntityType(String billFormId, DynamicObject templateData) {
        return IImportPlugin.super.getImportMainEntityType(billFormId, templateData);
    }


    /**
     * Passes the ids returned by importData through to the interface default.
     */
    @Override
    public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
        IImportPlugin.super.afterImportData(pkIds, importlogs);
    }
}
