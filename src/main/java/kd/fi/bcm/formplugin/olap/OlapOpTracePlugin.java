/*
 * Drives a form that traces the change history of one OLAP cell. It builds one member picker per
 * dimension of the model, pre-fills them from the "comb" parameter, and lists trace rows fetched
 * through OlapOpTraceUtil in the entry grid. getComb turns the picker values into a cell key,
 * which is sent with the deadline time and a paging token. Each result page is appended to the
 * grid and its next token is kept in the page cache. "btn_more" uses that token to fetch the
 * following page, "btn_query" clears the grid and starts over, and clicking a trace or transaction
 * id opens a modal detail form.
 */
package kd.fi.bcm.formplugin.olap;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * 多维操作追踪
 */
public class OlapOpTracePlugin extends AbstractBaseFormPlugin implements DynamicPage, HyperLinkClickListener {
    private static final String CTL_ENTRYENTITY = "entryentity";
    /**
     * Page cache key for the paging token returned by the last successful load; an empty or absent
     * value means there are no further pages.
     */
    private static final String NEXTTOKEN = "nextToken";
    private static final String DEADLINETIME = "deadlinetime";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_more", "btn_query");
        EntryGrid grid = (EntryGrid) this.getControl(CTL_ENTRYENTITY);
        grid.addHyperClickListener(this);
        // Picker filters are attached only when a dynamic page is already stored for this view,
        // and each picker is found by its element sign.
        Page page = getPage(this.getView());
        if (page != null) {
            iteratorEle(page, element-> {
                BasedataEdit bs = (BasedataEdit) this.getControl(element.getSign());
                bs.addBeforeF7SelectListener(f7Event -> {
                    // Every picker is limited to members of the current model. User-defined member
                    // trees are further limited to that element's dimension, and entity trees to
                    // members the user may read or write in that dimension.
                    QFilter qf = new QFilter("model", "=", getModelId());
                    if ("bcm_userdefinedmembertree".equals(((BaseEditElement) element).getEntity())) {
                        long dimid = MemberReader.getDimensionIdByNum(getModelId(), ((BaseEditElement) element).getNumber());
                        qf.and(new QFilter("dimension", "=", dimid));
                    }
                    if("bcm_entitymembertree".equals(((BaseEditElement) element).getEntity())) {
                        long dimid = MemberReader.getDimensionIdByNum(getModelId(), ((BaseEditElement) element).getNumber());
                        QFilter filter = PermissionServiceImpl.getInstance(getModelId()).getReadOrWritePermFilter(dimid, "bcm_entitymembertree", "id");
                        qf.and(filter);
                    }
                    f7Event.getCustomQFilters().add(qf);
                });
            });
        }
    }

    private void iteratorEle(Page page, Consumer<Element> consumer) {
        // Walks the elements of every area in turn; the page built in afterCreateNewData has a
        // single area, so this visits each dimension picker.
        page.getAreaList().forEach(area -> area.getElementListList().forEach(consumer));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Model id and cube number passed by the opening form are put into the page cache before
        // the model-based lookups below.
        this.getPageCache().put("KEY_MODEL_ID", (String) this.getFormCustomParam("modelid"));
        this.getPageCache().put("KEY_MODEL_NUMBER", (String) this.getFormCustomParam("cube"));
        // 构建动态页面
        Map<String, DynamicObject> dimDyoMap = MemberReader.getDimDyoByModelId(getModelId());
        Page page = new Page();
        Area area = new Area("comb");
        // One picker per dimension: the caption is the dimension name, the key is the lowercased
        // dimension number, and the base-data entity is chosen from that number. The number in its
        // original case is kept on the element for member lookups.
        dimDyoMap.forEach((num, dim)-> {
            BaseEditElement bs = new BaseEditElement(dim.getString("name"),  num.toLowerCase(), DimEntityNumEnum.getEntieyNumByNumber(num));
            bs.setNumber(num);
            area.addElement(bs);
        });
        page.addArea(area);
        setPage(this.getView(), page);
        page.updatePage(this.getView());

        // 设置默认值
        Map<String, String> values = getCombFromView();
        // Each picker defaults to the member named for its dimension in the "comb" param, resolved
        // to a member id by dimension number and member number.
        iteratorEle(page, element-> {
            String number = ((BaseEditElement) element).getNumber();
            long id = MemberReader.findMemberByNumber(getModelNumber(), number, values.get(number)).getId();
            getModel().setValue(element.getSign(), id);
        });
        // The deadline defaults to ten days before now, and the first page is then loaded with an
        // empty token.
        getModel().setValue(DEADLINETIME, OlapOpTraceUtil.getDefaultTime());
        loadTraceMsg("");
    }

    private void loadTraceMsg(String nextToken) {
        // Fetches one page of up to ten rows for the selected cell and deadline; getComb can throw
        // KDBizException before any query is sent.
        OlapTraceResult res = OlapOpTraceUtil.queryTransactionTraceInfo(getModelNumber(), getComb(),getDateString() , nextToken);
        if(res.getError() != null) {
            // An error mentioning FuntionManager_200 is shown as an upgrade notice, and any other
            // error is shown as it is. In both cases the grid and the cached token stay unchanged.
            if (res.getError().contains("FuntionManager_200")) {
                this.getView().showTipNotification(ResManager.loadKDString("请升级多维库到8.8.4以上，才支持追溯功能。", "OlapOpTracePlugin_3", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(res.getError());
            }
        } else {
            if (!res.getInfoList().isEmpty()) {
                // New rows go after the existing ones. With 10 rows shown and 10 returned, rows 10
                // to 19 are created and filled in order.
                int index = getModel().getEntryRowCount(CTL_ENTRYENTITY);
                getModel().batchCreateNewEntryRow(CTL_ENTRYENTITY, res.getInfoList().size());
                for (TransactionTraceInfo tti : res.getInfoList()) {
                    getModel().setValue("username", tti.getUsername(), index);
                    getModel().setValue("opdate", tti.getTime(), index);
                    getModel().setValue("value", tti.getValue(), index);
                    // Trace ids are displayed in hex; the detail form turns that hex back into an
                    // id with TraceIdUtil.hexToId.
                    getModel().setValue("traceid", tti.getTraceId() != null ? TraceIdUtil.idToHex(tti.getTraceId()) : "", index);
                    getModel().setValue("transactionid", tti.getTransactionId(), index);
                    index++;
                }
            }
            // The token is refreshed after every page, so an empty page clears the previous token.
            this.getPageCache().put(NEXTTOKEN, res.getNextToken());
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opkey = ((Control) evt.getSource()).getKey();
        if("btn_more".equals(opkey)) {
            String nextToken = this.getPageCache().get(NEXTTOKEN);
            // An empty or missing token means the previous page was the last, so only a tip is
            // shown.
            if(StringUtils.isNotEmpty(nextToken)) {
                loadTraceMsg(nextToken);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("已全部加载完成。", "OlapOpTracePlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
        } else if("btn_query".equals(opkey)) {
            // The grid is cleared first so that the appending in loadTraceMsg starts again from
            // row 0.
            getModel().deleteEntryData(CTL_ENTRYENTITY);
            loadTraceMsg("");
        }
    }

    /**
     * An empty deadline picker yields an empty string, which is passed on as the deadline.
     */
    private String getDateString() {
        Object time = getValue(DEADLINETIME);
        if(time != null) {
            return DateTimeUtils.format((Date) time);
        }
        return "";
    }

    /**
     * Builds the cell key for the OLAP query as a map from dimension number to member number.
     * Entity, currency and process members are then converted to the forms the query expects.
     */
    private Map<String, String> getComb() {
        Map<String,String> membermap = new HashMap<>();
        Page page = getPage(this.getView());
        // Holds the entity member id written inside the lambda; it stays 0 when no entity picker
        // exists.
        AtomicLong org = new AtomicLong();
        if (page != null) {
            iteratorEle(page, element-> {
                Object obj = getModel().getValue(element.getSign());
                // Every dimension needs a selected member; the first empty picker aborts with a
                // message.
                if(obj == null) {
                    throw new KDBizException(ResManager.loadKDString("请选择完整维度。", "OlapOpTracePlugin_6", "fi-bcm-formplugin", new Object[0]));
                }
                String value = ((DynamicObject)obj).getString("number");
                membermap.put(((BaseEditElement) element).getNumber(), value);
                if(DimTypesEnum.ENTITY.getNumber().equals(((BaseEditElement) element).getNumber())) {
                    org.set(((DynamicObject)getModel().getValue(element.getSign())).getLong("id"));
                }
            });
        }
        try {
            // The entity id and the process and currency members go to TransMemberUtil, and the
            // returned pair replaces the entity (p1) and currency (p2) numbers in the map.
            Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), org.get(), membermap.get(DimTypesEnum.PROCESS.getNumber()), membermap.get(DimTypesEnum.CURRENCY.getNumber()), 0L, 0L);
            membermap.put(DimTypesEnum.CURRENCY.getNumber(), p.p2);
            membermap.put(DimTypesEnum.ENTITY.getNumber(), p.p1);
            for (Map.Entry<String, String> m : membermap.entrySet()) {
                IDNumberTreeNode member = MemberReader.findMemberByNumber(getModelNumber(), m.getKey(), m.getValue());
                // The first member with dynamic storage raises one tip and ends the scan, but the
                // query still goes ahead.
                if(StorageTypeEnum.DYNAMIC == member.getStorageType()) {
                    this.getView().showTipNotification(ResManager.loadKDString("动态计算成员请使用相关因子查询，无法精准追踪动态计算数据。", "OlapOpTracePlugin_5", "fi-bcm-formplugin", new Object[0]));
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure in the conversion or the lookups is rethrown as KDBizException carrying
            // only the message.
            throw new KDBizException(e.getMessage());
        }
        String bpnum = membermap.get(DimTypesEnum.PROCESS.getNumber());
        // The process member is always converted with toNEProcess.
        membermap.put(DimTypesEnum.PROCESS.getNumber(), TransMemberUtil.toNEProcess(bpnum));
        return membermap;
    }
    private Map<String, String> getCombFromView() {
        Map<String, String> map = (Map<String, String>) this.getFormCustomParam("comb");
        return (Map<String, String>) this.getFormCustomParam("comb");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        // The clicked column name doubles as the custom param key, so the detail form receives
        // "traceid" or "transactionid" with the cell value.
        String col = event.getFieldName();
        String value = (String) getModel().getValue(col, event.getRowIndex());
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_traceolapmsg");
        formparam.setParentPageId(this.getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        formparam.setCustomParam("cube", getModelNumber());
        formparam.setCustomParam(col,value);
        formparam.setCustomParam("modelid", String.valueOf(getModelId()));
        if("traceid".equals(col)) {
            formparam.setCaption(ResManager.loadKDString("操作日志", "OlapOpTracePlugin_1", "fi-bcm-formplugin", new Object[0]));
        } else if("transactionid".equals(col)) {
            formparam.setCaption(ResManager.loadKDString("多维指令", "OlapOpTracePlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        this.getView().showForm(formparam);
    }

}
