/*
 * Holds static helpers for consolidation scheme (organization view) forms. They open the editor
 * that fits a scheme, pick the default scheme for a form, and build member-selection dialogs. They
 * also work out which organizations an adjustment-sharing setting applies to, walking from report
 * adjustments through the global share settings and filtering by submission and period status. The
 * largest path, handleEnable, checks a scheme's organization tree and turns changed share nodes
 * into storage nodes, either in place or as clones. It creates entity, inter-company and MyCompany
 * members, saves everything in one transaction, creates the matching OLAP members and then repairs
 * the tree.
 */
package kd.fi.bcm.formplugin.cslscheme;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.TreeMapVO;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.mergecontrol.AdjustShareDimRangeParse;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Has no instance state; every method is static and works only on its arguments and the records it
 * queries or saves through the platform service helpers.
 */
public class CslSchemeUtils {

    /**
     * Opens the scheme in a new main tab whose page id is the caller's page id followed by the
     * scheme id. Legal organization views go to the dimension manager and ordinary views go to the
     * scheme editor.
     */
    public static void showCslSchemeEditForm(IFormView view, String cslschemeId, long modelId, boolean isAdd) {
        String pageId = view.getPageId() + cslschemeId;
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // Only the legal-view flag is read. A null row means the scheme record no longer exists,
        // so a business exception is thrown before any form is built.
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_cslscheme", "islegalorgview",
                QFilter.of("id = ?", Long.valueOf(cslschemeId)).toArray());
        if (queryOne == null) {
            throw new KDBizException(ResManager.loadKDString("组织视图已被删除。", "CslSchemeUtils_3", "fi-bcm-formplugin"));
        }
        boolean islegalorgview = queryOne.getBoolean("islegalorgview");
        QueryServiceHelper.exists("bcm_entitymembertree", new QFBuilder("cslscheme", "=", LongUtil.toLong(cslschemeId)).add("status", "=", OrgStoreStatusEnum.AUDIT.getValue()).toArray());
        // A legal view opened for adding skips the permission check that viewing goes through in
        // the next branch.
        if (islegalorgview && isAdd) {
            showParameter.setFormId("bcm_dimensionmanager");
            // The dimension manager gets the model id as a string, while the scheme editor branch
            // passes the long value itself.
            showParameter.setCustomParam("KEY_MODEL_ID", "" + modelId);
        } else if (islegalorgview) {
            // With the global limited-admin switch on, the model must be in the caller's limited
            // model list for the CM application; otherwise viewing the legal view is refused with
            // a message.
            boolean isDimLmtAdmin = ConfigServiceHelper.getGlobalBoolParam("isDimLmtAdmin");
            if (isDimLmtAdmin) {
                Set<Long> manaModelIds = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.CM);
                if (!manaModelIds.contains(modelId)) {
                    throw new KDBizException(ResManager.loadKDString("只有体系管理员可以查看该体系的法定视图，请授权后重试", "CslSchemeUtils_35", "fi-bcm-formplugin"));
                }
                showParameter.setFormId("bcm_dimensionmanager");
                showParameter.setCustomParam("KEY_MODEL_ID", "" + modelId);
            } else {
                showParameter.setFormId("bcm_dimensionmanager");
                showParameter.setCustomParam("KEY_MODEL_ID", "" + modelId);
            }
        } else {
            // Non-legal views open the scheme editor, which takes the scheme id and the legal-view
            // flag from the custom parameters set below.
            showParameter.setFormId("bcm_cslschemeedit");
            showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        }
        showParameter.setCustomParam("cslschemeId", cslschemeId);
        showParameter.setCustomParam("islegalorgview", queryOne.getBoolean("islegalorgview"));
        showParameter.setCustomParam("entity", "bcm_entitymembertree");
        showParameter.setPageId(pageId);
        view.showForm(showParameter);
    }

    /**
     * Returns null when the pair may share, or a localized message when it may not. It throws
     * IllegalArgumentException when the source organization or the model id is null.
     */
    public static String validateAdjustShareSetting(DynamicObject sourceOrg, DynamicObject shareOrg, Long modelId) {
        String msg = null;
        // A missing share organization is reported as a message rather than an exception, so this
        // check runs before the null check on the other arguments.
        if (shareOrg == null) {
            return ResManager.loadKDString("没有设置要共享的组织。", "CslSchemeUtils_4", "fi-bcm-formplugin");
        }
        if (sourceOrg != null && shareOrg != null && modelId != null) {
            // The difference is zero exactly when both organizations belong to the same scheme id,
            // and sharing inside one view is rejected.
            if (sourceOrg.getLong("cslscheme") - shareOrg.getLong("cslscheme") == 0) {
                return ResManager.loadKDString("不允许相同组织视图组织间进行共享。", "CslSchemeUtils_6", "fi-bcm-formplugin");
            }
            return msg;
        }
        // The three format arguments are booleans that say which parameter was null. With only the
        // source missing they read true, false, false.
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("下列传入参数存在空值：“%1$s”, “%2$s”, “%3$s”。", "CslSchemeUtils_5", "fi-bcm-formplugin"), Boolean.valueOf(sourceOrg == null), Boolean.valueOf(shareOrg == null), Boolean.valueOf(modelId == null)));
    }

    /**
     * Reads the model's schemes with node type "1", enabled ones first and then by ascending id.
     * It returns the chosen id as a Long, or null when the model has none.
     */
    public static Object getDefaultCslSchemeId(String modelId) {
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_cslscheme", "id, number", QFilter.of("model = ? and nodetype = ?", ConvertUtil.convertStrToLong(modelId), "1").toArray(), "isenable desc, id asc");
        if (query == null || query.size() == 0) {
            return null;
        }
        // A scheme numbered DefaultRateScheme in first place is passed over when another row
        // exists. For rows DefaultRateScheme (id 5) and A (id 9) the result is 9; if
        // DefaultRateScheme is the only row, its id is returned.
        if (query.size() != 1 && "DefaultRateScheme".equals(query.get(0).getString("number"))) {
            return query.get(1).getLong("id");
        }
        return query.get(0).getLong("id");
    }

    /**
     * Writes a scheme id into the form's "cslscheme" field. With force set it always uses the
     * model default; otherwise it prefers the user's last saved choice when the user may still see
     * it.
     */
    public static void setDefaultCslSchemeValue(String modelId, boolean force, IFormView iFormView) {
        IDataModel dataModel = iFormView.getModel();
        boolean containsCslschemeField = dataModel.getDataEntityType().getProperties().containsKey("cslscheme");
        // Forms whose entity has no scheme field are left untouched.
        if (!containsCslschemeField) {
            return;
        }
        // When the guide page helper reports that it has already set the value, nothing more is
        // done here.
        if (GuidePageUtils.setDefaultCslSchemeValue(iFormView, modelId)) {
            return;
        }
        Object cslSchemeId = null;
        if (force) {
            cslSchemeId = getDefaultCslSchemeId(modelId);
        } else {
            UserSelectModel userSelectByForm = UserSelectServiceHelper.getUserSelectByForm(RequestContext.get().getUserId(),
                                                                                           UserSelectServiceHelper.getDefaultFileds(iFormView.getFormShowParameter().getFormId()),
                                                                                           ApplicationTypeEnum.CM, "");
            // 用户已选的组织视图，需校验权限
            if (userSelectByForm != null && StringUtils.isNotEmpty(userSelectByForm.getCslScheme())) {
                // A user whose limited model list holds this model may use any saved scheme. Other
                // users keep their saved choice only if it is not among the schemes they lack
                // permission for.
                Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
                if (modelIds.contains(LongUtil.toLong(modelId))) {
                    cslSchemeId = userSelectByForm.getCslScheme();
                } else {
                    Set<Long> noPermCslSchemeIds = CslSchemeServiceHelper.getNoPermCslSchemeIds(Long.parseLong(modelId));
                    // The saved scheme id is parsed as a long here, so a non-numeric saved value
                    // throws NumberFormatException.
                    if (!noPermCslSchemeIds.contains(Long.parseLong(userSelectByForm.getCslScheme()))) {
                        cslSchemeId = userSelectByForm.getCslScheme();
                    }
                }
            }
            // Falls back to the model default when there is no usable saved choice, when the
            // stored value is "0", or when the scheme is no longer in this model or is the default
            // rate scheme.
            if (cslSchemeId == null || "0".equals(cslSchemeId) || !existsScheme(cslSchemeId, Long.valueOf(modelId))) {
                cslSchemeId = getDefaultCslSchemeId(modelId);
            }
        }
        // The value is set between beginInit and endInit, so it is applied as initial data of the
        // model rather than as an ordinary edit.
        dataModel.beginInit();
        dataModel.setValue("cslscheme", cslSchemeId);
        dataModel.endInit();
    }

    /**
     * Checks that the id belongs to the given model and is not the DefaultRateScheme record. The
     * id is parsed through toString, so the caller may pass a String or a number.
     */
    private static boolean existsScheme(Object cslSchemeId, Long modelId) {
        return QueryServiceHelper.exists("bcm_cslscheme",
                                         QFilter.of("id = ? and model = ? and number != ?", Long.parseLong(cslSchemeId.toString()), modelId, "DefaultRateScheme").toArray());
    }

    /**
     * 初始化成员选择框界面
     */
    public static FormShowParameter genDimMultiF7FormShowParameter(long modelId, int dimension, String sign, CloseCallBack callback) {
        FormShowParameter formShowParameter = new FormShowParameter();

        formShowParameter.setFormId("bcm_multiplememberf7_adj");
        formShowParameter.setCustomParam("model", modelId);
        // The dimension travels as a string and the model as a long, so the opened dialog has to
        // read them with the matching types. The callback receives the selection when the modal
        // closes.
        formShowParameter.setCustomParam("dimension", Integer.toString(dimension));
        formShowParameter.setCustomParam("sign", sign);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("成员选择", "CslSchemeUtils_11", "fi-bcm-formplugin"));
        formShowParameter.setCloseCallBack(callback);
        return formShowParameter;
    }

    /**
     * 查询与所选组织同一成员的全部组织（含共享组织）
     * 
     * @param selectedOrgIds 所选组织id
     */
    public static DynamicObjectCollection getAllEntityContainShareDynCollection(Collection<Long> selectedOrgIds) {
        // 所选组织对应的成员
        DynamicObjectCollection belongorgs = QueryServiceHelper.query("bcm_entitymembertree", "member",
                                                                      new QFilter("id", "in", selectedOrgIds).toArray());
        // Works in two steps: it first maps the selected tree nodes to their member ids, then
        // returns every tree node, in any scheme, that points at one of those members. Share
        // copies of the same organization are returned with their sources.
        belongorgs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, name, isleaf, cslscheme, member, model",
                                              new QFilter("member", "in",
                                                          belongorgs.stream().map(v -> v.getLong("member")).collect(Collectors.toSet())).toArray());

        return belongorgs;
    }

    /**
     * Takes report adjustment ids and a map of common dimensions read by the keys org, model,
     * scenario, year and period. It returns a multimap from adjustment to the organizations its
     * sharing settings reach, as computed by AdjustShareDimRangeParse.
     */
    public static Multimap<Long, Long> getCommonSettingOrgs(final Collection<Object> ids, final Map<String, Long> commonDims) {
        // Each adjustment row carries its dimension values and owning organization; the parse step
        // matches these against the share settings.
        final DynamicObjectCollection reportAdjustDC = QueryServiceHelper.query("bcm_rptadjust",
                                                                                "id, model, scenario, year, period, audittrail, bussnesstype, journaltype, belongorg,belongorg.longnumber",
                                                                                new QFilter("id", "in", ids).toArray());
        Set<Long> allOrgSetting = Sets.newHashSet();
        reportAdjustDC.forEach(row -> {
            allOrgSetting.add(row.getLong("belongorg"));
        });

        // Expands the adjustments' owning organizations to every tree node holding the same
        // members, share copies included.
        final DynamicObjectCollection allSourceEntityDC = CslSchemeServiceHelper.getTreeAllEntityContainShare(allOrgSetting);
        Multimap<Long, Long> member2orgsMapping = ArrayListMultimap.create();
        List<TreeMapVO> adjBelongOrgVOs = new ArrayList<>(16);
        // Builds a member-to-tree-node mapping so that the parse can treat all copies of one
        // member as the same organization.
        allSourceEntityDC.forEach(row -> {
            allOrgSetting.add(row.getLong("id"));
            member2orgsMapping.put(row.getLong("member"), row.getLong("id"));
        });

        // Share settings for the selected organization, with source and share organizations filled
        // in by getSettingDynamicObjects.
        final DynamicObjectCollection settingcollectin = getSettingDynamicObjects(commonDims);

        final DynamicObjectCollection allShareOrgDC = CslSchemeServiceHelper.getTreeAllEntityContainShare(settingcollectin.stream().map(v -> v.getLong("shareorg"))
                                                                                                         .collect(Collectors.toSet()));
        // This call mutates the settings collection, dropping settings whose share organization is
        // already submitted or whose period is closed. It must therefore run before the settings
        // are handed to the parse.
        filterAutoMergeOrgStatus(commonDims, settingcollectin, allShareOrgDC);
        allShareOrgDC.forEach(row -> {
            // One view object per share-organization node, keyed by number and long number, with
            // the node id and member id.
            final TreeMapVO vo = new TreeMapVO(row.getString("number"), "", row.getString("longnumber"), row.getLong("id"), row.getLong("member"), 0L);
            adjBelongOrgVOs.add(vo);
        });
        // Pairs each share-organization view object with every source entity row of the same
        // number, recording that row as its source. The nested loop costs the product of the two
        // sizes.
        allSourceEntityDC.forEach(row -> {
            for (TreeMapVO adjBelongOrgVO : adjBelongOrgVOs) {
                if (adjBelongOrgVO.getNumber().equals(row.getString("number"))) {
                    adjBelongOrgVO.setSourceOrgField(row.getString("number"), row.getString("longnumber"), row.getLong("id"));
                }
            }
        });

        // The same collections are passed to the factory and again through the setters, so the
        // parse holds all of them before findValideAdjust2OrgMapping runs.
        final AdjustShareDimRangeParse parse = AdjustShareDimRangeParse.getInstance(settingcollectin, reportAdjustDC,
                                                                                    member2orgsMapping, adjBelongOrgVOs);

        parse.setAllShareOrgDC(allShareOrgDC);
        parse.setAllSourceEntityDC(allSourceEntityDC);
        parse.setAdjBelongOrgVOs(adjBelongOrgVOs);
        Multimap<Long, Long> result = parse.findValideAdjust2OrgMapping();

        return result;
    }

    /**
     * 查询所选组织相关的调整共享全局设置，并补全源组织及共享组织
     * 
     * @param commonDims
     */
    public static DynamicObjectCollection getSettingDynamicObjects(final Map<String, Long> commonDims) {
        // Reads the selected organization, taken from the org key as a single id, and maps its
        // scheme id to it. Later steps use this map to choose share organizations.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id, member,longnumber,cslscheme", new QFilter("id", "in", commonDims.get("org")).toArray());
        Map<Long, Long> csl2OrgId = new HashMap<>(16);
        for (DynamicObject object : doc) {
            csl2OrgId.put(object.getLong("cslscheme"), object.getLong("id"));
        }
        // The settings are those whose share organization is the selected one, or whose share
        // scheme is the selected organization's scheme, or which name a source scheme but no share
        // scheme. All of them are limited to the model.
        QFilter filter = new QFilter("shareorg", "in", commonDims.get("org"));
        QFilter filter2 = new QFilter("sharecsl", "in", doc.stream().map(e -> e.getLong("cslscheme")).collect(Collectors.toSet()));
        QFilter filter3 = new QFilter("sharecsl", "=", 0L).and(new QFilter("sourcecsl", "!=", 0L));
        QFilter filter4 = new QFilter("model", "=", commonDims.get("model"));
        DynamicObjectCollection dynCollection = QueryServiceHelper.query("bcm_ajshareglobalsetting",
                                                                         "id, sourceorg, sourceorg.member,sourceorg.longnumber, shareorg,sourcecsl,sharecsl, scenario, year, period, audittrail, businesstype, journaltype, model",
                                                                         new QFilter[] {filter4.and(filter.or(filter2).or(filter3))});

        // filterOrgSetting returns the rows that do not apply to the given scenario, year and
        // period, and they are removed from the result.
        DynamicObjectCollection toDeleteDoc = CslSchemeServiceHelper.filterOrgSetting(commonDims.get("model"),
                                                                                      commonDims.get("scenario"),
                                                                                      commonDims.get("year"),
                                                                                      commonDims.get("period"),
                                                                                      dynCollection);
        dynCollection.removeAll(toDeleteDoc);
        Set<Long> set = dynCollection.stream().map(e -> e.getLong("sourcecsl")).collect(Collectors.toSet());
        filter = new QFilter("cslscheme", "in", set);
        filter2 = new QFilter("cslscheme", "!=", 0L);
        QFilter lvfilter = new QFilter("level", "=", 2);
        // 源组织视图的根组织
        doc.addAll(QueryServiceHelper.query("bcm_entitymembertree", "id, member,longnumber,cslscheme", new QFilter[] {filter, filter2, lvfilter}));
        // Fills in the missing organizations on each setting by scanning every node in doc. A
        // matching source scheme sets the source organization to that scheme's root. A matching
        // share scheme sets the share organization to the selected node, or to the root when none
        // was selected in that scheme.
        for (DynamicObject dy : dynCollection) {
            for (DynamicObject obj : doc) {
                long cslscheme = obj.getLong("cslscheme");
                if (cslscheme == dy.getLong("sourcecsl")) {
                    dy.set("sourceorg", obj.getLong("id"));
                    dy.set("sourceorg.member", obj.getLong("member"));
                    dy.set("sourceorg.longnumber", obj.getString("longnumber"));
                }
                if (cslscheme == dy.getLong("sharecsl")) {
                    Long shareorg = csl2OrgId.get(cslscheme);
                    dy.set("shareorg", shareorg == null ? obj.getLong("id") : shareorg);
                } else {
                    // Settings with no share scheme take the selected organization as their share
                    // organization. Example: a setting with source scheme 10 and share scheme 0,
                    // and org 500 selected in scheme 20, gets share organization 500 when row 500
                    // is scanned and source organization equal to scheme 10's root.
                    if (dy.getLong("sharecsl") == 0 && dy.getLong("sourcecsl") != 0 && csl2OrgId.containsKey(cslscheme)) {
                        dy.set("shareorg", csl2OrgId.get(cslscheme));
                    }
                }
            }
        }
        return dynCollection;
    }

    /**
     * 过滤掉共享组织已提交或期间未开启的设置
     * 
     * @param commonDims
     * @param dynCollection
     * @param allEntityDynCollection
     */
    private static void filterAutoMergeOrgStatus(final Map<String, Long> commonDims, final DynamicObjectCollection dynCollection,
                                                 final DynamicObjectCollection allEntityDynCollection) {
        // Keeps a setting only while its share organization, and every other node of the same
        // member, is still open. Removal works per member, so share copies and their source stand
        // or fall together.
        List<Long> allOrgIds = Lists.newArrayListWithCapacity(allEntityDynCollection.size());
        Map<Long, String> orgMap = new HashMap<>(10);
        Multimap<Long, Long> member2orgsMapping = ArrayListMultimap.create();
        allEntityDynCollection.forEach(row -> {
            allOrgIds.add(row.getLong("id"));
            orgMap.put(row.getLong("id"), row.getString("number"));
            member2orgsMapping.put(row.getLong("member"), row.getLong("id"));
        });

        // Collects the consolidation status of every node at once for the scenario, year and
        // period.
        Map<Long, McStatus> batchGetMcStatus = McStatus.batchGetMcStatus(commonDims.get("model"), Lists.newArrayList(allOrgIds),
                                                                         commonDims.get("scenario"), commonDims.get("year"),
                                                                         commonDims.get("period"));

        // Returns the numbers of the organizations whose entry period is open; numbers are
        // compared, not ids.
        Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(commonDims.get("model"), new HashSet<>(orgMap.values()),
                                                                                       commonDims.get("scenario"), commonDims.get("year"),
                                                                                       commonDims.get("period"), "entrystatus");

        // A member is dropped if any of its nodes has a submitted flow or a submitted conversion
        // flow. With model parameter CM012 switched on, a node whose period is not open also drops
        // the member.
        member2orgsMapping.asMap().forEach((k, v) -> {
            boolean flag = false;
            for (Long row : v) {
                McStatus mcStatus = batchGetMcStatus.get(row);
                if (mcStatus.getFlow().isSubmit() || mcStatus.getConvertFlow().isSubmit()) {
                    flag = true;
                    break;
                }
                if (ConfigServiceHelper.getBoolParam(commonDims.get("model"), "CM012")) {
                    if (!periodOpenOrgSet.contains(orgMap.get(row))) {
                        flag = true;
                        break;
                    }
                }
            }
            if (flag) {
                allOrgIds.removeAll(v);
            }
        });
        // The iterator removes settings in place, so the caller's collection shrinks.
        Iterator<DynamicObject> iterator = dynCollection.iterator();
        while (iterator.hasNext()) {
            if (!allOrgIds.contains(iterator.next().getLong("shareorg"))) {
                iterator.remove();
            }
        }
    }

    /**
     * Appends "name," when the range is VALUE_10, and otherwise the name, the localized connector
     * and the range's display name followed by a comma. The trailing comma is left for the caller
     * to trim.
     */
    public static void buildPageViewShowName(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "CslSchemeUtils_12", "fi-bcm-formplugin")).append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }

    /**
     * Enables a scheme's organization tree on enableDate and returns null on success or when there
     * is nothing to do. When a check fails it returns a message and saves nothing. Temp-saved
     * nodes are audited, removed nodes disabled, and share nodes whose currency or children differ
     * from their source become storage nodes with the scheme number appended.
     */
    public static String handleEnable(Long cslschemeId, String className, Date enableDate) {
        DynamicObject cslscheme = BusinessDataServiceHelper.loadSingleFromCache(cslschemeId, "bcm_cslscheme", "number, islegalorgview");
        // A legal view that already has audited nodes needs no enabling work.
        if (cslscheme.getBoolean("islegalorgview") && QueryServiceHelper
                        .exists("bcm_entitymembertree", new QFBuilder("cslscheme", "=", cslschemeId).add("status", "=", OrgStoreStatusEnum.AUDIT.getValue()).toArray())) {
            return null;
        }

        // A storage node that is still a leaf is a consolidation organization without members.
        // Each one is listed, and the header line is appended before every entry.
        Map<Object, DynamicObject> storageOrg = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "number,name", new QFBuilder("cslscheme", "=", cslschemeId)
                        .add("storagetype", "=", StorageTypeEnum.STORAGE.getOIndex()).add("isleaf", "=", true)
                        .add("status", "not in", Arrays.asList(OrgStoreStatusEnum.REMOVE.getValue(), OrgStoreStatusEnum.DISABLE.getValue())).toArray());
        if (!storageOrg.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            storageOrg.values().forEach(o2 -> {
                sb.append(ResManager.loadKDString("下列合并组织下无成员，不能启用：", "CslSchemeUtils_29", "fi-bcm-formplugin")).append('\n');
                sb.append(o2.getString("number")).append(' ').append(o2.getString("name")).append('\n');
            });
            return sb.toString();
        }
        // Ids of every node in the scheme except disabled ones; an empty scheme returns null.
        final Set<Object> allOrgIds = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id", new QFBuilder("cslscheme", "=", cslschemeId)
                        .add("status", "not in", Collections.singletonList(OrgStoreStatusEnum.DISABLE.getValue())).toArray()).keySet();
        if (allOrgIds.isEmpty()) {
            return null;
        }

        final Map<Long, DynamicObject> id2NotLeafOrg = new HashMap<>(16);
        final Map<Long, List<DynamicObject>> copyfromId2ShareOrg = new HashMap<>(16);
        DynamicObject root = null;
        final MainEntityType orgEntityType = EntityMetadataCache.getDataEntityType("bcm_entitymembertree");
        final DynamicObject[] orgs = BusinessDataServiceHelper.load(allOrgIds.toArray(), orgEntityType);
        // Sorts the fully loaded nodes: the level-2 node is the root, every non-leaf is indexed by
        // id, and non-leaf share nodes are grouped by the id of the node they were copied from.
        for (DynamicObject org : orgs) {
            if (org.getInt("level") == 2) {
                root = org;
            }
            if (!org.getBoolean("isleaf")) {
                id2NotLeafOrg.put(org.getLong("id"), org);
            }
            if (!org.getBoolean("isleaf") && StorageTypeEnum.SHARE.getOIndex().equals(org.getString("storagetype"))) {
                long copyfromId = org.getDynamicObject("copyfrom").getLong("id");
                copyfromId2ShareOrg.computeIfAbsent(copyfromId, k -> new ArrayList<>(4)).add(org);
            }
        }
        // Aggregation, independence, control organization and currency of each source node. These
        // are copied onto share nodes before saving.
        final Map<Object, DynamicObject> copyfromId2Org = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "aggoprt,isindependentorg,ctrlorg,currency",
                                                                                                  new QFBuilder("id", "in", copyfromId2ShareOrg.keySet()).toArray());
        // Children of each source node grouped by parent id, to compare them with the children of
        // the share copies.
        final Map<Long, List<DynamicObject>> groupByCopyfromOrg = BusinessDataServiceHelper
                        .loadFromCache("bcm_entitymembertree", "id,number,isleaf,parent.id", new QFBuilder("parent.id", "in", copyfromId2ShareOrg.keySet()).toArray()).values()
                        .stream().collect(Collectors.groupingBy(e2 -> e2.getLong("parent.id")));
        // Children of every loaded node grouped by parent id. The map is extended later with
        // entries for cloned nodes, so later steps must read it after the clones are registered.
        final Map<Long, List<DynamicObject>> groupByNotLeaf = Arrays.stream(orgs).collect(Collectors.groupingBy(e2 -> e2.getDynamicObject("parent").getLong("id")));
        final Map<Long, DynamicObject> changedOrg = new HashMap<>(16);
        final Map<String, DynamicObject> newCurrency = new HashMap<>(16);
        // Marks each share node whose structure differs from its source. isStructChange also
        // records any differing currency in newCurrency for later member creation.
        for (Map.Entry<Long, List<DynamicObject>> entry : groupByCopyfromOrg.entrySet()) {
            for (DynamicObject notLeafOrg : copyfromId2ShareOrg.get(entry.getKey())) {
                long notLeafOrgId = notLeafOrg.getLong("id");
                boolean isChanged = isStructChange(notLeafOrg, groupByNotLeaf.get(notLeafOrgId), copyfromId2Org.get(entry.getKey()), entry.getValue(), newCurrency);
                if (isChanged) {
                    changedOrg.put(notLeafOrgId, notLeafOrg);
                }
            }
        }

        // Non-leaf ids ordered by level and then sequence, so parents are handled before their
        // children. Renamed parent numbers are then known when child long numbers are rebuilt.
        DynamicObjectCollection notLeafOrgs = QueryServiceHelper.query("bcm_entitymembertree", "id, level",
                                                                       new QFBuilder("cslscheme", "=", cslschemeId).add("isleaf", "=", false).add("status", "!=", OrgStoreStatusEnum.DISABLE.getValue()).toArray(),
                                                                       "level, dseq");
        // toSaveOrgs is keyed by id, so a node updated more than once is saved once with its last
        // state. changedParentNumbers holds the original numbers of renamed nodes, and
        // newStorageOrgIds the nodes that need a new entity member.
        final Map<Long, DynamicObject> toSaveOrgs = new HashMap<>(16);
        final Set<String> changedParentNumbers = new HashSet<>(16);
        final Set<Long> newStorageOrgIds = new HashSet<>(16);
        final Set<String> toSaveOlapOrgNumbers = new HashSet<>(16);
        // id2newId maps an audited node to the clone that replaces it, and deriveOlapNumber maps a
        // non-leaf number to its "parent_child" OLAP member name.
        final Map<Long, Long> id2newId = new HashMap<>(16);
        final Map<String, String> deriveOlapNumber = new HashMap<>(16);
        final String schemeNumber = cslscheme.getString("number");
        List<Long> oldStorageIsIC = new ArrayList<>(10);
        List<Long> oldStorageNotIsIC = new ArrayList<>(10);
        // A temp-saved root means the scheme is being enabled for the first time, so every node
        // can be changed in place without clones.
        if (root != null && OrgStoreStatusEnum.TEMPSAVE.getValue().equals(root.getString("status"))) {
            // A share root is rejected unless some share node changed structure, because that case
            // converts share nodes to storage.
            if (StorageTypeEnum.SHARE.getOIndex().equals(root.getString("storagetype")) && changedOrg.isEmpty()) {
                return ResManager.loadKDString("根成员不能为共享成员。", "CslSchemeUtils_30", "fi-bcm-formplugin");
            }
            for (Iterator iterator = notLeafOrgs.iterator(); iterator.hasNext();) {
                DynamicObject org = (DynamicObject) iterator.next();
                long notLeafOrgId = org.getLong("id");
                DynamicObject notLeafOrg = id2NotLeafOrg.get(notLeafOrgId);
                // Share nodes are audited, and changed ones are turned into storage nodes together
                // with their share ancestors. Storage nodes and their leaf children are audited
                // and queued for new members.
                if (StorageTypeEnum.SHARE.getOIndex().equals(notLeafOrg.getString("storagetype"))) {
                    boolean isChanged = changedOrg.containsKey(notLeafOrgId);
                    handleNotLeafShareOrg(isChanged, notLeafOrg, id2NotLeafOrg, schemeNumber, changedParentNumbers, toSaveOrgs, newStorageOrgIds, groupByNotLeaf, deriveOlapNumber,
                                          enableDate);
                } else if (StorageTypeEnum.STORAGE.getOIndex().equals(notLeafOrg.getString("storagetype"))) {
                    updateOrgAttribute(notLeafOrg, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.AUDIT, 0, null, enableDate);
                    newStorageOrgIds.add(notLeafOrgId);
                    for (DynamicObject child : groupByNotLeaf.get(notLeafOrgId)) {
                        if (child.getBoolean("isleaf")) {
                            updateOrgAttribute(child, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.AUDIT, 0, null, enableDate);
                        }
                    }
                }
            }
        } else {
            final Set<String> handledOrgNumber = new HashSet<>(16);
            final Map<Long, Integer> parentId2lastDseq = new HashMap<>(16);
            StringBuilder sb = new StringBuilder();
            for (DynamicObject tmp : notLeafOrgs) {
                long notLeafOrgId = tmp.getLong("id");
                DynamicObject notLeafOrg = id2NotLeafOrg.get(notLeafOrgId);
                String status = notLeafOrg.getString("status");
                // A removed non-leaf is disabled along with its leaf children.
                if (status.equals(OrgStoreStatusEnum.REMOVE.getValue())) {
                    updateOrgAttribute(notLeafOrg, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.DISABLE, 0, null, enableDate);
                    if (CollectionUtils.isNotEmpty(groupByNotLeaf.get(notLeafOrgId))) {
                        for (DynamicObject child : groupByNotLeaf.get(notLeafOrgId)) {
                            if (child.getBoolean("isleaf")) {
                                updateOrgAttribute(child, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.DISABLE, 0, null, enableDate);
                            }
                        }
                    }
                } else if (StorageTypeEnum.SHARE.getOIndex().equals(notLeafOrg.getString("storagetype"))) {
                    String longNumber = notLeafOrg.getString("longnumber");
                    boolean ishandled = false;
                    // Skips share nodes inside a branch that was already cloned. The match is a
                    // plain string prefix test on the long number.
                    for (String parentLongNumber : handledOrgNumber) {
                        if (longNumber.startsWith(parentLongNumber)) {
                            ishandled = true;
                            break;
                        }
                    }
                    if (ishandled) {
                        continue;
                    }
                    // Climbs to the nearest non-share ancestor and keeps the status and long
                    // number of the topmost share node on the way. For storage A holding share B
                    // holding changed share C, the walk stops at A and branch B is used.
                    if (changedOrg.containsKey(notLeafOrgId)) {
                        DynamicObject parent = id2NotLeafOrg.get(notLeafOrg.getDynamicObject("parent").getLong("id"));
                        while (StorageTypeEnum.SHARE.getOIndex().equals(parent.getString("storagetype"))) {
                            status = parent.getString("status");
                            longNumber = parent.getString("longnumber");
                            parent = id2NotLeafOrg.get(parent.getDynamicObject("parent").getLong("id"));
                        }
                        // A temp-saved top share node has no audited history, so the changed node
                        // is converted in place as on a first enable.
                        if (status.equals(OrgStoreStatusEnum.TEMPSAVE.getValue())) {

                            handleNotLeafShareOrg(true, notLeafOrg, id2NotLeafOrg, schemeNumber, changedParentNumbers, toSaveOrgs, newStorageOrgIds, groupByNotLeaf, deriveOlapNumber,
                                                  enableDate);
                        } else {
                            long parentId = parent.getLong("id");
                            // The highest sequence under the storage parent is fetched once and
                            // cached, so each clone is placed after the existing children and the
                            // counter grows per clone.
                            if (!parentId2lastDseq.containsKey(parentId)) {
                                int lastDseq = QueryServiceHelper.query("bcm_entitymembertree", "dseq", new QFBuilder("parent", "=", parentId).toArray(), "dseq desc").get(0).getInt("dseq");
                                parentId2lastDseq.put(parentId, lastDseq);
                            }
                            handledOrgNumber.add(longNumber);
                            // Selects the non-disabled non-leaf nodes of the branch, meaning the
                            // top node and everything under its long number, ordered by level so
                            // parents are cloned first.
                            QFBuilder qf = new QFBuilder("cslscheme", "=", cslschemeId);
                            qf.add("longnumber", "like", longNumber + "!%");
                            qf.or("longnumber", "=", longNumber);
                            qf.add("isleaf", "=", false);
                            qf.add("status", "!=", OrgStoreStatusEnum.DISABLE.getValue());
                            DynamicObjectCollection notLeafOfBranch = QueryServiceHelper.query("bcm_entitymembertree", "id, level", qf.toArray(), "level");
                            for (DynamicObject tmp2 : notLeafOfBranch) {
                                long tmpNotLeafOrgId = tmp2.getLong("id");
                                DynamicObject tmpNotLeafOrg = id2NotLeafOrg.get(tmpNotLeafOrgId);
                                if (tmpNotLeafOrg.getString("status").equals(OrgStoreStatusEnum.REMOVE.getValue())) {
                                    continue;
                                }
                                handleNotLeafShareOrToCopyOrg(changedOrg.containsKey(tmpNotLeafOrgId), tmpNotLeafOrg, id2NotLeafOrg, schemeNumber, changedParentNumbers, toSaveOrgs,
                                                              newStorageOrgIds, groupByNotLeaf, id2newId, enableDate, parentId2lastDseq);
                            }
                        }

                    } else if (status.equals(OrgStoreStatusEnum.TEMPSAVE.getValue())) {
                        handleNotLeafShareOrg(false, notLeafOrg, id2NotLeafOrg, schemeNumber, changedParentNumbers, toSaveOrgs, newStorageOrgIds, groupByNotLeaf, deriveOlapNumber,
                                              enableDate);
                    }
                } else if (StorageTypeEnum.STORAGE.getOIndex().equals(notLeafOrg.getString("storagetype"))) {
                    // A temp-saved storage node becomes audited and new. An existing one is listed
                    // as internal or not, so its inter-company member can be added or removed
                    // later.
                    boolean isTempSave = status.equals(OrgStoreStatusEnum.TEMPSAVE.getValue());
                    if (isTempSave) {
                        updateOrgAttribute(notLeafOrg, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.AUDIT, 0, null, enableDate);
                        newStorageOrgIds.add(notLeafOrgId);
                    } else {
                        if (notLeafOrg.getBoolean("isinnerorg")) {
                            oldStorageIsIC.add(notLeafOrgId);
                        } else {
                            oldStorageNotIsIC.add(notLeafOrgId);
                        }
                    }
                    // Records whether any child is temp-saved or audited; a storage node with no
                    // such child is listed as having no members.
                    Recorder<Boolean> existEffectiveChild = new Recorder<Boolean>(false);
                    if (groupByNotLeaf.get(notLeafOrgId) != null) {
                        for (DynamicObject child : groupByNotLeaf.get(notLeafOrgId)) {
                            String childStatus = child.getString("status");
                            if (childStatus.equals(OrgStoreStatusEnum.TEMPSAVE.getValue()) || childStatus.equals(OrgStoreStatusEnum.AUDIT.getValue())) {
                                existEffectiveChild.setRecord(true);
                            }
                            if (childStatus.equals(OrgStoreStatusEnum.TEMPSAVE.getValue())) {
                                if (child.getBoolean("isleaf")) {
                                    updateOrgAttribute(child, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.AUDIT, 0, null, enableDate);
                                }
                                // New children under an existing storage node need OLAP entity
                                // members named "parent_child". For a non-leaf child only the
                                // first name seen is kept.
                                if (!isTempSave) {
                                    if (child.getBoolean("isleaf")) {
                                        toSaveOlapOrgNumbers.add(notLeafOrg.getString("number") + "_" + child.getString("number"));
                                    } else {
                                        if (!deriveOlapNumber.containsKey(child.getString("number"))) {
                                            deriveOlapNumber.put(child.getString("number"), notLeafOrg.getString("number") + "_" + child.getString("number"));
                                        }
                                    }
                                }
                            } else if (childStatus.equals(OrgStoreStatusEnum.REMOVE.getValue())) {
                                if (child.getBoolean("isleaf")) {
                                    updateOrgAttribute(child, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.DISABLE, 0, null, enableDate);
                                }
                            }
                        }
                    }
                    if (!existEffectiveChild.getRecord()) {
                        sb.append(ResManager.loadKDString("下列合并组织下无成员，不能启用：", "CslSchemeUtils_29", "fi-bcm-formplugin")).append('\n');
                        sb.append(notLeafOrg.getString("number")).append(' ').append(notLeafOrg.getString("name")).append('\n');
                    }
                }
            }
            // Any storage node without members stops the enable before numbering checks and
            // saving.
            if (sb.length() > 0) {
                return sb.toString();
            }
        }
        DynamicObject model = orgs[0].getDynamicObject("model");
        long modelId = model.getLong("id");
        StringBuilder result = new StringBuilder();
        // Long numbers of every inter-company member in the model, used to detect number clashes
        // and existing inter-company members.
        Set<String> icLongNumbers = MemberReader.getAllNodeFromCache("bcm_icmembertree", Long.valueOf(modelId)).values().stream().map(v -> v.getLongNumber())
                        .collect(Collectors.toSet());
        StringBuilder existMsg = new StringBuilder();
        // The explanation is shown once, in front of whichever clash lists follow.
        existMsg.append(ResManager.loadKDString("说明：【共享合并组织下级发生变化，将自动作为新增成员处理，新增成员的自动编码规则为原组织编码+组织视图编码，可通过手工新增合并节点方式处理。】", "CslSchemeUtils_31",
                                                "fi-bcm-formplugin"))
                        .append('\n');
        StringBuilder existNumber = new StringBuilder();
        existNumber.append('\n').append(ResManager.loadKDString("下列成员的自动编码与已有组织成员编码重复：", "CslSchemeUtils_32", "fi-bcm-formplugin")).append('\n');
        StringBuilder existShare2StorageICNumber = new StringBuilder();
        existShare2StorageICNumber.append('\n').append(ResManager.loadKDString("下列成员是往来组织，自动编码与已有外部往来组织成员编码重复：", "CslSchemeUtils_33", "fi-bcm-formplugin"))
                        .append('\n');
        boolean exist = false;
        boolean existShare2StorageIC = false;
        // A new storage number must be unique in the model. A renamed node whose number differs
        // from its show number and that is internal must also not clash with an inter-company
        // member under the ICOEntity path.
        for (Long newId : newStorageOrgIds) {
            DynamicObject newStorageOrg = id2NotLeafOrg.get(newId);
            String number = newStorageOrg.getString("number");
            if (QueryServiceHelper.exists("bcm_entitymembertree", new QFBuilder("model", "=", modelId).add("number", "=", number).add("id", "!=", newId).toArray())) {
                exist = true;
                existNumber.append(newStorageOrg.getString("shownumber")).append(' ').append(newStorageOrg.getString("name")).append('\n');
            } else {
                if (!newStorageOrg.getString("number").equals(newStorageOrg.getString("shownumber"))) {
                    if (newStorageOrg.getBoolean("isinnerorg")) {
                        if (icLongNumbers.contains("InternalCompany!ICTotal!ICOEntity!" + number)) {
                            existShare2StorageIC = true;
                            existShare2StorageICNumber.append(newStorageOrg.getString("shownumber")).append(' ').append(newStorageOrg.getString("name")).append('\n');
                        }
                    }
                }
            }
        }
        // Puts the explanation first, then the duplicate-number list and the inter-company clash
        // list, printing the explanation only once.
        if (exist || existShare2StorageIC) {
            if (exist) {
                result.append(existMsg).append(existNumber);
            }
            if (existShare2StorageIC) {
                if (exist) {
                    result.append(existShare2StorageICNumber);
                } else {
                    result.append(existMsg).append(existShare2StorageICNumber);
                }
            }
        }
        boolean existIC = false;
        StringBuilder existICNumber = new StringBuilder();
        // A blank line separates this list from earlier messages only when some were already
        // written.
        existICNumber.append(result.length() > 0 ? "\n\n" : "").append(ResManager.loadKDString("下列存储类型成员设置了往来组织，编码与已有外部往来组织成员编码重复：", "CslSchemeUtils_34", "fi-bcm-formplugin"))
                        .append('\n');
        // Checks internal nodes whose number equals their show number against the ICOEntity
        // inter-company path.
        for (DynamicObject notLeafOrg : id2NotLeafOrg.values()) {
            String number = notLeafOrg.getString("number");
            if (notLeafOrg.getString("number").equals(notLeafOrg.getString("shownumber"))) {
                if (notLeafOrg.getBoolean("isinnerorg")) {
                    if (icLongNumbers.contains("InternalCompany!ICTotal!ICOEntity!" + number)) {
                        existIC = true;
                        existICNumber.append(number).append(' ').append(notLeafOrg.getString("name")).append('\n');
                    }
                }
            }
        }
        if (existIC) {
            result.append(existICNumber);
        }
        // Any clash aborts before saving, so the caller sees every message at once.
        if (result.length() > 0) {
            return result.toString();
        }

        // The entity dimension is taken from the first loaded node and is used for new entity
        // members.
        long dimensionId = orgs[0].getDynamicObject("dimension").getLong("id");
        final DynamicObject icDimension = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number", new QFBuilder("model", "=", modelId)
                        .add("number", "=", "InternalCompany").toArray());
        long icDimensionId = icDimension.getLong("id");
        // New inter-company members go under ICEntity after its highest sequence: with a maximum
        // of 7, two new members get 8 and 9.
        long icParentId = BusinessDataServiceHelper.loadSingleFromCache("bcm_icmembertree", "id", new QFBuilder("dimension", "=", icDimensionId)
                        .add("number", "=", "ICEntity").toArray()).getLong("id");
        int icMaxSeq = 0;
        DynamicObjectCollection icChildren = QueryServiceHelper.query("bcm_icmembertree", "dseq", new QFBuilder("parent", "=", icParentId).toArray(), "dseq desc", 1);
        if (icChildren != null && icChildren.size() > 0) {
            icMaxSeq = icChildren.get(0).getInt("dseq");
        }
        // The MyCompany dimension is optional; when it is absent, no MyCompany members are
        // created.
        DynamicObject mcDimension = DimensionServiceHelper.queryMyCompanyDim(modelId);
        long mcDimensionId = 0;
        long mcParentId = 0;
        int mcMaxSeq = 0;
        if (mcDimension != null) {
            mcDimensionId = mcDimension.getLong("id");
            mcParentId = BusinessDataServiceHelper.loadSingleFromCache("bcm_mycompanymembertree", "id",
                                                                       new QFBuilder("dimension", "=", mcDimension.getLong("id")).add("number", "=", "MyCompany")
                                                                                       .toArray())
                            .getLong("id");
            DynamicObjectCollection mcChildren = QueryServiceHelper.query("bcm_mycompanymembertree", "dseq", new QFBuilder("parent", "=", mcParentId).toArray(), "dseq desc", 1);
            // When MyCompany has no child yet, numbering starts from 0.
            if (mcChildren != null && mcChildren.size() > 0) {
                mcMaxSeq = mcChildren.get(0).getInt("dseq");
            }
        }
        List<DynamicObject> toSaveOrgMembers = new ArrayList<>(10);
        List<DynamicObject> toSaveMCs = new ArrayList<>(10);
        List<DynamicObject> toSaveMCMembers = new ArrayList<>(10);
        List<DynamicObject> toSaveICs = new ArrayList<>(10);
        List<DynamicObject> toSaveICMembers = new ArrayList<>(10);
        // Names recorded while handling branches join the OLAP entity members to create.
        toSaveOlapOrgNumbers.addAll(deriveOlapNumber.values());
        Set<String> toSaveOlapICNumbers = new HashSet<>(16);
        Set<String> toSaveOlapMCNumbers = new HashSet<>(16);
        List<String> deleteICNumbers = new ArrayList<>(16);
        // For each new storage node: record its currency and queue OLAP names for itself and its
        // parent link, using the clone as parent when the parent was cloned. Create and link a new
        // entity member, and reset the currency history to one entry effective on enableDate.
        for (Long newId : newStorageOrgIds) {
            DynamicObject newStorageOrg = id2NotLeafOrg.get(newId);
            newCurrency.put(newStorageOrg.getDynamicObject("currency").getString("number"), newStorageOrg.getDynamicObject("currency"));
            String number = newStorageOrg.getString("number");
            if (newStorageOrg.getInt("level") == 2) {
                // A level-2 node has no organization parent, so its OLAP parent link is named
                // after the Entity dimension.
                toSaveOlapOrgNumbers.add("Entity_" + number);
            } else {
                DynamicObject parent = newStorageOrg.getDynamicObject("parent");
                Long newParentId = id2newId.get(parent.getLong("id"));
                if (newParentId != null) {
                    parent = id2NotLeafOrg.get(newParentId);
                } else {
                    parent = id2NotLeafOrg.get(parent.getLong("id"));
                }
                toSaveOlapOrgNumbers.add(parent.getString("number") + "_" + number);
            }
            toSaveOlapOrgNumbers.add(number);
            DynamicObject newMember = BusinessDataServiceHelper.newDynamicObject("bcm_entitymember");
            DimensionServiceHelper.initDimensionDyObject(newMember);
            long memberNewId = GlobalIdUtil.genGlobalLongId();
            newMember.set("id", memberNewId);
            newMember.set("number", number);
            newMember.set("name", newStorageOrg.getString("name"));
            newMember.set("model", modelId);
            newMember.set("dimension", dimensionId);
            toSaveOrgMembers.add(newMember);
            newStorageOrg.set("member", newMember);
            DynamicObjectCollection currencychangerds = newStorageOrg.getDynamicObjectCollection("currencychangerds");
            DynamicObject currencychangerd = new DynamicObject(currencychangerds.getDynamicObjectType());
            currencychangerd.set("currencyrds", newStorageOrg.getDynamicObject("currency"));
            currencychangerd.set("currencyeffdate", enableDate);
            currencychangerd.set("currencymodifier", RequestContext.get().getUserId());
            currencychangerd.set("currencymodifytime", new Date());
            currencychangerd.set("seq", 1);
            currencychangerds.clear();
            currencychangerds.add(currencychangerd);
            toSaveOrgs.put(newId, newStorageOrg);
            // Children are rewired under the new node. Leaves get a long number under it, cloned
            // non-leaf children are reparented to it, and children whose parent was cloned are
            // moved under that clone.
            groupByNotLeaf.get(newId).forEach(child -> {
                if (child.getBoolean("isleaf")) {
                    child.set("longnumber", newStorageOrg.getString("longnumber") + '!' + child.getString("number"));
                    toSaveOrgs.put(child.getLong("id"), child);
                    toSaveOlapOrgNumbers.add(number + "_" + child.getString("number"));
                } else {
                    Long newChildId = id2newId.get(child.getLong("id"));
                    if (newChildId != null) {
                        DynamicObject newChildOrg = id2NotLeafOrg.get(newChildId);
                        newChildOrg.set("parent", newStorageOrg);
                        newChildOrg.set("longnumber", newStorageOrg.getString("longnumber") + '!' + newChildOrg.getString("number"));
                        toSaveOrgs.put(newChildId, newChildOrg);
                        toSaveOlapOrgNumbers.add(number + "_" + newChildOrg.getString("number"));
                    } else {
                        DynamicObject parent = child.getDynamicObject("parent");
                        Long newParentId = id2newId.get(parent.getLong("id"));
                        if (newParentId != null) {
                            DynamicObject newParent = id2NotLeafOrg.get(newParentId);
                            child.set("parent", newParent);
                            child.set("longnumber", newParent.getString("longnumber") + '!' + child.getString("number"));
                        }
                        toSaveOrgs.put(child.getLong("id"), child);
                        toSaveOlapOrgNumbers.add(number + "_" + child.getString("number"));
                    }
                }
            });

            // Internal nodes also get an inter-company member, and every new node gets a MyCompany
            // member when that dimension exists. Each sequence counter is advanced before use.
            if (newStorageOrg.getBoolean("isinnerorg")) {
                toSaveOlapICNumbers.add(number);
                icMaxSeq++;
                createMcOrICMember(newStorageOrg, true, icMaxSeq, icDimensionId, icParentId, toSaveICMembers, toSaveICs);
            }

            if (mcDimension != null) {
                toSaveOlapMCNumbers.add(number);
                mcMaxSeq++;
                createMcOrICMember(newStorageOrg, false, mcMaxSeq, mcDimensionId, mcParentId, toSaveMCMembers, toSaveMCs);
            }
        }
        // Existing internal storage nodes without an inter-company member under ICEntity get one.
        // Existing non-internal nodes that have one are scheduled for deletion.
        for (Long id : oldStorageIsIC) {
            String number = id2NotLeafOrg.get(id).getString("number");
            if (!icLongNumbers.contains("InternalCompany!ICTotal!ICEntity!" + number)) {
                toSaveOlapICNumbers.add(number);
                DynamicObject object = id2NotLeafOrg.get(id);
                icMaxSeq++;
                createMcOrICMember(object, true, icMaxSeq, icDimensionId, icParentId, toSaveICMembers, toSaveICs);
            }
        }
        for (Long id : oldStorageNotIsIC) {
            String number = id2NotLeafOrg.get(id).getString("number");
            if (icLongNumbers.contains("InternalCompany!ICTotal!ICEntity!" + number)) {
                deleteICNumbers.add(number);
            }
        }

        // Clones that did not become new storage nodes still need their children's parent links
        // and long numbers pointed at the clone. Going by level lets deeper clones use parents
        // already rebuilt.
        DynamicObjectCollection oldNotLeafOrgs = QueryServiceHelper.query("bcm_entitymembertree", "id, level", new QFBuilder("id", "in", id2newId.keySet()).toArray(), "level");
        for (DynamicObject oldOrg : oldNotLeafOrgs) {
            Long oldId = oldOrg.getLong("id");
            Long newId = id2newId.get(oldId);
            if (!newStorageOrgIds.contains(newId)) {
                DynamicObject newNotLeafOrg = id2NotLeafOrg.get(newId);
                for (DynamicObject child : groupByNotLeaf.get(newId)) {
                    if (child.getBoolean("isleaf")) {
                        // The leaf is read from toSaveOrgs, which holds the updated object queued
                        // during branch handling.
                        DynamicObject newChildOrg = toSaveOrgs.get(child.getLong("id"));
                        newChildOrg.set("longnumber", newNotLeafOrg.getString("longnumber") + '!' + newChildOrg.getString("number"));
                    } else {
                        DynamicObject newNotLeafChild = id2NotLeafOrg.get(id2newId.get(child.getLong("id")));
                        if (newNotLeafChild != null) {
                            newNotLeafChild.set("parent", newNotLeafOrg);
                            newNotLeafChild.set("longnumber", newNotLeafOrg.getString("longnumber") + '!' + newNotLeafChild.getString("number"));
                            toSaveOrgs.put(newNotLeafChild.getLong("id"), newNotLeafChild);
                        }
                    }
                }
            }
        }
        // A disabled non-leaf with no disabled child is saved as a leaf. Share non-leaves copy
        // aggregation, independence, control organization and currency from their source, and
        // unqueued ones are queued without the currency copy.
        id2NotLeafOrg.forEach((id, org) -> {
            if (!org.getBoolean("isleaf")) {
                List<DynamicObject> list = groupByNotLeaf.get(id);
                if (org.getString("status").equals(OrgStoreStatusEnum.DISABLE.getValue()) && CollectionUtils.isNotEmpty(list)) {
                    boolean existDisabledChild = false;
                    for (DynamicObject tmp : list) {
                        if (toSaveOrgs.get(tmp.getLong("id")).getString("status").equals(OrgStoreStatusEnum.DISABLE.getValue())) {
                            existDisabledChild = true;
                            break;
                        }
                    }
                    if (!existDisabledChild) {
                        toSaveOrgs.get(id).set("isleaf", true);
                    }
                }
                if (org.getString("storagetype").equals(StorageTypeEnum.SHARE.getOIndex())) {
                    DynamicObject toSaveOrg = toSaveOrgs.get(id);
                    if (toSaveOrg != null) {
                        DynamicObject copyfromOrg = copyfromId2Org.get(toSaveOrg.getDynamicObject("copyfrom").getLong("id"));
                        toSaveOrg.set("aggoprt", copyfromOrg.get("aggoprt"));
                        toSaveOrg.set("isindependentorg", copyfromOrg.get("isindependentorg"));
                        toSaveOrg.set("ctrlorg", copyfromOrg.get("ctrlorg"));
                        toSaveOrg.set("currency", copyfromOrg.get("currency"));
                    } else {
                        DynamicObject copyfromOrg = copyfromId2Org.get(org.getDynamicObject("copyfrom").getLong("id"));
                        org.set("aggoprt", copyfromOrg.get("aggoprt"));
                        org.set("isindependentorg", copyfromOrg.get("isindependentorg"));
                        org.set("ctrlorg", copyfromOrg.get("ctrlorg"));
                        toSaveOrgs.put(id, org);
                    }
                }
            }
        });
        // Every save, delete and OLAP change below runs in one required transaction. Any throwable
        // marks it for rollback and is rethrown, and the handle is closed by try-with-resources.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(toSaveOrgs.values().toArray(new DynamicObject[0]));
                SaveServiceHelper.save(toSaveOrgMembers.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(toSaveMCs.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(toSaveMCMembers.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(toSaveICs.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(toSaveICMembers.toArray(new DynamicObject[0]));

                // A long number held by both a disabled node and another node is resolved by
                // deleting the other nodes and restoring the disabled ones. For "E!A" held by
                // disabled 1 and audited 2, id 2 is deleted and id 1 becomes audited with one
                // newly-added record.
                QFilter qfDisabled = new QFilter("cslscheme", "=", cslschemeId).and("status", "=", OrgStoreStatusEnum.DISABLE.getValue());
                List<String> longNumbers = QueryServiceHelper.query("bcm_entitymembertree", "longnumber", qfDisabled.toArray()).stream().map(x -> x.getString("longnumber"))
                                .collect(Collectors.toList());
                if (!longNumbers.isEmpty()) {
                    Map<String, List<DynamicObject>> longNumber2Org = new HashMap<>(4);
                    QueryServiceHelper
                                    .query("bcm_entitymembertree", "id, status, longnumber",
                                           new QFilter("cslscheme", "=", cslschemeId).and("longnumber", "in", longNumbers).toArray())
                                    .forEach(o2 -> {
                                        List<DynamicObject> list = longNumber2Org.computeIfAbsent(o2.getString("longnumber"), l -> new ArrayList<>(2));
                                        list.add(o2);
                                    });

                    List<Long> toUpdateIds = new ArrayList<>(4);
                    List<Long> toDeleteIds = new ArrayList<>(4);
                    for (List<DynamicObject> list : longNumber2Org.values()) {
                        if (list.size() > 1) {
                            for (DynamicObject org : list) {
                                if (OrgStoreStatusEnum.DISABLE.getValue().equals(org.getString("status"))) {
                                    toUpdateIds.add(org.getLong("id"));
                                } else {
                                    toDeleteIds.add(org.getLong("id"));
                                }
                            }
                        }
                    }
                    if (toDeleteIds.size() > 0) {
                        DeleteServiceHelper.delete(orgEntityType, toDeleteIds.toArray());
                    }
                    if (toUpdateIds.size() > 0) {
                        DynamicObject modifier = BusinessDataServiceHelper.newDynamicObject("bos_user");
                        modifier.set("id", RequestContext.get().getCurrUserId());
                        modifier.set("name", RequestContext.get().getUserName());
                        DynamicObject[] toUpdateOrgs = BusinessDataServiceHelper.load(toUpdateIds.toArray(), orgEntityType);
                        for (DynamicObject org : toUpdateOrgs) {
                            org.set("status", OrgStoreStatusEnum.AUDIT.getValue());
                            DynamicObjectCollection bizRecords = org.getDynamicObjectCollection("bizchangerds");
                            bizRecords.clear();
                            DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
                            bizRecord.set("bizeffdate", enableDate);
                            bizRecord.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
                            bizRecord.set("seq", 1);
                            bizRecord.set("bizmodifier", modifier);
                            bizRecord.set("bizmodifytime", new Date());
                            bizRecords.add(bizRecord);
                        }
                        SaveServiceHelper.save(toUpdateOrgs);
                    }
                }

                // 删除不再是往来组织的内部往来成员
                String modelNumber = model.getString("number");
                // Inter-company members of organizations that are no longer internal are removed
                // from the tree, the member table and OLAP. Their aggregation factors under
                // ICEntity are dropped first.
                if (!deleteICNumbers.isEmpty()) {
                    QFBuilder qf = new QFBuilder("model", "=", modelId).add("number", "in", deleteICNumbers);
                    Collection<DynamicObject> members = BusinessDataServiceHelper.loadFromCache("bcm_icmembertree", "member.id", qf.toArray()).values();
                    DeleteServiceHelper.delete("bcm_icmembertree", qf.toArray());
                    DeleteServiceHelper.delete("bcm_intercompanymember", new QFilter("id", "in", members.stream().map(v -> v.getLong("member.id")).collect(Collectors.toSet())).toArray());
                    Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
                    deleteICNumbers.forEach(number -> multimap.put("ICEntity", Pair.onePair(number, AggOprtEnum.ADD.getIntSign())));
                    OlapServiceHelper.batchDropAggFactor(modelNumber, "InternalCompany", multimap);
                    OlapServiceHelper.batchDropDimensionMembersForce(modelNumber, "InternalCompany", deleteICNumbers);
                }

                // 新建Olap币种、过程
                if (!newCurrency.isEmpty()) {
                    List<Tuple<String, Integer, String>> newCurrencyOlapMembers = Collections.synchronizedList(new ArrayList<>(4));
                    List<Tuple<String, Integer, String>> newProcessOlapMembers = Collections.synchronizedList(new ArrayList<>(4));
                    newCurrency.values().forEach(currency -> {
                        final String cyNumber = currency.getString("number");
                        DimensionServiceHelper.createCurrencyMember(modelId, modelNumber, cyNumber, currency.getString("name"), className);
                        DimensionServiceHelper.createProcessMember(modelId, currency, modelNumber, className);
                        newCurrencyOlapMembers.add(new Tuple<>(cyNumber, AggOprtEnum.SKIP.getIntSign(), "Currency"));
                        newProcessOlapMembers.add(new Tuple<>(cyNumber, AggOprtEnum.SKIP.getIntSign(), "TCF"));
                    });
                    OlapServiceHelper.batchCreateDimensionMembers(modelNumber, "Currency", newCurrencyOlapMembers);
                    OlapServiceHelper.batchCreateDimensionMembers(modelNumber, "Process", newProcessOlapMembers);
                }
                // 新建Olap合并组织
                if (!toSaveOlapOrgNumbers.isEmpty()) {
                    OlapServiceHelper.batchCreateDimensionMembers(modelNumber, "Entity", toSaveOlapOrgNumbers.toArray(new String[0]));
                }
                // 新建Olap内部往来
                if (!toSaveOlapICNumbers.isEmpty()) {
                    List<Tuple<String, Integer, String>> newIcOlapMembers = Collections.synchronizedList(new ArrayList<>(4));
                    toSaveOlapICNumbers.forEach(number -> newIcOlapMembers.add(new Tuple<>(number, AggOprtEnum.ADD.getIntSign(), "ICEntity")));
                    OlapServiceHelper.batchCreateDimensionMembers(modelNumber, "InternalCompany", newIcOlapMembers);
                }
                // 新建Olap本组织
                if (!toSaveOlapMCNumbers.isEmpty()) {
                    List<Tuple<String, Integer, String>> newMcOlapMembers = Collections.synchronizedList(new ArrayList<>(4));
                    toSaveOlapMCNumbers.forEach(number -> newMcOlapMembers.add(new Tuple<>(number, AggOprtEnum.ADD.getIntSign(), "MyCompany")));
                    OlapServiceHelper.batchCreateDimensionMembers(modelNumber, "MyCompany", newMcOlapMembers);
                }
            } catch (Throwable ex) {
                tx.markRollback();
                throw ex;
            }
        }

        // 修复组织树
        String modelNumber = model.getString("number");
        QFilter filter = new QFilter("cslscheme", "=", cslschemeId);
        filter.and(new QFilter("status", "!=", "A"));
        DynamicObjectCollection toRepairOrgs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.id, aggoprt, isleaf, storagetype, level", filter.toArray(), "level");
        DynamicComputingServiceHelper.repairModelByScope(modelNumber, DimTypesEnum.ENTITY.getNumber(), false, toRepairOrgs);
        return null;
    }

    /**
     * Handles a share node when no audited history has to be kept. A changed node is converted in
     * place into a storage node with the scheme suffix. An unchanged one is audited with share
     * flag 1, and its leaf children are audited with the matching flag.
     */
    private static void handleNotLeafShareOrg(boolean isChanged, DynamicObject notLeafOrg, Map<Long, DynamicObject> id2NotLeafOrg, String schemeNumber,
                                              Set<String> changedParentNumbers, Map<Long, DynamicObject> toSaveOrgs, Set<Long> newStorageOrgIds,
                                              Map<Long, List<DynamicObject>> groupByNotLeaf, Map<String, String> deriveOlapNumber, Date enableDate) {
        long notLeafOrgId = notLeafOrg.getLong("id");
        if (isChanged) {
            // Share ancestors are converted first through recursion, so their original numbers are
            // in changedParentNumbers before this node's long number is rebuilt.
            long parentId = notLeafOrg.getDynamicObject("parent").getLong("id");
            DynamicObject parentOrg = id2NotLeafOrg.get(parentId);
            if (parentOrg != null && StorageTypeEnum.SHARE.getOIndex().equals(parentOrg.getString("storagetype"))) {
                handleNotLeafShareOrg(isChanged, parentOrg, id2NotLeafOrg, schemeNumber, changedParentNumbers, toSaveOrgs, newStorageOrgIds, groupByNotLeaf, deriveOlapNumber,
                                      enableDate);
            }
            String number = notLeafOrg.getString("number");
            updateOrgAttribute(notLeafOrg, schemeNumber, changedParentNumbers, toSaveOrgs, true, OrgStoreStatusEnum.AUDIT, 0, null, enableDate);
            // The parent's number is read after the recursion, so a renamed parent already carries
            // the scheme suffix in the OLAP name.
            if (parentOrg != null) {
                deriveOlapNumber.put(number, parentOrg.getString("number") + "_" + notLeafOrg.getString("number"));
            }
            changedParentNumbers.add(number);
            newStorageOrgIds.add(notLeafOrgId);
            id2NotLeafOrg.put(notLeafOrgId, notLeafOrg);
        } else {
            updateOrgAttribute(notLeafOrg, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.AUDIT, 1, null, enableDate);
        }
        // Leaves stay leaves; under a converted node they lose the share flag (0), and under an
        // unchanged one they keep it (1).
        for (DynamicObject child : groupByNotLeaf.get(notLeafOrgId)) {
            if (child.getBoolean("isleaf")) {
                updateOrgAttribute(child, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.AUDIT, isChanged ? 0 : 1, null, enableDate);
            }
        }
    }

    /**
     * @param notLeafOrg 组织
     * @param id2NotLeafOrg 组织id+非末级组织
     * @param schemeNumber 组织视图编码
     * @param changedParentNumbers 父级成员
     * @param toSaveOrgs 保存组织
     * @param newStorageOrgIds 新存储节点
     * @param groupByNotLeaf 父组织+下级组织
     * @param id2newId 原+新id
     */
    private static void handleNotLeafShareOrToCopyOrg(boolean isChanged, DynamicObject notLeafOrg, Map<Long, DynamicObject> id2NotLeafOrg, String schemeNumber,
                                                      Set<String> changedParentNumbers, Map<Long, DynamicObject> toSaveOrgs, Set<Long> newStorageOrgIds,
                                                      Map<Long, List<DynamicObject>> groupByNotLeaf, Map<Long, Long> id2newId, Date enableDate,
                                                      Map<Long, Integer> parentId2lastDseq) {
        // Handles a share node in a scheme that was enabled before. Audited nodes are disabled and
        // replaced by clones with fresh ids that take effect on the disable date, keeping their
        // history. Temp-saved nodes are converted or audited in place.
        long notLeafOrgId = notLeafOrg.getLong("id");
        long newId = 0;
        if (isChanged) {
            long parentId = notLeafOrg.getDynamicObject("parent").getLong("id");
            DynamicObject parentOrg = id2NotLeafOrg.get(parentId);
            // A share parent that has not yet become a new storage clone is handled first, so the
            // node's parent link and numbering can rely on it.
            if (parentOrg != null && StorageTypeEnum.SHARE.getOIndex().equals(parentOrg.getString("storagetype")) && !newStorageOrgIds.contains(id2newId.get(parentOrg.getLong("id")))) {
                handleNotLeafShareOrToCopyOrg(isChanged, parentOrg, id2NotLeafOrg, schemeNumber, changedParentNumbers, toSaveOrgs, newStorageOrgIds, groupByNotLeaf, id2newId, enableDate,
                                              parentId2lastDseq);
            }
            String number = notLeafOrg.getString("number");
            if (!notLeafOrg.getString("status").equals(OrgStoreStatusEnum.TEMPSAVE.getValue())) {
                DynamicObject newOrg = null;
                Date disabledDate = null;
                // The first visit clones and disables the node. A later visit reuses the queued
                // clone and takes the disable date from the last business-change record.
                if (!id2newId.containsKey(notLeafOrgId)) {
                    newId = GlobalIdUtil.genGlobalLongId();
                    newOrg = (DynamicObject) OrmUtils.clone(notLeafOrg, true, true);
                    id2newId.put(notLeafOrgId, newId);
                    newOrg.set("id", newId);
                    disabledDate = updateOrgAttribute(notLeafOrg, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.DISABLE, 1, null, enableDate);

                } else {
                    DynamicObjectCollection bizchangerds = notLeafOrg.getDynamicObjectCollection("bizchangerds");
                    disabledDate = bizchangerds.get(bizchangerds.size() - 1).getDate("bizeffdate");
                    newId = id2newId.get(notLeafOrgId);
                    newOrg = toSaveOrgs.get(newId);
                }
                // Clones under a known storage parent are appended after its last sequence, and
                // the cached counter moves on by one.
                if (parentOrg != null) {
                    Integer lastDseq = parentId2lastDseq.get(parentOrg.getLong("id"));
                    if (lastDseq != null) {
                        newOrg.set("dseq", lastDseq.intValue() + 1);
                        parentId2lastDseq.put(parentOrg.getLong("id"), lastDseq.intValue() + 1);
                    }
                }
                // A clone whose old node has no temp-saved or audited child becomes an audited
                // leaf under its original number. Otherwise it is renamed to a storage node and
                // needs a new member.
                List<DynamicObject> list = groupByNotLeaf.get(notLeafOrgId);
                boolean existActive = false;
                for (DynamicObject dy : list) {
                    if (dy.getString("status").equals(OrgStoreStatusEnum.TEMPSAVE.getValue()) || dy.getString("status").equals(OrgStoreStatusEnum.AUDIT.getValue())) {
                        existActive = true;
                        break;
                    }
                }
                if (!existActive) {
                    newOrg.set("isleaf", true);
                    updateOrgAttribute(newOrg, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.AUDIT, 0, null, disabledDate);
                } else {
                    updateOrgAttribute(newOrg, schemeNumber, changedParentNumbers, toSaveOrgs, true, OrgStoreStatusEnum.AUDIT, 0, null, disabledDate);
                    newStorageOrgIds.add(newId);
                }

                id2NotLeafOrg.put(newId, newOrg);
            } else {
                updateOrgAttribute(notLeafOrg, schemeNumber, changedParentNumbers, toSaveOrgs, true, OrgStoreStatusEnum.AUDIT, 0, null, enableDate);
                newStorageOrgIds.add(notLeafOrgId);
            }
            changedParentNumbers.add(number);
        } else {
            // An unchanged audited node is still cloned because its branch is being rebuilt. The
            // clone stays a share node (flag 1) and starts on the old node's disable date.
            if (notLeafOrg.getString("status").equals(OrgStoreStatusEnum.AUDIT.getValue())) {
                newId = GlobalIdUtil.genGlobalLongId();
                DynamicObject newOrg = (DynamicObject) OrmUtils.clone(notLeafOrg, true, true);
                id2newId.put(notLeafOrgId, newId);
                newOrg.set("id", newId);
                Date disabledDate = updateOrgAttribute(notLeafOrg, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.DISABLE, 1, null, enableDate);
                updateOrgAttribute(newOrg, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.AUDIT, 1, null, disabledDate);
                id2NotLeafOrg.put(newId, newOrg);
            } else if (notLeafOrg.getString("status").equals(OrgStoreStatusEnum.TEMPSAVE.getValue())) {
                updateOrgAttribute(notLeafOrg, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.AUDIT, 1, null, enableDate);
            }
        }
        // When the clone already has a child list from an earlier visit, only its leaves are
        // updated to share flag 0 and re-queued. Otherwise an empty list is registered so that
        // later steps see the clone's children.
        List<DynamicObject> list = null;
        if (newId != 0) {
            list = groupByNotLeaf.get(newId);
            if (list != null) {
                list.forEach(org -> {
                    if (org.getBoolean("isleaf")) {
                        org.set("share", 0);
                        toSaveOrgs.put(org.getLong("id"), org);
                    }
                });
                return;
            } else {
                list = new ArrayList<>(10);
                groupByNotLeaf.put(newId, list);
            }
        }
        for (DynamicObject child : groupByNotLeaf.get(notLeafOrgId)) {

            DynamicObject newOrg = null;
            if (child.getBoolean("isleaf")) {
                if (child.getString("status").equals(OrgStoreStatusEnum.TEMPSAVE.getValue())) {
                    // A temp-saved leaf is moved under the clone. With no clone, newId is 0, the
                    // parent lookup finds nothing and the leaf keeps its parent.
                    updateOrgAttribute(child, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.AUDIT, isChanged ? 0 : 1, id2NotLeafOrg.get(newId), enableDate);
                } else if (child.getString("status").equals(OrgStoreStatusEnum.AUDIT.getValue())) {
                    // An audited leaf is cloned and the original disabled. Because the clone is
                    // still audited, updateOrgAttribute gives it a fresh id and reparents it to
                    // the clone, starting on the disable date.
                    newOrg = (DynamicObject) OrmUtils.clone(child, true, true);
                    Date disabledDate = updateOrgAttribute(child, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.DISABLE, isChanged ? 0 : 1, null, enableDate);
                    updateOrgAttribute(newOrg, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.AUDIT, isChanged ? 0 : 1, id2NotLeafOrg.get(newId), disabledDate);
                } else if (child.getString("status").equals(OrgStoreStatusEnum.REMOVE.getValue())) {
                    updateOrgAttribute(child, schemeNumber, changedParentNumbers, toSaveOrgs, false, OrgStoreStatusEnum.DISABLE, isChanged ? 0 : 1, null, enableDate);
                }
            }
            // The clone's child list gets the new leaf clone and any child that is still audited
            // or is an active non-leaf. handleEnable uses this list to rewire long numbers.
            if (newId != 0) {
                if (newOrg != null && list != null) {
                    list.add(newOrg);
                }
                if (child.getString("status").equals(OrgStoreStatusEnum.AUDIT.getValue()) || (!child.getBoolean("isleaf") && !child.getString("status").equals(OrgStoreStatusEnum.REMOVE.getValue()))) {
                    if (list != null) {
                        list.add(child);
                    }
                }
            }
        }
    }

    // 共享组织与源组织的币种或下级结构是否不同
    private static boolean isStructChange(DynamicObject notLeafOrg, List<DynamicObject> children, DynamicObject copyfromOrg, List<DynamicObject> copyfromChild,
                                          Map<String, DynamicObject> newCurrency) {
        // Without child lists on either side the node is treated as unchanged.
        if (children == null || copyfromChild == null) {
            return false;
        }

        // A currency differing from the source counts as a change, and the currency is recorded so
        // members can be created for it.
        if (notLeafOrg.getDynamicObject("currency").getLong("id") != copyfromOrg.getDynamicObject("currency").getLong("id")) {
            newCurrency.put(notLeafOrg.getDynamicObject("currency").getString("number"), notLeafOrg.getDynamicObject("currency"));
            return true;
        }

        // Otherwise the children are compared by number. A different count, a child unknown to the
        // source or a removed child means a change: share children X, Y against source X, Z
        // returns true at Y.
        if (children.size() != copyfromChild.size()) {
            return true;
        }
        Map<String, DynamicObject> number2Dy = new HashMap<>(16);
        copyfromChild.forEach(o -> number2Dy.put(o.getString("number"), o));
        for (DynamicObject o : children) {
            DynamicObject n = number2Dy.get(o.getString("number"));
            if (n == null || o.getString("status").equals(OrgStoreStatusEnum.REMOVE.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the business-change history. Adding replaces the history of a root or empty record set
     * with one newly-added record on addBizeffdate and returns null. Disabling appends a disable
     * record and returns its effective date.
     */
    private static Date setBizchangerds(DynamicObjectCollection bizRecords, boolean isAdd, Date addBizeffdate, boolean isRoot) {
        DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
        Date disabledDate = null;
        if (isAdd) {
            Date effDate = addBizeffdate;
            // Only nodes whose parent is not a share node, or nodes without history, get the
            // newly-added record; other nodes keep their history unchanged.
            if (isRoot || bizRecords.isEmpty()) {
                bizRecords.clear();
                if (!bizRecords.isEmpty()) {
                    effDate = bizRecords.get(0).getDate("bizeffdate");
                }
                if (addBizeffdate.compareTo(effDate) <= 0) {
                    bizRecord.set("bizeffdate", effDate);
                } else {
                    bizRecord.set("bizeffdate", addBizeffdate);
                }
                bizRecord.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
                bizRecord.set("seq", 1);
                bizRecord.set("bizmodifier", RequestContext.get().getCurrUserId());
                bizRecord.set("bizmodifytime", new Date());
                bizRecords.add(bizRecord);
            }
        } else {
            // The disable record follows the existing ones in sequence and needs at least one
            // earlier record.
            bizRecord.set("changetype", OrgBizChangeTypeEnum.disable.getValue());
            bizRecord.set("seq", bizRecords.size() + 1);
            DynamicObject rd = bizRecords.get(bizRecords.size() - 1);
            Date oldBizeffdate = rd.getDate("bizeffdate");
            // If the requested date is on or before the last record's day D, that record is moved
            // to D−1 and the disable takes D. A request for D+5 instead ends the last record on
            // D+4 and disables on D+5.
            if (addBizeffdate.compareTo(oldBizeffdate) <= 0) {
                rd.set("bizeffdate", DateTimeUtils.getDayAround(oldBizeffdate, -1));
                rd.set("bizexpdate", DateTimeUtils.getDayAround(oldBizeffdate, -1));
                bizRecord.set("bizeffdate", oldBizeffdate);
                disabledDate = oldBizeffdate;
            } else {
                rd.set("bizexpdate", DateTimeUtils.getDayAround(addBizeffdate, -1));
                bizRecord.set("bizeffdate", addBizeffdate);
                disabledDate = addBizeffdate;
            }

            bizRecord.set("bizmodifier", RequestContext.get().getUserId());
            bizRecord.set("bizmodifytime", new Date());
            bizRecords.add(bizRecord);
        }
        return disabledDate;
    }

    /**
     * Applies a status change and queues the node in toSaveOrgs under its final id. It returns the
     * disable date when disabling, which callers use as the start date of the node's clone.
     */
    private static Date updateOrgAttribute(DynamicObject org, String schemeNumber, Set<String> changedParentNumbers, Map<Long, DynamicObject> toSaveOrgs, boolean isChangeNumber,
                                           OrgStoreStatusEnum status, int shareValue, DynamicObject newOrg, Date addBizeffdate) {

        String number = org.getString("number");
        // Renaming appends the scheme number and turns the node into an unlinked, non-system
        // storage node.
        if (isChangeNumber) {
            org.set("number", number + schemeNumber);
            org.set("storagetype", StorageTypeEnum.STORAGE.getOIndex());
            org.set("copyfrom", null);
            org.set("copyfrom", 0);
            org.set("issysmember", DimMemTypeEnum.UNSYSMEM.getIndex());
        }
        // Audited nodes get their long number rebuilt. Each segment whose original number was
        // renamed gets the suffix, and so does the last segment when this node is renamed: "E!P!S"
        // with P renamed and scheme "V1" becomes "E!PV1!SV1".
        if (status == OrgStoreStatusEnum.AUDIT) {
            String[] sp = org.getString("longnumber").split("\\!");
            for (int i = 0; i < sp.length; i++) {
                if (changedParentNumbers.contains(sp[i]) || (isChangeNumber && i == sp.length - 1)) {
                    sp[i] = sp[i] + schemeNumber;
                }
            }
            org.set("longnumber", String.join(String.valueOf('!'), sp));
            org.set("share", shareValue);
        }
        // With a new parent given, an audited node gets a fresh id before it is reparented, which
        // is how cloned leaves get ids distinct from their originals.
        if (newOrg != null) {
            if (org.getString("status").equals(OrgStoreStatusEnum.AUDIT.getValue())) {
                org.set("id", GlobalIdUtil.genGlobalLongId());
            }
            org.set("parent", newOrg);
        }
        org.set("status", status.getValue());
        // A parent that is not a share node makes this node count as a root for the
        // business-change history.
        boolean isAdd = status == OrgStoreStatusEnum.AUDIT;
        boolean isRoot = false;
        if (org.get("parent") != null) {
            isRoot = !StorageTypeEnum.SHARE.getOIndex().equals(((DynamicObject) org.get("parent")).getString("storagetype"));
        }

        Date disabledDate = setBizchangerds(org.getDynamicObjectCollection("bizchangerds"), isAdd, addBizeffdate, isRoot);
        toSaveOrgs.put(org.getLong("id"), org);
        return disabledDate;
    }

    /**
     * Builds an inter-company or MyCompany member and its tree node from an organization, copying
     * number, name, model and aggregation. The tree node goes under the given parent at the given
     * sequence.
     */
    private static void createMcOrICMember(DynamicObject treeMem, boolean isIc, int seq, Long dimensionId, Long parentId, List<DynamicObject> toSaveMember,
                                           List<DynamicObject> toSaveMemberTree) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(isIc ? "bcm_intercompanymember" : "bcm_mycompanymember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
        member.set("id", GlobalIdUtil.genGlobalLongId());
        member.set("number", treeMem.get("number"));
        member.set("name", treeMem.get("name"));
        member.set("simplename", treeMem.get("simplename"));
        member.set("model", treeMem.get("model"));
        member.set("dimension", dimensionId);
        toSaveMember.add(member);
        DynamicObject memberTree = BusinessDataServiceHelper.newDynamicObject(isIc ? "bcm_icmembertree" : "bcm_mycompanymembertree");
        DimensionServiceHelper.initDimensionDyObject(memberTree);
        memberTree.set("id", GlobalIdUtil.genGlobalLongId());
        memberTree.set("member", member);
        memberTree.set("number", treeMem.get("number"));
        memberTree.set("name", treeMem.get("name"));
        StringBuilder longnumber = new StringBuilder();
        // Inter-company nodes sit three levels deep under InternalCompany, ICTotal and ICEntity;
        // MyCompany nodes sit directly under MyCompany at level 2.
        if (isIc) {
            longnumber.append("InternalCompany").append('!').append("ICTotal").append('!').append("ICEntity").append('!')
                            .append(treeMem.getString("number"));
        } else {
            longnumber.append("MyCompany").append('!').append(treeMem.getString("number"));
        }
        memberTree.set("longnumber", longnumber.toString());
        memberTree.set("storagetype", Integer.valueOf(4));
        memberTree.set("aggoprt", treeMem.get("aggoprt"));
        memberTree.set("description", treeMem.get("description"));
        memberTree.set("model", treeMem.get("model"));
        memberTree.set("dimension", dimensionId);
        memberTree.set("issysmember", Integer.valueOf(2));
        memberTree.set("isleaf", Integer.valueOf(1));
        memberTree.set("level", isIc ? Integer.valueOf(3) : Integer.valueOf(2));
        memberTree.set("dseq", seq);
        memberTree.set("parent", parentId);
        toSaveMemberTree.add(memberTree);
    }

    /**
     * Sets the scheme's enabled flag and stamps the current user and time as modifier before
     * saving. The notification is shown only when a view is given.
     */
    public static void updateCslSchemeStatus(Long schemeId, boolean status, IFormView view, String msg) {
        DynamicObject cslscheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_cslscheme", "isenable, modifier, modifytime");
        cslscheme.set("isenable", status);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", RequestContext.get().getUserId());
        cslscheme.set("modifier", user);
        cslscheme.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {cslscheme});
        if (view != null) {
            view.showSuccessNotification(msg);
        }
    }
}
