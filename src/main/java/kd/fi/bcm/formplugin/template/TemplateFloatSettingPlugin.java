/*
 * Edits the floating ranges of one data area in a spreadsheet template. Each entry-grid row pairs
 * a selected float range with one of the area's row or column dimensions, and records whether that
 * dimension floats, acts as sequence or is hidden, which members it uses, where new members are
 * added and which column or row shows it. On open, a data-area combo is filled, the chosen area's
 * stored base points are loaded into the grid, and a JSON working copy of the spread model is kept
 * under the page-cache key POSITIONCACHE. Display options are read from and written to that copy,
 * either per float range (PART) or for the whole area (TOTAL). Member lists, claimed ranges and
 * sort/top settings live in further page-cache entries keyed by range text. saveModel rebuilds
 * BasePointInfo objects from the grid and those entries, validates them, and hands the result to
 * the parent view.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MembAddPositionEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SelectPageType;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.SpreadSelectTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DynamicEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.TemplateUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Also acts as the F7 listener for the non-floating member field, so it can replace the default
 * picker with its own single-member F7.
 */
public class TemplateFloatSettingPlugin extends AbstractTemplateBasePlugin implements BeforeF7SelectListener, SubPage {
    public static final String DISPLAYPATTERN = "displaypattern";
    private static final String entryentity = "entryentity";
    private static final String PAFETYPE = "pagetype";
    /**
     * Page-cache key for a JSON list of the float ranges already claimed in the current area;
     * put2SelectAreas checks new ranges against it for overlap.
     */
    private static final String SELECTAREAS = "selectareas";
    private static final String SELECTAREA = "selectarea";
    private static final String DATAAREA = "dataarea";
    /**
     * Page-cache key for a JSON map from data-area combo values ("1", "2", ...) to area range
     * text; most methods turn the DATAAREA value into a range through this map.
     */
    private static final String DATAAREAMAP = "dataareamap";
    /**
     * Page-cache key holding "row" or "col", the float direction of the current area; labels,
     * offsets and BasePointInfo direction all branch on it.
     */
    private static final String FLOATTYPE = "floattype";
    private static final String FLOATMEMTEXT = "floatmemtext";
    private static final String NEWMEMBAS = "newmembas";
    private static final String ISSEQ = "isseq";
    private static final String NEWMEMAREA = "newmemarea";
    private static final String UNFLOATMEM = "unfloatmem";
    private static final String FLOATAREA = "showfloatarea";
    private static final String FLOATAREAINDEX = "floatareaindex";
    private static final String DELETEFLOATAREA = "deletefloatarea";
    private static final String ISHIDE = "ishide";
    private static final String ISFLOAT = "isfloat";
    private static final String NUMBERFROM = "numberfrom";
    private static final String ISSHOWTEXT = "isshowtext";
    private static final String ISSHOWNULL = "isshownull";
    /**
     * Also used as a suffix: a float range text followed by this string is the page-cache key of
     * that range's serialized sort/top setting list.
     */
    private static final String SORTTOPSETTING = "sorttopsetting";
    private static final String ISSHOWFLOATMEMBER = "isshowfloatmember";
    private static final String FLOATCONFIGSETTING = "floatconfigsetting";
    /**
     * Page-cache key of the JSON-serialized SpreadManager working copy; readers deserialize a
     * fresh copy and must put it back to keep changes.
     */
    private static final String POSITIONCACHE = "positioncache";
    /**
     * Flag set by getSeqMem when more than one sequence member exists; showTipsForIsseq shows the
     * tip once and then removes it.
     */
    private static final String SHOWTIPSISSEQ = "showtipsisseq";
    private static final String MYCOMAUTOCONV = "mycomautoconv";
    /**
     * FLEXPANELAP1 holds the editable display options; FLEXPANELAP11 is shown in its place when
     * the selected ranges disagree on those options.
     */
    private static final String FLEXPANELAP1 = "flexpanelap1";
    private static final String FLEXPANELAP11 = "flexpanelap11";
    /**
     * Multi-select combo of the area's columns or rows; its value is a comma-separated list of
     * item indexes that setInfo splits into the offset index list.
     */
    private static final String OFFSET = "offset";
    private static final String DIMNUMBER = "dimnumber";

    /**
     * Sequence member cached by getSeqMem after one successful single-match query; it stays null
     * while zero or several members match.
     */
    private DimMember member;

    @Override
    public void initialize() {
        // The F7 listener on the non-floating member field lets beforeF7Select swap in the
        // single-member picker. Row clicks refresh the options panel for the ranges now selected.
        super.initialize();
        BasedataEdit unfloatmem = (BasedataEdit) this.getControl(UNFLOATMEM);
        unfloatmem.addBeforeF7SelectListener(this);
        EntryGrid treeEntry = (EntryGrid) this.getControl(entryentity);
        treeEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                checkSelectRow(evt);
            }
        });
    }


    /**
     * The options panel shows values only when all selected ranges agree. It then shows the first
     * selected row, or the first grid row when nothing is selected, or area defaults when the grid
     * is empty. When they differ, FLEXPANELAP11 replaces the panel, so mixed values are never
     * shown as one.
     */
    private void checkSelectRow(RowClickEvent evt) {
        int[] rows = ((EntryGrid) evt.getSource()).getSelectRows();
        DynamicObject[] dataEntities = ((EntryGrid) evt.getSource()).getEntryData().getDataEntitys();
        if (checkSelectSameConfig(rows, dataEntities)) {
            if (rows.length >= 1) {
                updateFloatConfigSetting(dataEntities[rows[0]], null);
            } else if (dataEntities.length > 0) {
                updateFloatConfigSetting(dataEntities[0], null);
            } else {
                updateFloatConfigSetting(null, null);
            }
        } else {
            this.getView().setVisible(true, FLEXPANELAP11);
            this.getView().setVisible(false, FLEXPANELAP1);
        }
    }

    private void updateFloatConfigSetting(DynamicObject dataEntity, PositionInfo.FloatConfigSetting configSetting) {
        this.getView().setVisible(false, FLEXPANELAP11);
        this.getView().setVisible(true, FLEXPANELAP1);
        // The setValue calls inside showFloatAreaInfo are wrapped in beginInit/endInit. Filling
        // the panel therefore does not run propertyChanged, which would otherwise open the
        // PART/TOTAL confirms and write the shown values back into POSITIONCACHE.
        this.getModel().beginInit();
        showFloatAreaInfo(dataEntity, configSetting);
        this.getModel().endInit();
        this.getView().updateView(FLEXPANELAP1);
        this.getView().setVisible(true, FLEXPANELAP1);
    }

    /**
     * Finds the cached PositionInfo whose range matches the current data area and gathers six
     * option values from its base points. With rows it takes only the base points of the selected
     * rows' ranges; with null rows it takes all of them. It returns true when each list has
     * exactly one distinct value or the area has no base points, and false when no area matches.
     * Example: two ranges with display-pattern indexes 0 and 1 give a set of size 2, so false.
     */
    private boolean checkSelectSameConfig(int[] rows, DynamicObject[] dataEntities) {
        String spreadSerial = this.getPageCache().get(POSITIONCACHE);
        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
        Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
        List<Integer> myCompanyAutoConvent = new ArrayList<>(16);
        List<Integer> floatConfigSetting = new ArrayList<>(1);
        List<Integer> displayPattern = new ArrayList<>(1);
        List<Boolean> isShowText = new ArrayList<>(1);
        List<Boolean> isShowNull = new ArrayList<>(1);
        List<Boolean> isShowFloatMember = new ArrayList<>(1);
        String areaRang = this.getModel().getValue(DATAAREA).toString();
        String ca = this.getPageCache().get(DATAAREAMAP);
        Map<String, String> map = SerializationUtils.fromJsonString(ca, Map.class);
        for (PositionInfo ps : psSets) {
            // DATAAREA stores the combo value such as "2"; the DATAAREAMAP entry turns it into the
            // range text that PositionInfo stores.
            if (ps != null && map.get(areaRang).equals(ps.getAreaRange())) {
                List<BasePointInfo> bps = ps.getBasePoints();
                if (bps != null && !bps.isEmpty()) {
                    // Callers on load and on data-area switch pass null rows to compare every
                    // range in the area.
                    if (rows != null && rows.length >= 1) {
                        for (int i = 0; i < rows.length; i++) {
                            for (BasePointInfo basePointInfo : bps) {
                                // Several grid rows usually share one range, so the same base
                                // point is added once per row; the HashSet in hasSame collapses
                                // these repeats.
                                if (basePointInfo.getDynaRange().equals(dataEntities[rows[i]].getString(SELECTAREA))) {
                                    myCompanyAutoConvent.add(basePointInfo.getMyCompanyAutoConvent(ps).getIndex());
                                    floatConfigSetting.add(basePointInfo.getFloatConfigSetting(ps).getIndex());
                                    displayPattern.add(basePointInfo.getFloatMemDisplayPattern(ps).getIndex());
                                    isShowFloatMember.add(basePointInfo.getShowFloatMember(ps));
                                    isShowText.add(basePointInfo.getShowFloatText(ps, false));
                                    isShowNull.add(basePointInfo.getShowFloatNullOrZero(ps, false));
                                }
                            }
                        }
                    } else {
                        for (BasePointInfo basePointInfo : bps) {
                            myCompanyAutoConvent.add(basePointInfo.getMyCompanyAutoConvent(ps).getIndex());
                            floatConfigSetting.add(basePointInfo.getFloatConfigSetting(ps).getIndex());
                            displayPattern.add(basePointInfo.getFloatMemDisplayPattern(ps).getIndex());
                            isShowFloatMember.add(basePointInfo.getShowFloatMember(ps));
                            isShowText.add(basePointInfo.getShowFloatText(ps, false));
                            isShowNull.add(basePointInfo.getShowFloatNullOrZero(ps, false));
                        }
                    }

                    // Every list must be uniform. If any list is empty, because no base point
                    // matched the selected ranges, hasSame gives false and the loop ends with
                    // false.
                    if (hasSame(floatConfigSetting) && hasSame(displayPattern) && hasSame(isShowFloatMember)
                            && hasSame(isShowNull) && hasSame(isShowText) && hasSame(myCompanyAutoConvent)) {
                        return true;
                    }
                } else {
                    // An area with no float ranges yet counts as uniform, so the panel can show
                    // area-level defaults.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only for exactly one distinct element. Null and empty lists both give false, and equal
     * values of any count give true, e.g. [true, true, true] becomes a set of size 1.
     */
    private static boolean hasSame(List<? extends Object> list) {
        if (null == list) {
            return false;
        }
        return 1 == new HashSet<>(list).size();
    }

    /**
     * Fills the options panel for one grid row from a fresh copy of POSITIONCACHE. For each base
     * point of the current area it sets FLOATCONFIGSETTING and rebuilds the offset combo. It then
     * stops at the first base point whose range matches the row, or at once when there is no row.
     * A non-null configSetting is first stamped on each base point of that copy, but the copy is
     * not put back into the cache here.
     */
    private void showFloatAreaInfo(DynamicObject entryData, PositionInfo.FloatConfigSetting configSetting) {
        String spreadSerial = this.getPageCache().get(POSITIONCACHE);
        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
        Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
        String areaRang = this.getModel().getValue(DATAAREA).toString();
        String ca = this.getPageCache().get(DATAAREAMAP);
        Map<String, String> map = SerializationUtils.fromJsonString(ca, Map.class);
        for (PositionInfo posio : psSets) {
            if (posio != null && map.get(areaRang).equals(posio.getAreaRange())) {
                List<BasePointInfo> bps = posio.getBasePoints();
                // A null list ends without touching the panel, while an empty list still falls
                // back to the area's own values below.
                if (bps == null) {
                    return;
                }
                if (bps.isEmpty()) {
                    setDefaultFloatConfigSetting(posio);
                }
                for (BasePointInfo basePointInfo : bps) {
                    if (configSetting != null) {
                        basePointInfo.setFloatConfigSetting(configSetting);
                    }
                    this.getModel().setValue(FLOATCONFIGSETTING, basePointInfo.getFloatConfigSetting().getIndex());
                    setOffsetCombox(posio);
                    if (entryData == null) {
                        setDefaultFloatConfigSetting(posio);
                        return;
                    } else if (basePointInfo.getDynaRange().equals(entryData.getString(SELECTAREA))) {
                        // A range set to TOTAL follows the area-wide values, so those are shown
                        // instead of the base point's own fields.
                        if (basePointInfo.getFloatConfigSetting().getIndex() == PositionInfo.FloatConfigSetting.TOTAL.getIndex()) {
                            setDefaultFloatConfigSetting(posio);
                            return;
                        }
                        if (basePointInfo.getFloatMemDisplayPattern() != null) {
                            this.getModel().setValue(DISPLAYPATTERN, basePointInfo.getFloatMemDisplayPattern().getIndex());
                        }
                        this.getModel().setValue(ISSHOWTEXT, basePointInfo.getShowFolatText());
                        this.getModel().setValue(ISSHOWNULL, basePointInfo.getShowFolatNullOrZero());
                        this.getModel().setValue(ISSHOWFLOATMEMBER, basePointInfo.getShowFloatMember());
                        this.getModel().setValue(MYCOMAUTOCONV, basePointInfo.getMyCompanyAutoConvent().getIndex());
                        // Text and null/zero toggles are locked while show-float-member is on,
                        // matching the rule propertyChanged applies when that checkbox is toggled.
                        if (basePointInfo.getShowFloatMember()) {
                            this.getView().setEnable(false, ISSHOWTEXT, ISSHOWNULL);
                        } else {
                            this.getView().setEnable(true, ISSHOWTEXT, ISSHOWNULL);
                        }
                        // Offsets are edited only at area level, so the field is locked while a
                        // single range's own values are shown.
                        this.getView().setEnable(false, OFFSET);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Shows the area-level (PositionInfo) display values. The stored offset index list is joined
     * with commas, e.g. [0, 2] becomes "0,2", the same form setInfo later splits back. OFFSET is
     * enabled only when the model has member AutoCWP in the AUDITTRIAL dimension.
     */
    private void setDefaultFloatConfigSetting(PositionInfo posio) {
        if (posio.getFloatMemDisplayPattern() != null) {
            this.getModel().setValue(DISPLAYPATTERN, posio.getFloatMemDisplayPattern().getIndex());
        }
        if (posio.getOffsetIndex() != null) {
            String value = Joiner.on(",").join(posio.getOffsetIndex());
            this.getModel().setValue(OFFSET, value);
        }
        this.getModel().setValue(ISSHOWTEXT, posio.getShowFolatText());
        this.getModel().setValue(ISSHOWNULL, posio.getShowFolatNullOrZero());
        this.getModel().setValue(ISSHOWFLOATMEMBER, posio.getShowFloatMember());
        this.getModel().setValue(MYCOMAUTOCONV, posio.getMyCompanyAutoConvent().getIndex());
        if (posio.getShowFloatMember()) {
            this.getView().setEnable(false, ISSHOWTEXT, ISSHOWNULL);
        } else {
            this.getView().setEnable(true, ISSHOWTEXT, ISSHOWNULL);
        }
        this.getView().setEnable(MemberReader.isExistMember(MemberReader.findModelNumberById(Long.valueOf(getModelId())), DimTypesEnum.AUDITTRIAL.getNumber(), "AutoCWP"), OFFSET);
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Drops any working copy left in the page cache, so the state below is rebuilt from the
        // spread model.
        this.getPageCache().remove(POSITIONCACHE);
        this.getView().setVisible(true, new String[]{"showpanel"});
        this.getView().setVisible(false, new String[]{"areapanel"});
        this.getView().setVisible(false, new String[]{"combopanel"});
        this.getView().setVisible(false, new String[]{"orglocal"});
        this.getModel().setValue("textfield2", ResManager.loadKDString("浮动参数设置，可选浮动范围后，进行其设置", "TemplateFloatSettingPlugin_34", "fi-bcm-formplugin", new Object[0]));
        this.getPageCache().put(PAFETYPE, "show");
        String select = (String) this.getFormCustomParam("select");
        this.getModel().setValue("area", select);
        // setDataList must run first: it fills DATAAREAMAP and DATAAREA, which loadFloatArea and
        // the checks below read.
        this.setDataList();
        this.loadFloatArea();
        this.setValue("isshowseq", ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "CM007"));
        this.getView().setVisible(false, FLEXPANELAP1);
        // POSITIONCACHE is written before checkSelectSameConfig because that check deserializes
        // it. FLOATTYPE is set by loadFloatArea only when the area already has base points, so the
        // panel is filled only for areas with stored float ranges.
        this.getPageCache().put(POSITIONCACHE, JsonSerializerUtil.toJson(this.getSpreadModel()));
        if (this.checkSelectSameConfig((int[]) null, (DynamicObject[]) null) && this.getPageCache().get(FLOATTYPE) != null) {
            EntryGrid treeEntry = (EntryGrid) this.getControl(entryentity);
            if (treeEntry.getEntryData().getDataEntitys().length > 0) {
                this.updateFloatConfigSetting(treeEntry.getEntryData().getDataEntitys()[0], null);
            } else {
                this.updateFloatConfigSetting(null, null);
            }
        }
        if (!ConfigServiceHelper.getGlobalBoolParam("isShowAllFloatMember")) {
            this.getView().setVisible(false, ISSHOWFLOATMEMBER);
        }
        // loadFloatArea sets display fields through the model, and propertyChanged can mark
        // ischanged for them; the flag is cleared so a freshly opened form starts unchanged.
        if (this.getPageCache().get("ischanged") != null) {
            this.getPageCache().remove("ischanged");
        }
        if (!MemberReader.isExistMember(MemberReader.findModelNumberById(this.getModelId()), DimTypesEnum.AUDITTRIAL.getNumber(), "AutoCWP")) {
            this.getView().setEnable(false, OFFSET);
        }
        // The conversion field is shown only when the template is editable, the caller did not
        // pass mycompanyisrc=true and model parameter CM043 is on. Even then it is forced to NO
        // and locked when isHideMycomAutoConv says so.
        if (!TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(this.getTemplateModel()) && !this.getFormCustomParam("mycompanyisrc", false) && ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "CM043")) {
            if (isHideMycomAutoConv()) {
                this.getModel().setValue(MYCOMAUTOCONV, PositionInfo.MyCompanyAutoConvent.NO.getIndex());
                this.getView().setEnable(false, MYCOMAUTOCONV);
            }
        } else {
            this.getView().setVisible(false, MYCOMAUTOCONV);
        }
    }

    /**
     * Returns false when the MYCOMPANY member on the view point, or any MYCOMPANY member among the
     * page dimensions, passes isMycompany; otherwise true, which includes templates where
     * MYCOMPANY appears in neither place. The view point is checked first, and page dimensions
     * only when it does not decide.
     */
    private boolean isHideMycomAutoConv() {
        Optional<ViewPointDimensionEntry> viewPointDimensionEntry = this.getTemplateModel().getViewPointDimensionEntries().stream().filter(v -> v.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber())).findFirst();
        if (viewPointDimensionEntry.isPresent() && isMycompany(viewPointDimensionEntry.get().getMember())) {
            return false;
        } else {
            Optional<PageDimensionEntry> optional = this.getTemplateModel().getPageDimensionEntries().stream().filter(v -> v.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber())).findFirst();
            return optional.isPresent() && optional.get().getMembers().stream().anyMatch(e -> isMycompany(e)) ? false : true;
        }
    }

    /**
     * A member counts here only when its tree node has DYNAMIC storage and its scope is none of
     * VALUE_20, VALUE_40, VALUE_60 or VALUE_90. For example, a dynamic member with scope VALUE_10
     * gives true, and any non-dynamic member gives false. The node lookup result is used without a
     * not-found check.
     */
    private boolean isMycompany(Member member) {
        String number = member.getNumber();
        IDNumberTreeNode treeNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.getModelId()), DimTypesEnum.MYCOMPANY.getNumber(), number);
        if (treeNode.getStorageType() == StorageTypeEnum.DYNAMIC) {
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(member.getScope());
            if (RangeEnum.VALUE_20 != rangeEnum && RangeEnum.VALUE_40 != rangeEnum && RangeEnum.VALUE_60 != rangeEnum && RangeEnum.VALUE_90 != rangeEnum) {
                return true;
            }
        }
        return false;
    }

    /**
     * Numbers the spread model's areas from 1 in set iteration order. Each number becomes a combo
     * item and a DATAAREAMAP entry, and the area matching the "ps" custom parameter is
     * preselected, falling back to 1. After the loop i is the area count plus one, so the note
     * label shows only for two or more areas: three areas leave i = 4 and show it, one area leaves
     * i = 2 and hides it.
     */
    private void setDataList() {
        Map<String, String> map = new HashMap(16);
        String pssch = (String) this.getView().getFormShowParameter().getCustomParam("ps");
        PositionInfo ps = (PositionInfo) this.deSerializedBytes(pssch);
        ComboEdit comboEdit = (ComboEdit) this.getControl(DATAAREA);
        List<ComboItem> items = new ArrayList(10);
        List<String[]> keysAndValues = new ArrayList(10);
        int i = 1;
        int val = 1;

        for (PositionInfo e : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            String[] keysAndValue = new String[]{e.getAreaRange(), String.valueOf(i)};
            map.put(keysAndValue[1], keysAndValue[0]);
            keysAndValues.add(keysAndValue);
            if (ps.getAreaRange().equals(e.getAreaRange())) {
                val = i;
            }

            ++i;
        }

        keysAndValues.forEach(new DynamicEnum(items));
        comboEdit.setComboItems(items);
        this.getPageCache().put(DATAAREAMAP, SerializationUtils.toJsonString(map));
        this.getModel().setValue(DATAAREA, val);
        this.getView().setVisible(i > 2, new String[]{"lab_datanoti"});
    }

    /**
     * Derives the float direction from the spread model. The first PositionInfo with extend info
     * gives "row"; otherwise the first base point of the first area that has one gives "col" when
     * its direct is 1 and "row" otherwise. With no base points anywhere it returns null.
     */
    private String getFloatTypeFromModel() {
        for (PositionInfo p : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (p.getExtendInfo() != null) {
                return "row";
            }

            Iterator basePointIterator = p.getBasePoints().iterator();
            if (basePointIterator.hasNext()) {
                BasePointInfo bs = (BasePointInfo) basePointIterator.next();
                if (1 == bs.getDirect()) {
                    return "col";
                }

                return "row";
            }
        }

        return null;
    }

    public void addFloatArea(String select) {
        // The selection is validated before any cache or grid state is touched.
        TemplateFloatUtil.checkCell(select);
        String spreadSerial = this.getPageCache().get(POSITIONCACHE);
        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
        Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
        String areaRang = this.getModel().getValue(DATAAREA).toString();
        String ca = this.getPageCache().get(DATAAREAMAP);
        Map<String, String> map = SerializationUtils.fromJsonString(ca, Map.class);

        for (PositionInfo ps : psSets) {
            if (ps != null && map.get(areaRang).equals(ps.getAreaRange())) {
                // Classifies where the selection lies relative to the area's start position; only
                // the left-bottom and right-top cases can float.
                SpreadSelectTypeEnum type0 = SpreadAreaUtil.selectedInCanFloatArea(select, ps.getStartPosition(), ps.getAreaRange());
                String floattype = this.getPageCache().get(FLOATTYPE);
                DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
                int index = dcs.size();
                // An empty grid means any cached direction is stale, so the direction is derived
                // again from the spread model.
                if (index == 0) {
                    floattype = null;
                }

                if (floattype == null) {
                    floattype = this.getFloatTypeFromModel();
                }

                switch (type0) {
                    // Left-bottom selections float as rows. They are refused when the page already
                    // floats by column or when isCanFloatSet(2, ...) rejects the layout, and
                    // otherwise they fix FLOATTYPE to "row".
                    case LEFT_BOTTOM:
                        if (StringUtils.isNotEmpty(floattype) && "col".equals(floattype)) {
                            throw new KDBizException(ResManager.loadKDString("当前页面已经设置列浮动，只可支持列浮动。", "TemplateFloatSettingPlugin_0", "fi-bcm-formplugin", new Object[0]));
                        }

                        if (TemplateFloatUtil.isCanFloatSet(2, select, ps.getAreaRange(), this.getSpreadModel().getAreaManager().getPostionInfoSet())) {
                            this.getPageCache().put(FLOATTYPE, "row");
                            break;
                        }

                        throw new KDBizException(ResManager.loadKDString("不是纯上下结构，不支持行浮动。", "TemplateFloatSettingPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    // Right-top selections float as columns, mirroring the row case with
                    // isCanFloatSet(1, ...) and FLOATTYPE "col".
                    case RIGHT_TOP:
                        if (StringUtils.isNotEmpty(floattype) && "row".equals(floattype)) {
                            throw new KDBizException(ResManager.loadKDString("当前页面已经设置行浮动，只可支持行浮动。", "TemplateFloatSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
                        }

                        if (TemplateFloatUtil.isCanFloatSet(1, select, ps.getAreaRange(), this.getSpreadModel().getAreaManager().getPostionInfoSet())) {
                            this.getPageCache().put(FLOATTYPE, "col");
                            break;
                        }

                        throw new KDBizException(ResManager.loadKDString("不是纯左右结构，不支持列浮动。", "TemplateFloatSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    default:
                        throw new KDBizException(ResManager.loadKDString("所选范围不可设置当前区域的浮动。", "TemplateFloatSettingPlugin_4", "fi-bcm-formplugin", new Object[0]));
                }

                // Overlap with a range already claimed throws here, before any grid row is
                // created.
                this.put2SelectAreas(select);
                MainEntityType maintype = this.getModel().getDataEntityType();
                EntryType entityType = (EntryType) maintype.getAllEntities().get(entryentity);
                floattype = this.getPageCache().get(FLOATTYPE);
                Object list = null;
                // Row floating uses the template area's row dimensions and column floating its
                // column dimensions, so each of those dimensions gets one grid row for the new
                // range.
                AreaRangeEntry are = this.getAreaRangeEntryBySelectArea(ps.getAreaRange());
                if ("row".equals(floattype)) {
                    list = are.getRowDimEntries();
                } else {
                    list = are.getColDimEntries();
                }

                // Rows are inserted from index, the current row count, so they append in dimension
                // order. Each new row starts with member fields enabled and its edit locks set by
                // checkEnable.
                for (MembSettingBaseDetail dim : (List<MembSettingBaseDetail>) list) {
                    DynamicObject rowObj = new DynamicObject(entityType);
                    rowObj.set(SELECTAREA, select);
                    String dimNum = dim.getDimension().getNumber();
                    rowObj.set("dim", dim.getDimension().getMemberEntityNumber());
                    rowObj.set("muldim", dim.getDimension().getMemberEntityNumber());
                    rowObj.set("showdim", dim.getDimension().getName());
                    rowObj.set(DIMNUMBER, dimNum);
                    this.getModel().createNewEntryRow(entryentity, index, rowObj);
                    this.doHidePageRuler(false, dimNum, index);
                    this.checkEnable(dim.getDimension().getMemberEntityNumber(), dimNum, index);
                    ++index;
                }

                this.setOffsetCombox(ps);
                // Direction codes match loadFloatArea's reading: 2 for row floating, 1 for column
                // floating.
                int direct = "row".equals(floattype) ? 2 : 1;
                BasePointInfo basePointInfo = new BasePointInfo(select, direct);
                List<BasePointInfo> basePoints = ps.getBasePoints();
                // ps comes from a deserialized copy of POSITIONCACHE. Its new base point reaches
                // the cache only through setEntryData below.
                basePoints.add(basePointInfo);
                ps.setBasePoints(basePoints);
                // Copies area-level display values onto ps from the first non-null PositionInfo
                // that a fresh cache copy yields, before setEntryData writes ps's base points
                // back.
                this.setNewAddFloatConfigSetting(ps);
                this.setEntryData(ps);
            }
        }

        // checkEnable may have flagged several sequence members through getSeqMem; the tip is
        // shown once here.
        this.showTipsForIsseq();
    }

    private void setNewAddFloatConfigSetting(PositionInfo ps) {
        String spreadSerial = this.getPageCache().get(POSITIONCACHE);
        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
        Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();

        for (PositionInfo positionInfo : psSets) {
            if (positionInfo != null && ps != null) {
                this.setPositionInfoConfig(ps, positionInfo);
                break;
            }
        }

    }

    /**
     * Returns the first template area range entry that contains the selection, in template order,
     * and throws a business exception when none does.
     */
    private AreaRangeEntry getAreaRangeEntryBySelectArea(String selectarea) {
        AreaRangeEntry are = null;

        for (AreaRangeEntry entity : this.getTemplateModel().getAreaRangeEntries()) {
            if (SpreadAreaUtil.isInArea(selectarea, entity.getAreaRange())) {
                are = entity;
                break;
            }
        }

        if (are == null) {
            throw new KDBizException(ResManager.loadKDString("找不到符合的区域", "TemplateFloatSettingPlugin_5", "fi-bcm-formplugin", new Object[0]));
        } else {
            return are;
        }
    }

    /**
     * Sets per-row edit locks. Add-as is editable only for user-defined and intercompany member
     * trees, and intercompany also needs the template's allowaddic. The sequence checkbox is
     * editable only on the dimension of the single sequence member. Is-hide is editable only on
     * MYCOMPANY rows, except that the sequence dimension row keeps its current state. Non-floating
     * rows always have is-hide locked.
     */
    private void checkEnable(String entity, String dimnum, int index) {
        if (!"bcm_userdefinedmembertree".equals(entity) && !"bcm_icmembertree".equals(entity)) {
            this.getView().setEnable(false, index, new String[]{"newmembas"});
        } else if (!this.getTemplateModel().isAllowaddic() && "bcm_icmembertree".equals(entity)) {
            this.getView().setEnable(false, index, new String[]{"newmembas"});
        } else {
            this.getView().setEnable(true, index, new String[]{"newmembas"});
        }

        // getSeqMem returns null when zero or several sequence members exist, and then the
        // sequence checkbox is locked on every row.
        DimMember member = this.getSeqMem();
        if (dimnum != null && member != null) {
            if (dimnum.equals(member.getDimension().getNumber())) {
                this.getView().setEnable(true, index, new String[]{"isseq"});
            } else {
                this.getView().setEnable(false, index, new String[]{"isseq"});
                this.getView().setEnable(DimTypesEnum.MYCOMPANY.getNumber().equals(dimnum), index, new String[]{"ishide"});
            }
        } else {
            this.getView().setEnable(false, index, new String[]{"isseq"});
            this.getView().setEnable(DimTypesEnum.MYCOMPANY.getNumber().equals(dimnum), index, new String[]{"ishide"});
        }

        if (!(Boolean) this.getModel().getValue(ISFLOAT, index)) {
            this.getView().setEnable(false, index, new String[]{"ishide"});
        }

    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items go to itemClick; buttons and clickable grid fields go to click.
        this.addItemClickListeners(new String[]{"advcontoolbarap", "toolbarap", "toolbarap1", "toolbaraporg"});
        this.addClickListeners(new String[]{"btn-cancel", "btn-confirm"});
        this.addClickListeners(new String[]{"newmembas", "floatmemtext", FLOATAREA, "sorttopsetting"});
        BasedataEdit numberfrom = (BasedataEdit) this.getControl("numberfrom");
        numberfrom.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // The number-from picker lists only the entity dimension of the current model.
                QFBuilder qb = new QFBuilder("model", "=", TemplateFloatSettingPlugin.this.getModelId());
                qb.add("number", "=", DimTypesEnum.ENTITY.getNumber());
                beforeF7SelectEvent.getCustomQFilters().addAll(qb.toList());
            }
        });
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Opening the range picker sets the page type to FLOAT, so beforeClosed returns to the
            // main panel instead of closing the form.
            case "bar-add":
                this.getView().setVisible(false, new String[]{"showpanel"});
                this.getView().setVisible(true, new String[]{"areapanel"});
                this.getPageCache().put(PAFETYPE, SelectPageType.FLOAT.getName());
                break;
            // Adds the picked range, switches back to the grid and refreshes the options panel for
            // the new selection. Any business exception from addFloatArea stops before the panel
            // switch.
            case "bar-confirm": {
                String select = (String) this.getModel().getValue("area");
                this.addFloatArea(select);
                this.getView().setVisible(true, new String[]{"showpanel"});
                this.getView().setVisible(false, new String[]{"areapanel"});
                this.getPageCache().put(PAFETYPE, "show");
                this.getView().setVisible(false, FLEXPANELAP11);
                this.getView().setVisible(true, FLEXPANELAP1);
                this.showFloatConfigInfo();
                break;
            }
            // The combo value is an index string into the selected row's column or row list. Both
            // the index and its display label are written to the first selected row.
            case "bar-confirmfloat": {
                EntryGrid eg = (EntryGrid) this.getControl(entryentity);
                List<String> list = this.getSelectRowFloatRowOrCol();
                if (StringUtils.isNotEmpty((String) this.getModel().getValue("combofield"))) {
                    int index = Integer.parseInt((String) this.getModel().getValue("combofield"));
                    this.getModel().setValue(FLOATAREAINDEX, index, eg.getSelectRows()[0]);
                    this.getModel().setValue(FLOATAREA, this.buildComboShowName(list.get(index)), eg.getSelectRows()[0]);
                }

                this.getView().setVisible(true, new String[]{"showpanel"});
                this.getView().setVisible(false, new String[]{"combopanel"});
                this.getPageCache().put(PAFETYPE, "show");
                break;
            }
            // Selected rows are reduced to their distinct ranges for the confirm text; e.g. two
            // rows of one range and one of another give "range1,range2" plus "?", with the
            // trailing comma dropped by substring.
            case "bar-del": {
                EntryGrid entry = (EntryGrid) this.getControl(entryentity);
                int[] selectrows = entry.getEntryState().getSelectedRows();
                if (selectrows.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据。", "TemplateFloatSettingPlugin_6", "fi-bcm-formplugin", new Object[0]));
                    break;
                }
                StringBuilder sb = new StringBuilder();
                Set<String> areas = new HashSet(selectrows.length);

                for (int selectttt : selectrows) {
                    DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
                    String area = dcs.get(selectttt).getString(SELECTAREA);
                    areas.add(area);
                }

                for (String area : areas) {
                    sb.append(area).append(",");
                }

                this.getView().showConfirm(String.format(ResManager.loadKDString("是否删除浮动范围：%s", "TemplateFloatSettingPlugin_7", "fi-bcm-formplugin", new Object[0]), sb.substring(0, sb.length() - 1) + "?"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETEFLOATAREA, this));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Same panel logic as checkSelectRow, but read from the grid's current selection. It is used
     * after a range is added and after the sort setting dialog returns.
     */
    private void showFloatConfigInfo() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(entryentity);
        int[] rows = entryGrid.getSelectRows();
        DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
        if (checkSelectSameConfig(rows, dataEntities)) {
            if (rows.length >= 1) {
                updateFloatConfigSetting(dataEntities[rows[0]], null);
            } else if (dataEntities.length > 0) {
                updateFloatConfigSetting(dataEntities[0], null);
            } else {
                updateFloatConfigSetting(null, null);
            }
        } else {
            this.getView().setVisible(true, new String[]{"flexpanelap11"});
            this.getView().setVisible(false, new String[]{"flexpanelap1"});
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callback = messageBoxClosedEvent.getCallBackId();
        EntryGrid eg;
        switch (callback) {
            case "deletefloatarea":
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    this.deleteFloatArea();
                }
                break;
            // Confirming an intercompany add-as uses the model's ICOEntity intercompany member as
            // a direct child position (scope 1). Its name, id and scope go on the first selected
            // row.
            case "ICADDAS":
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    eg = (EntryGrid) this.getControl(entryentity);
                    DynamicObject ic = QueryServiceHelper.queryOne("bcm_icmembertree", "id,name", new QFilter[]{new QFilter("model", "=", this.getModelId()), new QFilter("number", "=", "ICOEntity")});
                    String showtext = this.buildNewmembasShowname(ic.getString("name"), 1);
                    this.getModel().setValue(NEWMEMBAS, showtext, eg.getSelectRows()[0]);
                    this.getModel().setValue(NEWMEMAREA, ic.get("id"), eg.getSelectRows()[0]);
                    this.getModel().setValue("scope", 1, eg.getSelectRows()[0]);
                }
                break;
            // This is the answer to switching to PART. Yes resets the selected ranges' cached
            // options and shows them as PART, all under beginInit so no new confirm fires. No
            // silently puts the field back to TOTAL. Either way updatePageCache then writes the
            // field values into the working copy.
            case "floatconfigsettingpart":
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    eg = (EntryGrid) this.getControl(entryentity);
                    this.getPageCache().put("ischanged", "true");
                    this.getModel().beginInit();
                    // resetFloatConfig is passed TOTAL and rewrites base points only when that
                    // setting's index is 1.
                    this.resetFloatConfig(eg.getSelectRows(), eg.getEntryData().getDataEntitys(), PositionInfo.FloatConfigSetting.TOTAL);
                    if (eg.getSelectRows().length > 0) {
                        this.showFloatAreaInfo(eg.getEntryData().getDataEntitys()[eg.getSelectRows()[0]], PositionInfo.FloatConfigSetting.PART);
                    } else {
                        this.showFloatAreaInfo(null, PositionInfo.FloatConfigSetting.PART);
                    }

                    this.getModel().endInit();
                    this.getView().setEnable(false, OFFSET);
                    this.getView().updateView(FLEXPANELAP1);
                } else {
                    this.getModel().beginInit();
                    this.getModel().setValue(FLOATCONFIGSETTING, PositionInfo.FloatConfigSetting.TOTAL.getIndex());
                    this.getModel().endInit();
                    this.getView().updateView(FLEXPANELAP1);
                }

                this.updatePageCache();
                break;
            // This is the answer to switching to TOTAL. Yes shows the selected row, or area
            // defaults, with TOTAL stamped. No puts the field back to PART without firing
            // propertyChanged.
            case "floatconfigsettingtotal":
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    eg = (EntryGrid) this.getControl(entryentity);
                    if (eg.getSelectRows().length > 0) {
                        DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
                        this.showFloatAreaInfo(obj, PositionInfo.FloatConfigSetting.TOTAL);
                    } else {
                        this.showFloatAreaInfo(null, PositionInfo.FloatConfigSetting.TOTAL);
                    }

                    this.getPageCache().put("ischanged", "true");
                } else {
                    this.getModel().beginInit();
                    this.getModel().setValue(FLOATCONFIGSETTING, PositionInfo.FloatConfigSetting.PART.getIndex());
                    this.getModel().endInit();
                    this.getView().updateView(FLEXPANELAP1);
                }

                this.updatePageCache();
                break;
            default:
                break;
        }

    }

    /**
     * For the current area, resets the options of base points whose range is among the selected
     * rows' ranges to fixed defaults: NAME pattern, show text on, show null off, show member off,
     * conversion NO. This runs only when rows are selected and configSetting's index is 1. The
     * copy is written back to POSITIONCACHE in every case, changed or not.
     */
    private void resetFloatConfig(int[] selectRows, DynamicObject[] dataEntitys, PositionInfo.FloatConfigSetting configSetting) {
        String spreadSerial = this.getPageCache().get(POSITIONCACHE);
        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
        Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
        String areaRang = this.getModel().getValue(DATAAREA).toString();
        String ca = this.getPageCache().get(DATAAREAMAP);
        Map<String, String> map = SerializationUtils.fromJsonString(ca, Map.class);

        for (PositionInfo ps : psSets) {
            if (ps != null && map.get(areaRang).equals(ps.getAreaRange()) && selectRows.length > 0
                    && configSetting.getIndex() == 1) {
                Set<String> selectArea = new HashSet(selectRows.length);

                for (int i = 0; i < selectRows.length; ++i) {
                    selectArea.add(dataEntitys[selectRows[i]].getString(SELECTAREA));
                }

                List<BasePointInfo> basePointInfos = ps.getBasePoints();
                if (basePointInfos != null && !basePointInfos.isEmpty()) {
                    for (BasePointInfo basePointInfo : basePointInfos) {
                        if (selectArea.contains(basePointInfo.getDynaRange())) {
                            basePointInfo.setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
                            basePointInfo.setShowFolatText(true);
                            basePointInfo.setShowFolatNullOrZero(false);
                            basePointInfo.setShowFloatMember(false);
                            basePointInfo.setMyCompanyAutoConvent(PositionInfo.MyCompanyAutoConvent.NO);
                        }
                    }
                }
            }
        }

        this.getPageCache().put(POSITIONCACHE, JsonSerializerUtil.toJson(spreadManager));
    }

    /**
     * Deletes every grid row that shares a range with any selected row, so a range is always
     * removed whole. The range leaves SELECTAREAS and its sort setting cache key is dropped. The
     * HashSet keeps row indexes unique when several selected rows share one range. Cached base
     * points are left as they are; saveModel later rebuilds them from the remaining grid rows.
     */
    private void deleteFloatArea() {
        EntryGrid entry = (EntryGrid) this.getControl(entryentity);
        int[] selectrows = entry.getEntryState().getSelectedRows();
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
        Set<Integer> deleteset = new HashSet(16);

        for (int selectttt : selectrows) {
            String area = dcs.get(selectttt).getString(SELECTAREA);

            for (int i = 0; i < dcs.size(); ++i) {
                if (area.equals(dcs.get(i).getString(SELECTAREA))) {
                    String selectarea = dcs.get(i).getString(SELECTAREA);
                    this.removeFromSelectAreas(selectarea);
                    deleteset.add(i);
                }

                this.getPageCache().remove(area + "sorttopsetting");
            }
        }

        int[] focus = ArrayUtils.toPrimitive(deleteset.toArray(new Integer[deleteset.size()]));
        this.getModel().deleteEntryRows(entryentity, focus);
    }

    private void loadFloatArea() {
        // The grid is cleared first, so the rows below are exactly the stored base points of the
        // area named by "ps".
        this.getModel().deleteEntryData(entryentity);
        String pssch = (String) this.getView().getFormShowParameter().getCustomParam("ps");
        PositionInfo ps = (PositionInfo) this.deSerializedBytes(pssch);
        PositionInfo posio = this.getSpreadModel().getAreaManager().searchStorePositionInfodev(ps);
        DimensionMsgCache dmc = new DimensionMsgCache(this.getModelId());
        Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember = new HashMap(16);
        String modelNumber = MemberReader.findModelNumberById(this.getModelId());
        String templateNumber = this.getTemplateModel().getNumber();
        if (posio != null) {
            List<BasePointInfo> bps = posio.getBasePoints();
            if (bps == null) {
                return;
            }

            for (BasePointInfo basePointInfo : bps) {
                List<BasePointInnerLineInfo> lines = basePointInfo.getBasePointInnerLineInfo();
                String floatRange = basePointInfo.getDynaRange();
                int direct = basePointInfo.getDirect();
                // FLOATTYPE is written for each base point, so the last one processed decides the
                // cached direction.
                String floattype = direct == 1 ? "col" : "row";
                this.getPageCache().put(FLOATTYPE, floattype);
                List<Map<String, Object>> settingOrder = basePointInfo.getTopSettingOrder();
                if (settingOrder != null && !settingOrder.isEmpty()) {
                    // Each range's sort/top list is cached under its range text plus the suffix,
                    // where saveModel's dealTopSetting reads it back.
                    this.getPageCache().put(basePointInfo.getDynaRange() + "sorttopsetting", ObjectSerialUtil.toByteSerialized(settingOrder));
                }

                for (BasePointInnerLineInfo basePointInnerLineInfo : lines) {
                    String dimNum = basePointInnerLineInfo.getDimension().getNumber();
                    int newrow = this.getModel().createNewEntryRow(entryentity);
                    DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, newrow);
                    rowObj.set(SELECTAREA, basePointInfo.getDynaRange());
                    String entity = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
                    rowObj.set("dim", entity);
                    rowObj.set("muldim", entity);
                    rowObj.set("showdim", basePointInnerLineInfo.getDimension().getName());
                    rowObj.set(DIMNUMBER, dimNum);
                    rowObj.set(ISFLOAT, basePointInnerLineInfo.isFloated());
                    rowObj.set(ISSEQ, basePointInnerLineInfo.isSeq());
                    rowObj.set(ISHIDE, basePointInnerLineInfo.isIshide());
                    // Number-from is loaded for hidden rows and MYCOMPANY rows that carry a value,
                    // the same rows that doHidePageRuler leaves it editable for.
                    if ((basePointInnerLineInfo.isIshide() || DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) && StringUtils.isNotEmpty(basePointInnerLineInfo.getNumberfrom())) {
                        DynamicObject numberfrom = MemberReader.getDimensionDynById(dmc.getDimId(basePointInnerLineInfo.getNumberfrom()));
                        rowObj.set(NUMBERFROM, numberfrom);
                    }

                    if (basePointInnerLineInfo.isFloated()) {
                        if (settingOrder != null && !settingOrder.isEmpty()) {
                            rowObj.set(SORTTOPSETTING, this.creatSortTopSettingStr(settingOrder, basePointInfo.getDynaRange(), posio.getAreaRange()));
                        }

                        // A stored add-as member that no longer loads is collected into
                        // notExitMember and reported in one tip at the end, rather than aborting
                        // the load.
                        if (basePointInnerLineInfo.getMemberAddOf(false) != null) {
                            IDimMember memberAddOf = basePointInnerLineInfo.getMemberAddOf(false);
                            DynamicObject newmemarea = null;

                            try {
                                newmemarea = BusinessDataServiceHelper.loadSingle(((DimMember) memberAddOf).getId(), entity);
                                rowObj.set(NEWMEMAREA, newmemarea);
                                rowObj.set(NEWMEMBAS, this.buildNewmembasShowname(newmemarea.getString("name"), basePointInnerLineInfo.getAddPositionEnum(false).getVal()));
                                rowObj.set("scope", basePointInnerLineInfo.getAddPositionEnum(false).getVal());
                            } catch (Exception e) {
                                TemplateFloatUtil.collectNotExitMemForFLoat(floatRange, memberAddOf, NEWMEMBAS, notExitMember, templateNumber);
                            }
                        }

                        List roclist;
                        // Row floating lists the range's columns and column floating its rows. A
                        // stored offset past the list end falls back to 0; e.g. a list of three
                        // entries with offset 5 shows entry 0.
                        if ("row".equals(floattype)) {
                            roclist = (List) SpreadAreaUtil.getCol(basePointInfo.getDynaRange());
                        } else {
                            roclist = (List) SpreadAreaUtil.getRow(basePointInfo.getDynaRange());
                        }

                        if (!basePointInnerLineInfo.isSeq() && !basePointInnerLineInfo.isIshide()) {
                            if (roclist.size() <= basePointInnerLineInfo.getOffset()) {
                                basePointInnerLineInfo.setOffset(0);
                            }

                            rowObj.set(FLOATAREAINDEX, basePointInnerLineInfo.getOffset());
                            rowObj.set(FLOATAREA, this.buildComboShowName((String) roclist.get(basePointInnerLineInfo.getOffset())));
                        }

                        List<DynaMembScopeInfo> ds = basePointInnerLineInfo.getDynaMembScopes();

                        // A custom scope whose member is not PR_NONE and exists among defined
                        // property values switches muldim to that entity. The local entity is
                        // reassigned too, so checkEnable below locks add-as for this row.
                        for (DynaMembScopeInfo dynaMembScopeInfo : ds) {
                            if (dynaMembScopeInfo.isCustom()) {
                                if (!SystemVarsEnum.PR_NONE.getNumber().equals(dynaMembScopeInfo.getMember().getNumber())) {
                                    entity = "bcm_definedpropertyvalue";
                                    IDNumberTreeNode node = MemberReader.findMemberById(this.getModelId(), "bcm_definedpropertyvalue", dynaMembScopeInfo.getMember().getId());
                                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                                        rowObj.set("muldim", "bcm_definedpropertyvalue");
                                    }
                                }
                            } else if (dynaMembScopeInfo.getMember() != null) {
                                IDimMember member = dynaMembScopeInfo.getMember();
                                if (MemberReader.findMemberByNumber(modelNumber, member.getDimension().getNumber(), member.getNumber()) == IDNumberTreeNode.NotFoundTreeNode) {
                                    TemplateFloatUtil.collectNotExitMemForFLoat(floatRange, member, FLOATMEMTEXT, notExitMember, templateNumber);
                                }
                            }
                        }

                        // The member list is cached under range plus dimension number, the key
                        // dealMemRange reads when saving.
                        MultiF7Results multiF7Results = MultiF7Results.buildParam(this.getModelId(), ds);
                        if (multiF7Results != null) {
                            rowObj.set(FLOATMEMTEXT, multiF7Results.getShowText());
                            this.put2FloatMemMap(basePointInfo.getDynaRange(), dimNum, multiF7Results.toList());
                        }

                        // For hidden rows this clears the member text and offset fields just
                        // filled and leaves number-from editable.
                        this.doHidePageRuler(basePointInnerLineInfo.isIshide(), dimNum, newrow);
                    } else if (!basePointInnerLineInfo.getDynaMembScopes().isEmpty()) {
                        DynaMembScopeInfo ms = basePointInnerLineInfo.getDynaMembScopes().get(0);

                        try {
                            DynamicObject unfloatmem = BusinessDataServiceHelper.loadSingle(((DimMember) ms.getMember()).getId(), entity);
                            rowObj.set(UNFLOATMEM, unfloatmem);
                        } catch (Exception e) {
                            TemplateFloatUtil.collectNotExitMemForFLoat(floatRange, ms.getMember(), UNFLOATMEM, notExitMember, templateNumber);
                        }

                        List roclist;
                        if ("row".equals(floattype)) {
                            roclist = (List) SpreadAreaUtil.getCol(basePointInfo.getDynaRange());
                        } else {
                            roclist = (List) SpreadAreaUtil.getRow(basePointInfo.getDynaRange());
                        }

                        if (!basePointInnerLineInfo.isSeq() && !basePointInnerLineInfo.isIshide() && basePointInnerLineInfo.getOffset() != -1 && roclist.size() > basePointInnerLineInfo.getOffset()) {
                            rowObj.set(FLOATAREAINDEX, basePointInnerLineInfo.getOffset());
                            rowObj.set(FLOATAREA, this.buildComboShowName((String) roclist.get(basePointInnerLineInfo.getOffset())));
                        }
                    }

                    this.checkEnable(entity, dimNum, newrow);
                }

                // Registering the range here lets later additions be checked against ranges loaded
                // from storage.
                this.put2SelectAreas(basePointInfo.getDynaRange());
            }

            // Area-level fields are filled after all rows, so the offset combo uses the direction
            // set by the last base point.
            this.setOffsetCombox(posio);
            if (posio.getFloatMemDisplayPattern() != null) {
                this.getModel().setValue(DISPLAYPATTERN, posio.getFloatMemDisplayPattern().getIndex());
            }

            if (posio.getOffsetIndex() != null) {
                String value = Joiner.on(",").join(posio.getOffsetIndex());
                this.getModel().setValue(OFFSET, value);
            }

            this.getModel().setValue(ISSHOWTEXT, posio.getShowFolatText());
            this.getModel().setValue(ISSHOWNULL, posio.getShowFolatNullOrZero());
            this.getModel().setValue(MYCOMAUTOCONV, posio.getMyCompanyAutoConvent().getIndex());
        }

        this.showTipsForIsseq();
        if (!notExitMember.isEmpty()) {
            // All missing members are reported in one tip, shown for 7000 ms.
            this.getView().showTipNotification(TemplateFloatUtil.getTipsForNotExitMember(notExitMember, false), 7000);
        }

    }

    private void showTipsForIsseq() {
        if (this.getPageCache().get(SHOWTIPSISSEQ) != null) {
            this.getView().showTipNotification(ResManager.loadKDString("作为序号的成员不唯一。", "TemplateFloatSettingPlugin_23", "fi-bcm-formplugin", new Object[0]));
            this.getPageCache().remove(SHOWTIPSISSEQ);
        }

    }

    /**
     * Guards the sort settings of each range. It counts entries flagged memshowone and throws when
     * they are at least as many as the range's distinct float offsets, so one float row or column
     * must stay regular. Example: offsets [0, 1] with two flagged entries gives 2 <= 2 and throws;
     * with one flagged entry it passes.
     */
    private void checkTopSetting(Map<String, List<Integer>> floatMap) {
        if (floatMap.isEmpty()) {
            return;
        }
        floatMap.forEach((k, v) -> {
            String temp = this.getPageCache().get(k + "sorttopsetting");
            if (temp != null) {
                List<Map<String, Object>> map = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(temp);
                List<Integer> memshowOneList = new ArrayList<>(16);

                for (Map<String, Object> single : map) {
                    if ((Boolean) single.getOrDefault("memshowone", false)) {
                        memshowOneList.add((Integer) single.get("orderby"));
                    }
                }

                if (!memshowOneList.isEmpty() && v.size() <= memshowOneList.size()) {
                    throw new KDBizException(ResManager.loadKDString("浮动区域中，浮动的行或列不能都设置重复成员单一显示，必须至少有一个常规显示的浮动行或列。", "TemplateFloatSettingPlugin_10", "fi-bcm-formplugin", new Object[0]));
                }
            }

        });
    }

    /**
     * Rebuilds the area's base points from the grid and validates them. Several rules throw
     * business exceptions, and any of them aborts before the spread model is touched. It then
     * applies display options, writes the working copy, and passes it to the parent's page cache
     * and cached spread model. posio comes from getSpreadModel() and is changed in place.
     */
    private void saveModel() {
        String pssch = (String) this.getView().getFormShowParameter().getCustomParam("ps");
        PositionInfo ps = (PositionInfo) this.deSerializedBytes(pssch);
        PositionInfo posio = this.getSpreadModel().getAreaManager().searchStorePositionInfodev(ps);
        DynamicObjectCollection doc = this.getModel().getEntryEntity(entryentity);
        EntryGrid entryen = (EntryGrid) this.getControl(entryentity);
        // The ranges of the selected rows decide below whether a range takes its options from the
        // form fields.
        int[] selectrows = entryen.getEntryState().getSelectedRows();
        Set<String> selectArea = new HashSet(selectrows.length);

        for (int i = 0; i < selectrows.length; ++i) {
            selectArea.add(entryen.getEntryData().getDataEntitys()[selectrows[i]].getString(SELECTAREA));
        }

        Map<String, List<Integer>> floatMap = new HashMap(16);
        // The LinkedHashMap keeps ranges in grid order, so base points come out in the order their
        // rows appear.
        Map<String, List<DynamicObject>> map = new LinkedHashMap(16);

        for (DynamicObject obj : doc) {
            String select = obj.getString(SELECTAREA);
            List<DynamicObject> list;
            if (map.get(select) == null) {
                list = new ArrayList(10);
            } else {
                list = map.get(select);
            }

            list.add(obj);
            map.put(select, list);
            // Collects the distinct display offsets of float rows per range for checkTopSetting;
            // e.g. two float rows at offset 1 and one at 0 give [1, 0].
            List<Integer> floatOffsets = floatMap.computeIfAbsent(select, k -> new ArrayList(16));
            if (obj.getBoolean(ISFLOAT) && StringUtils.isNotEmpty(obj.getString(FLOATAREAINDEX))) {
                int index = obj.getInt(FLOATAREAINDEX);
                if (!floatOffsets.contains(index)) {
                    floatOffsets.add(index);
                }
            }
        }

        Set<Map.Entry<String, List<DynamicObject>>> set = map.entrySet();
        List<BasePointInfo> basePoints = new ArrayList(set.size());
        Set<String> emptyRangeAreaSet = Sets.newHashSetWithExpectedSize(16);
        boolean orgInRank = this.getTemplateModel().getRank().contains(DimTypesEnum.ENTITY.getNumber());

        for (Map.Entry<String, List<DynamicObject>> entry : set) {
            // A float range overlapping the area's sequence range throws; with no sequence info it
            // never does.
            if (this.isFloatAreaCrossSeqArea(entry.getKey(), posio)) {
                this.seqCrossWarning(entry.getKey(), posio.getSequenceInfo().getSeqArea());
            }

            // All ranges of an area share the cached direction, 2 for "row" and 1 otherwise.
            String floattype = this.getPageCache().get(FLOATTYPE);
            int direct = "row".equals(floattype) ? 2 : 1;
            BasePointInfo bp = new BasePointInfo(entry.getKey(), direct);
            this.dealTopSetting(bp);
            List<DynamicObject> list = entry.getValue();
            boolean present = list.stream().filter((dynamicObject) -> {
                return dynamicObject.getBoolean(ISFLOAT);
            }).findAny().isPresent();
            // A range whose rows are all non-floating is refused.
            if (!present) {
                this.noFloatDataWarning();
            }

            boolean isExitMemFrom = false;

            for (DynamicObject obj : list) {
                boolean isFloated = obj.getBoolean(ISFLOAT);
                boolean isSeq = obj.getBoolean(ISSEQ);
                boolean ishide = obj.getBoolean(ISHIDE);
                DynamicObject numberfrom = obj.getDynamicObject(NUMBERFROM);
                // Number-from is refused while the entity dimension is in the template's rank.
                // Only one row per range may keep it: isExitMemFrom turns true after the first
                // such row is stored, and a later row with number-from then throws.
                if (numberfrom != null) {
                    if (orgInRank) {
                        throw new KDBizException(ResManager.loadKDString("当组织在行列维时，不支持设置浮动维度的编码来源为组织。", "TemplateFloatSettingPlugin_18", "fi-bcm-formplugin", new Object[0]));
                    }

                    if (isExitMemFrom) {
                        throw new KDBizException(ResManager.loadKDString("一个浮动区域设置中只能存在一个编码来源为组织的记录。", "TemplateFloatSettingPlugin_13", "fi-bcm-formplugin", new Object[0]));
                    }
                }

                String name = obj.getString("showdim");
                String number = obj.getString(DIMNUMBER);
                String dimentity = obj.getString("dim");
                Dimension dimension = new Dimension(name, number, dimentity);
                BasePointInnerLineInfo bpl = new BasePointInnerLineInfo(bp, dimension, isFloated);
                if (isFloated) {
                    if (!ishide) {
                        // A float row with no cached members is not refused. Its range is
                        // collected and reported to the parent in the returned message.
                        String message = this.dealMemRange(bpl, obj, dimension);
                        if (StringUtils.isNotEmpty(message)) {
                            emptyRangeAreaSet.add(message);
                        }
                    }

                    DynamicObject memto = obj.getDynamicObject(NEWMEMAREA);
                    // The add-as member is ignored on sequence rows. Scope 1 means direct child;
                    // any other value means brother.
                    if (memto != null && !isSeq) {
                        DimMember memberAddOf = (DimMember) ObjectConvertUtils.toDimMember(memto, dimension);
                        memberAddOf.setId(memto.getLong("id"));
                        bpl.setMemberAddOf(memberAddOf);
                        int scope = obj.getInt("scope");
                        if (scope == 1) {
                            bpl.setAddPositionEnum(MembAddPositionEnum.DirectChild);
                        } else {
                            bpl.setAddPositionEnum(MembAddPositionEnum.Brother);
                        }
                    }

                    // Float rows that are neither sequence nor hidden need a display offset, and
                    // the error names the row's grid seq number.
                    if (!isSeq && !ishide) {
                        if (StringUtils.isEmpty(obj.getString(FLOATAREAINDEX))) {
                            this.noDataWarning(obj.getInt("seq"), "显示位置");
                        }

                        int offset = obj.getInt(FLOATAREAINDEX);
                        bpl.setOffset(offset);
                    }

                    // Number-from is kept for MYCOMPANY rows and hidden rows. A hidden row must
                    // have number-from, and a hidden non-MYCOMPANY row must also have an add-as
                    // member.
                    boolean isContinue = DimTypesEnum.MYCOMPANY.getNumber().equals(number);
                    if (ishide) {
                        bpl.setIshide(true);
                        if (numberfrom == null) {
                            this.noDataWarning(obj.getInt("seq"), "编码来源");
                        }

                        if (memto == null && !isContinue) {
                            this.noDataWarning(obj.getInt("seq"), "新增成员");
                        }

                        isContinue = true;
                    }

                    if (Objects.nonNull(numberfrom) && isContinue) {
                        bpl.setNumberfrom(numberfrom.getString("number"));
                        isExitMemFrom = true;
                    }
                } else {
                    // A non-floating row must name its fixed member, which is stored as the single
                    // scope entry with VALUE_10.
                    List<DynaMembScopeInfo> ds = new ArrayList(1);
                    DynamicObject unfloatmem = obj.getDynamicObject(UNFLOATMEM);
                    if (unfloatmem == null) {
                        this.noDataWarning(obj.getInt("seq"), "非浮动成员");
                    }

                    DimMember member = (DimMember) ObjectConvertUtils.toDimMember(unfloatmem, dimension);
                    member.setId(unfloatmem.getLong("id"));
                    DynaMembScopeInfo ms = new DynaMembScopeInfo(member, RangeEnum.VALUE_10.getValue());
                    ds.add(ms);
                    bpl.setDynaMembScopes(ds);
                    if (!isSeq && !ishide && StringUtils.isNotEmpty(obj.getString(FLOATAREAINDEX))) {
                        int offset = obj.getInt(FLOATAREAINDEX);
                        bpl.setOffset(offset);
                    }
                }

                // Sequence rows always get offset -1, which loadFloatArea reads as no display
                // position.
                if (isSeq) {
                    bpl.setSeq(true);
                    bpl.setOffset(-1);
                }

                bp.addBasePointInnerLineInfo(bpl);
            }

            // Form-field options apply only to ranges among the selected rows, and only when those
            // rows agree. Other ranges copy options from posio's previous base point with the same
            // range, and a brand-new range keeps BasePointInfo's own defaults.
            if (selectrows.length > 0 && this.checkSelectSameConfig(selectrows, entryen.getEntryData().getDataEntitys()) && selectArea.contains(bp.getDynaRange())) {
                this.setConfigInfo(bp);
            } else {
                this.setConfigInfo(bp, posio);
            }

            basePoints.add(bp);
        }

        this.checkTopSetting(floatMap);
        String areaRange = posio.getAreaRange();
        StringBuilder sb = new StringBuilder();
        // One clause per empty range, built from localized labels, the area range and the float
        // range. The string is empty when every float row had members.
        if (CollectionUtils.isNotEmpty(emptyRangeAreaSet)) {
            for (String message : emptyRangeAreaSet) {
                sb.append(ResManager.loadKDString("数据区域", "TemplateFloatSettingPlugin_38", "fi-bcm-formplugin", new Object[0])).append(areaRange).append('、').append(ResManager.loadKDString("浮动范围", "TemplateFloatSettingPlugin_39", "fi-bcm-formplugin", new Object[0])).append(message).append('，');
            }
        }

        this.getView().returnDataToParent(sb.toString());
        posio.setBasePoints(basePoints);
        // The area-level fields take the form values when nothing is selected or the form is on
        // TOTAL.
        if (selectrows.length == 0 || PositionInfo.FloatConfigSetting.TOTAL.getIndex() == this.getIntValue(FLOATCONFIGSETTING)) {
            this.setInfo(posio);
        }

        // This copies the working copy's options onto posio and its same-range base points. For
        // those fields the cached values win over the ones just set from the form.
        this.setAreaFloatConfigSetting(posio);
        this.setEntryData(posio);
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        // The parent reads the returnpositioninfo entry from its own page cache, so the working
        // copy is handed over after setEntryData has stored the new base points.
        pageCache.put("returnpositioninfo", this.getPageCache().get(POSITIONCACHE));
        String spreadSerial = this.getPageCache().get(POSITIONCACHE);
        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
        this.cacheSpreadModel(spreadManager);
    }

    private boolean isFloatAreaCrossSeqArea(String floatArea, PositionInfo posio) {
        // False when the area has no sequence info; otherwise true when the float range and
        // sequence range overlap.
        return posio.getSequenceInfo() != null && ExcelUtils.isOverlap(floatArea, posio.getSequenceInfo().getSeqArea());
    }

    /**
     * Replaces the base points of the cached area whose range equals posio's, or adds posio when
     * no cached area has that range, then writes the copy back. The ischanged_area flag is cleared
     * along the way.
     */
    private void setEntryData(PositionInfo posio) {
        String spreadSerial = this.getPageCache().get(POSITIONCACHE);
        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
        Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
        boolean isExist = false;

        for (PositionInfo ps : psSets) {
            if (ps != null && posio.getAreaRange().equals(ps.getAreaRange())) {
                ps.setBasePoints(posio.getBasePoints());
                isExist = true;
                break;
            }
        }

        if (!isExist) {
            psSets.add(posio);
        }

        this.getPageCache().remove("ischanged_area");
        this.getPageCache().put(POSITIONCACHE, JsonSerializerUtil.toJson(spreadManager));
    }

    /**
     * For the cached area matching posio, each cached base point copies its options onto posio's
     * base point with the same range. The area-level options are then copied from the cached area
     * onto posio as well.
     */
    private void setAreaFloatConfigSetting(PositionInfo posio) {
        String spreadSerial = this.getPageCache().get(POSITIONCACHE);
        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
        Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();

        for (PositionInfo ps : psSets) {
            if (ps != null && posio != null && posio.getAreaRange().equals(ps.getAreaRange())) {
                List<BasePointInfo> bps = ps.getBasePoints();
                List<BasePointInfo> bp = posio.getBasePoints();
                if (bps != null && bp != null) {
                    for (BasePointInfo basePointInfo : bps) {
                        for (BasePointInfo basePoint : bp) {
                            if (basePoint.getDynaRange().equals(basePointInfo.getDynaRange())) {
                                this.setBasePointInfoConfig(basePointInfo, basePoint);
                                break;
                            }
                        }
                    }
                }

                this.setPositionInfoConfig(posio, ps);
            }
        }
    }

    /**
     * Copies five area-level options from ps onto posio; the conversion setting is not among them.
     */
    private void setPositionInfoConfig(PositionInfo posio, PositionInfo ps) {
        posio.setFloatConfigSetting(ps.getFloatConfigSetting());
        posio.setFloatMemDisplayPattern(ps.getFloatMemDisplayPattern());
        posio.setShowFloatMember(ps.getShowFloatMember());
        posio.setShowFolatNullOrZero(ps.getShowFolatNullOrZero());
        posio.setShowFolatText(ps.getShowFolatText());
    }

    /**
     * Copies six options, including conversion, from the first argument onto the second.
     */
    private void setBasePointInfoConfig(BasePointInfo basePointInfo, BasePointInfo basePoint) {
        basePoint.setFloatConfigSetting(basePointInfo.getFloatConfigSetting());
        basePoint.setFloatMemDisplayPattern(basePointInfo.getFloatMemDisplayPattern());
        basePoint.setShowFloatMember(basePointInfo.getShowFloatMember());
        basePoint.setShowFolatNullOrZero(basePointInfo.getShowFolatNullOrZero());
        basePoint.setShowFolatText(basePointInfo.getShowFolatText());
        basePoint.setMyCompanyAutoConvent(basePointInfo.getMyCompanyAutoConvent());
    }

    /**
     * Copies options from posio's existing base point with the same range onto bp, and leaves bp
     * unchanged when no range matches.
     */
    private void setConfigInfo(BasePointInfo bp, PositionInfo posio) {
        List<BasePointInfo> basePointInfos = posio.getBasePoints();

        for (BasePointInfo basePointInfo : basePointInfos) {
            if (bp.getDynaRange().equals(basePointInfo.getDynaRange())) {
                this.setBasePointInfoConfig(basePointInfo, bp);
                break;
            }
        }

    }

    /**
     * Empty or null fields take defaults: floatconfigsetting gives TOTAL's index, displaypattern
     * NAME's, mycomautoconv NO's, and any other field "0". A non-numeric value throws
     * NumberFormatException from parseInt.
     */
    private int getIntValue(String sign) {
        Object value = this.getModel().getValue(sign);
        if ((Objects.isNull(value) || org.apache.commons.lang3.StringUtils.isEmpty(value.toString())) && "floatconfigsetting".equals(sign)) {
            value = PositionInfo.FloatConfigSetting.TOTAL.getIndex();
        } else if ((Objects.isNull(value) || org.apache.commons.lang3.StringUtils.isEmpty(value.toString())) && "displaypattern".equals(sign)) {
            value = PositionInfo.FloatMemDisplayPattern.NAME.getIndex();
        } else if ((Objects.isNull(value) || org.apache.commons.lang3.StringUtils.isEmpty(value.toString())) && "mycomautoconv".equals(sign)) {
            value = PositionInfo.MyCompanyAutoConvent.NO.getIndex();
        } else if (Objects.isNull(value) || org.apache.commons.lang3.StringUtils.isEmpty(value.toString())) {
            value = "0";
        }

        return Integer.parseInt(value.toString());
    }

    /**
     * Writes the form's option fields onto one base point. Show-float-member is applied only when
     * the field holds a value.
     */
    private void setConfigInfo(BasePointInfo bp) {
        Object isShowFloatMember = this.getModel().getValue(ISSHOWFLOATMEMBER);
        Boolean isshowtext = (Boolean) this.getModel().getValue(ISSHOWTEXT);
        Boolean isshownull = (Boolean) this.getModel().getValue(ISSHOWNULL);
        bp.setShowFolatText(isshowtext);
        bp.setShowFolatNullOrZero(isshownull);
        bp.setFloatConfigSetting(PositionInfo.FloatConfigSetting.getPattern(this.getIntValue(FLOATCONFIGSETTING)));
        bp.setMyCompanyAutoConvent(PositionInfo.MyCompanyAutoConvent.getPattern(this.getIntValue(MYCOMAUTOCONV)));
        if (isShowFloatMember != null) {
            bp.setShowFloatMember((Boolean) isShowFloatMember);
        }
        bp.setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern.getPattern(this.getIntValue(DISPLAYPATTERN)));
    }

    /**
     * Attaches the range's cached sort/top list to the base point; a range without a cache entry
     * keeps none.
     */
    private void dealTopSetting(BasePointInfo basePointInfo) {
        String key = basePointInfo.getDynaRange() + SORTTOPSETTING;
        String memsc = this.getPageCache().get(key);
        if (StringUtils.isEmpty(memsc)) {
            return;
        }
        List<Map<String, Object>> list = (List) ObjectSerialUtil.deSerializedBytes(memsc);
        basePointInfo.setTopSettingOrder(list);
    }

    /**
     * Builds member scopes from the JSON list cached under range plus dimension number. Each map
     * supplies name, number, id (parsed as long) and scope (parsed as int). A non-empty pid
     * selects the three-argument constructor. An empty or "[]" entry sets nothing and returns the
     * range text, which saveModel reports; success returns null.
     */
    private String dealMemRange(BasePointInnerLineInfo bpl, DynamicObject obj, Dimension dimension) {
        String key = obj.getString(SELECTAREA) + obj.getString(DIMNUMBER);
        String memsc = this.getPageCache().get(key);
        if (!StringUtils.isEmpty(memsc) && !"[]".equals(memsc)) {
            List<Map<String, String>> list = SerializationUtils.fromJsonString(memsc, List.class);
            List<DynaMembScopeInfo> ds = new ArrayList(list.size());

            for (Map<String, String> map : list) {
                DimMember member = new DimMember(map.get("name"), map.get("number"), (String) null, dimension);
                member.setId(Long.parseLong(map.get("id")));
                String scope = map.get("scope");
                DynaMembScopeInfo ms;
                if (StringUtils.isEmpty(map.get("pid"))) {
                    ms = new DynaMembScopeInfo(member, Integer.parseInt(scope));
                } else {
                    ms = new DynaMembScopeInfo(member, Integer.parseInt(scope), true);
                }

                ds.add(ms);
            }

            bpl.setDynaMembScopes(ds);
            return null;
        } else {
            return obj.getString(SELECTAREA);
        }
    }

    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn-confirm": {
                // saveModel runs first, so a validation exception keeps the form open. The
                // changeMark command and the RPT return then carry the updated spread model.
                this.saveModel();
                CommandParam com = new CommandParam("bcm_template_floatsetting", (String) null, "changeMark", this.getSpreadModel());
                sendMsg(this.getView(), com);
                if (ModelUtil.queryApp(this.getView()) == ApplicationTypeEnum.RPT) {
                    this.getView().returnDataToParent(this.getSpreadModel());
                }

                this.getView().close();
                break;
            }
            case NEWMEMBAS: {
                EntryGrid eg = (EntryGrid) this.getControl(entryentity);
                DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
                // Intercompany rows ask for confirmation first; ICADDAS in confirmCallBack sets
                // the add-as value without opening the picker.
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString(DIMNUMBER))) {
                    this.getView().showConfirm(ResManager.loadKDString("往来组织确认要允许新增下级？", "TemplateFloatSettingPlugin_14", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("往来组织只能选择外部组织及其下级作为新增成员位置。", "TemplateFloatSettingPlugin_15", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("ICADDAS", this));
                    break;
                }

                this.showSingleF7(key, SingleF7TypeEnum.COMMON);
                break;
            }
            case FLOATMEMTEXT: {
                EntryGrid eg = (EntryGrid) this.getControl(entryentity);
                DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
                DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(this.getTemplateModel().getModelId(), obj.getString(DIMNUMBER));
                FormShowParameter parameter = null;
                parameter = new FormShowParameter();
                if (dim.getString("number").equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                    parameter.setFormId("bcm_mulmemberf7_tem_ic");
                } else {
                    parameter.setFormId("bcm_mulmemberf7base_tem");
                }

                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getTemplateModel().getModelId()));
                Map<String, Object> params = new HashMap(16);
                params.put("KEY_MODEL_ID", String.valueOf(this.getTemplateModel().getModelId()));
                params.put("dimension", dim.getInt("dseq") + "");
                // The sign value is range plus dimension number, the same key put2FloatMemMap and
                // dealMemRange use for this row's member list.
                params.put("sign", obj.getString(SELECTAREA) + obj.getString(DIMNUMBER));
                params.put("memrangdecombo", RangeEnum.VALUE_90.getValue());
                if (dim.getString("number").equals(DimTypesEnum.ENTITY.getNumber())) {
                    params.put("disableRateCls", true);
                }

                List<String> dimList = this.getFormCustomParam("FilterDimensions", new ArrayList(16));
                if (dimList.contains(dim.getString("number"))) {
                    params.put("isShowSystemVariables", SystemVarsEnum.getReportVars());
                }

                parameter.setCustomParams(params);
                parameter.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "TemplateFloatSettingPlugin_16", "fi-bcm-formplugin", new Object[0]), dim.getString("name")));
                CloseCallBack callBack = new CloseCallBack(this, FLOATMEMTEXT);
                parameter.setCloseCallBack(callBack);
                this.getView().showForm(parameter);
                break;
            }
            // Lists the selected row's columns (row floating) or rows (column floating) as combo
            // items valued by index. bar-confirmfloat later copies the pick to the row. The FLOAT
            // page type makes closing return to the grid.
            case FLOATAREA: {
                List<String> list = this.getSelectRowFloatRowOrCol();
                ComboEdit comboEdit = (ComboEdit) this.getControl("combofield");
                List<ComboItem> items = new ArrayList(10);
                List<String[]> keysAndValues = new ArrayList(list.size());

                for (int i = 0; i < list.size(); ++i) {
                    String[] keysAndValue = new String[]{this.buildComboShowName(list.get(i)), String.valueOf(i)};
                    keysAndValues.add(keysAndValue);
                }

                keysAndValues.forEach(new DynamicEnum(items));
                comboEdit.setComboItems(items);
                this.getView().setVisible(false, new String[]{"showpanel"});
                this.getView().setVisible(true, new String[]{"combopanel"});
                this.getModel().setValue("combofield", 0);
                this.getPageCache().put(PAFETYPE, SelectPageType.FLOAT.getName());
                break;
            }
            case SORTTOPSETTING: {
                EntryGrid eg = (EntryGrid) this.getControl(entryentity);
                DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bcm_float_sortsetting");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> paramMap = new HashMap(16);
                String dataarea = (String) this.getValue(DATAAREA);
                String ca = this.getPageCache().get(DATAAREAMAP);
                Map<String, String> map = SerializationUtils.fromJsonString(ca, Map.class);
                String s = obj.getString(SELECTAREA);
                paramMap.put(SELECTAREA, obj.getString(SELECTAREA));
                paramMap.put(DATAAREA, map.get(dataarea));
                paramMap.put(FLOATTYPE, this.getPageCache().get(FLOATTYPE));
                paramMap.put(SORTTOPSETTING, this.getPageCache().get(s + "sorttopsetting"));
                // Passes the offsets that may be set to single display and all float offsets of
                // this range, as computed by getCanBlockFloat.
                Pair pair = this.getCanBlockFloat(s);
                paramMap.put("memshowone", pair.p1);
                paramMap.put("floatdimnums", pair.p2);
                parameter.setCustomParams(paramMap);
                CloseCallBack callBack = new CloseCallBack(this, SORTTOPSETTING);
                parameter.setCloseCallBack(callBack);
                this.getView().showForm(parameter);
                break;
            }
            default:
                break;
        }

    }

    /**
     * floatList collects the offset of every float row in the range, duplicates included.
     * showOneList collects offsets held by exactly one non-hidden dimension, but only when at
     * least two distinct offsets exist. Example: offset 0 with dimensions A and B and offset 1
     * with C give {0:[A,B], 1:[C]}, so showOneList = [1]; a single offset gives an empty list. An
     * empty grid or empty range returns two empty lists.
     */
    private Pair getCanBlockFloat(String floatArea) {
        List<Integer> showOneList = new ArrayList(16);
        List<Integer> floatList = new ArrayList(16);
        DynamicObjectCollection dyos = this.getModel().getEntryEntity(entryentity);
        if (!CollectionUtils.isNotEmpty(dyos) || !StringUtils.isNotEmpty(floatArea)) {
            return Pair.onePair(showOneList, floatList);
        }
        Map<Integer, List<String>> temp = new HashMap(16);
        dyos.forEach((e) -> {
            if (e.getString(SELECTAREA).equals(floatArea) && e.getBoolean(ISFLOAT)) {
                floatList.add(e.getInt(FLOATAREAINDEX));
                if (e.get(ISHIDE) != null && !e.getBoolean(ISHIDE)) {
                    temp.computeIfAbsent(e.getInt(FLOATAREAINDEX), (k) -> {
                        return new ArrayList(16);
                    }).add(e.getString(DIMNUMBER));
                }
            }

        });
        if (!temp.isEmpty() && temp.size() != 1) {
            temp.forEach((k, v) -> {
                if (v.size() == 1) {
                    showOneList.add(k);
                }

            });
        }

        return Pair.onePair(showOneList, floatList);
    }

    /**
     * Row floating labels by column and column floating by row, putting in into the first slot of
     * the localized pattern.
     */
    private String buildComboShowName(String in) {
        String floattype = this.getPageCache().get(FLOATTYPE);
        String name = "row".equals(floattype) ? ResManager.loadKDString("列", "TemplateFloatSettingPlugin_12", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("行", "TemplateFloatSettingPlugin_11", "fi-bcm-formplugin", new Object[0]);
        return String.format(ResManager.loadKDString("第%1$s%2$s", "TemplateFloatSettingPlugin_35", "fi-bcm-formplugin", new Object[0]), in, name);
    }

    /**
     * Expects at least one selected grid row. Row floating returns the range's columns and column
     * floating its rows.
     */
    private List<String> getSelectRowFloatRowOrCol() {
        EntryGrid eg = (EntryGrid) this.getControl(entryentity);
        DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
        String floattype = this.getPageCache().get(FLOATTYPE);
        List<String> list = new ArrayList(10);
        if ("row".equals(floattype)) {
            list = (List) SpreadAreaUtil.getCol(obj.getString(SELECTAREA));
        } else {
            list = (List) SpreadAreaUtil.getRow(obj.getString(SELECTAREA));
        }

        return list;
    }

    /**
     * Opens a single-member picker on the selected row's dimension. For add-as it uses the
     * float-specific form and marks newmembas in custom data. For user-defined dimensions it also
     * hides members already used as add-of points in the model. The row's scope is passed as the
     * picker's initial scope.
     */
    private void showSingleF7(String key, SingleF7TypeEnum typeEnum) {
        EntryGrid eg = (EntryGrid) this.getControl(entryentity);
        DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
        long modelId = this.getTemplateModel().getModelId();
        QFilter numberFilter = new QFilter("number", "=", obj.getString(DIMNUMBER));
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{new QFilter("model", "=", modelId), numberFilter});
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), modelId, Long.valueOf(dimObj.getLong("id")), key, null, true, typeEnum);
        f7.setF7title(ResManager.loadKDString("成员选择", "TemplateFloatSettingPlugin_17", "fi-bcm-formplugin", new Object[0]));
        if (NEWMEMBAS.equals(key)) {
            f7.setFormId("bcm_singlemember_float");
            Map<String, Object> customData = f7.getCustomData();
            if (MapUtils.isEmpty(customData)) {
                customData = Maps.newHashMap();
            }

            if ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(obj.getString(DIMNUMBER)))) {
                List<Long> ids = TemplateUtil.getMemberAddOfIds(modelId);
                if (CollectionUtils.isNotEmpty(ids)) {
                    f7.setCustomFilter(new QFilter("id", "not in", ids));
                }
            }

            customData.put("newmembas", Boolean.TRUE);
            f7.setCustomData(customData);
        }

        f7.setCallBackClassName(this.getClass().getName());
        f7.setStatus(OperationStatus.EDIT);
        f7.setScope(obj.getInt("scope"));
        f7.click();
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String pagetype = this.getPageCache().get(PAFETYPE);
        // While a sub-panel is open (FLOAT page type), closing is cancelled and the main grid
        // panel returns instead.
        if (SelectPageType.FLOAT.getName().equals(pagetype)) {
            e.setCancel(true);
            this.getView().setVisible(true, new String[]{"showpanel"});
            this.getView().setVisible(false, new String[]{"areapanel", "combopanel", "orglocal"});
            this.getPageCache().put(PAFETYPE, "show");
        }

    }

    private void noDataWarning() {
        throw new KDBizException(ResManager.loadKDString("请完整填写每一行。", "TemplateFloatSettingPlugin_19", "fi-bcm-formplugin", new Object[0]));
    }

    private void noFloatDataWarning() {
        throw new KDBizException(ResManager.loadKDString("请至少选择一个浮动维度。", "TemplateFloatSettingPlugin_24", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * row is the grid's seq column value and value names the missing field; the message is thrown
     * as a business exception.
     */
    private void noDataWarning(int row, String value) {
        String msg = String.format(ResManager.loadKDString("请完整填写第%1$s行的%2$s", "TemplateFloatSettingPlugin_20", "fi-bcm-formplugin", new Object[0]), row, value);
        throw new KDBizException(msg);
    }

    private void seqCrossWarning(String floatArea, String seaArea) {
        throw new KDBizException(String.format(ResManager.loadKDString("所选浮动区域%1$s与行次区域%2$s重合。", "TemplateFloatSettingPlugin_40", "fi-bcm-formplugin", new Object[0]), floatArea, seaArea));
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        BasedataEdit bs = (BasedataEdit) event.getSource();
        String methodName = PlatUtil.getOpMethod();
        // A click cancels the platform F7 and opens the single-member picker. Lookup lists and
        // "show more" are limited to the selected row's dimension plus the member permission
        // filter.
        if ("click".equalsIgnoreCase(methodName)) {
            event.setCancel(true);
            this.showSingleF7(bs.getKey(), SingleF7TypeEnum.COMMON);
        } else if ("getLookupList".equalsIgnoreCase(methodName) || "showMore".equalsIgnoreCase(methodName)) {
            EntryGrid eg = (EntryGrid) this.getControl(entryentity);
            DynamicObject obj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
            String dimNumber = obj.getString(DIMNUMBER);
            QFilter numberFilter = new QFilter("number", "=", dimNumber);
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{this.getQFilterByModelID(), numberFilter});
            long dimId = dimObj.getLong("id");
            QFilter filter = new QFilter("dimension", "=", dimId);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList(10);
            qFilters.add(filter);
            qFilters.add(SingleMemberF7Util.getPermissionFilter(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), dimId, this.getTemplateModel().getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, (String) null));
        }

    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        DynamicObjectCollection doc;
        EntryGrid eg;
        DynamicObject selobj;
        // The multi-member picker returns rows as a collection. A non-blank value at index 6 of
        // the first row switches muldim to defined property values; otherwise muldim follows dim.
        // The display text is saved in the field, and the member list in the cache for
        // dealMemRange.
        if (FLOATMEMTEXT.equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }

            doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            eg = (EntryGrid) this.getControl(entryentity);
            selobj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
            MultiF7Results multiF7Results = MultiF7Results.buildParam(doc);
            String value = null;
            List<Map<String, String>> list = new ArrayList(10);
            if (multiF7Results != null) {
                value = multiF7Results.getShowText();
                list = multiF7Results.toList();
            }

            if (doc != null && !doc.isEmpty()) {
                if (doc.get(0).get(6) != null && !StringUtils.isEmpty(doc.get(0).getString(6).trim())) {
                    this.getModel().setValue("muldim", "bcm_definedpropertyvalue", eg.getSelectRows()[0]);
                } else {
                    this.getModel().setValue("muldim", this.getModel().getValue("dim"), eg.getSelectRows()[0]);
                }
            }

            this.getModel().setValue(FLOATMEMTEXT, value, eg.getSelectRows()[0]);
            this.put2FloatMemMap(selobj.getString(SELECTAREA), selobj.getString(DIMNUMBER), list);
        } else if (NEWMEMBAS.equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }

            DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
            eg = (EntryGrid) this.getControl(entryentity);
            // The add-as scope comes from scopeval when the result carries it and defaults to 1
            // (direct child).
            int scope = result.getDataEntityType().getProperties().contains("scopeval") ? result.getInt("scopeval") : 1;
            String showtext = this.buildNewmembasShowname(result.getString("name"), scope);
            this.getModel().setValue(actionId, showtext, eg.getSelectRows()[0]);
            this.getModel().setValue(NEWMEMAREA, result.get("id"), eg.getSelectRows()[0]);
            this.getModel().setValue("scope", scope, eg.getSelectRows()[0]);
        } else if (SORTTOPSETTING.equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }

            Pair pair = (Pair) ObjectSerialUtil.deSerializedBytes(closedCallBackEvent.getReturnData().toString());
            this.getPageCache().put("ischanged", "true");
            this.showSortTopSetting(pair);
            this.getPageCache().put(pair.p1.toString() + SORTTOPSETTING, ObjectSerialUtil.toByteSerialized(pair.p2));
            this.showFloatConfigInfo();
        } else if (closedCallBackEvent.getReturnData() != null) {
            DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
            eg = (EntryGrid) this.getControl(entryentity);
            this.getModel().setValue(actionId, result.get("id"), eg.getSelectRows()[0]);
        }

    }

    /**
     * Renders the setting list as text on every float row of the range and clears it on that
     * range's non-float rows. The list is then stored under the range's cache key. beginInit keeps
     * the SORTTOPSETTING handler from treating these writes as user edits.
     */
    private void showSortTopSetting(Pair pair) {
        String floatArea = (String) pair.p1;
        List<Map<String, Object>> p2 = (List) pair.p2;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentity);
        PositionInfo position = this.getMappingFloatPosition(floatArea, true);
        String areaRange = floatArea;
        if (position != null) {
            areaRange = position.getAreaRange();
        }
        String value = this.creatSortTopSettingStr(p2, floatArea, areaRange);

        for (int i = 0; i < entryEntity.size(); ++i) {
            DynamicObject dynamicObject = entryEntity.get(i);
            this.getModel().beginInit();
            if (dynamicObject.getString(SELECTAREA).equals(floatArea)) {
                if (dynamicObject.getBoolean(ISFLOAT)) {
                    this.getModel().setValue(SORTTOPSETTING, value, i);
                } else {
                    this.getModel().setValue(SORTTOPSETTING, (Object) null, i);
                }

                this.getView().updateView(SORTTOPSETTING, i);
                this.getModel().endInit();
            }
        }

        this.getPageCache().put(floatArea + "sorttopsetting", ObjectSerialUtil.toByteSerialized(p2));
    }

    /**
     * Index i selects from the float range's columns or rows followed by the whole area's, with
     * the unit word appended. E.g. a float range with two columns in a five-column area gives
     * indexes 0-1 for the range and 2-6 for the area.
     */
    private String getOrderBy(String floatArea, String areaRange, int i) {
        String type = this.getPageCache().get(FLOATTYPE);
        List<String> list = new ArrayList(10);
        String temp = "";
        if ("row".equals(type)) {
            list = (List) SpreadAreaUtil.getCol(floatArea);
            list.addAll((List) SpreadAreaUtil.getCol(areaRange));
            temp = ResManager.loadKDString("列", "TemplateFloatSettingPlugin_12", "fi-bcm-formplugin", new Object[0]);
        } else {
            list = (List) SpreadAreaUtil.getRow(floatArea);
            list.addAll((List) SpreadAreaUtil.getRow(areaRange));
            temp = ResManager.loadKDString("行", "TemplateFloatSettingPlugin_11", "fi-bcm-formplugin", new Object[0]);
        }

        return list.get(i) + temp;
    }

    /**
     * Each entry becomes "position, order", where sortorder 0 is ascending, 1 descending and
     * anything else member order. A non-zero top adds ", TOP: n", and memshowone adds the
     * single-display note. Entries are joined with a full-width semicolon and newline, none after
     * the last; e.g. two entries give "A…；\nB…".
     */
    private String creatSortTopSettingStr(List<Map<String, Object>> p2, String floatArea, String areaRange) {
        StringBuilder stringBuffer = new StringBuilder();
        int index = 1;

        for (Map<String, Object> map : p2) {
            int sortorder = Integer.parseInt(map.get("sortorder").toString());
            stringBuffer.append(this.getOrderBy(floatArea, areaRange, Integer.parseInt(map.get("orderby").toString()))).append("，").append(sortorder == 0 ? ResManager.loadKDString("升序", "TemplateFloatSettingPlugin_30", "fi-bcm-formplugin", new Object[0]) : (sortorder == 1 ? ResManager.loadKDString("降序", "TemplateFloatSettingPlugin_31", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("成员顺序", "TemplateFloatSettingPlugin_32", "fi-bcm-formplugin", new Object[0])));
            int top = Integer.parseInt(map.get("top").toString());
            if (top != 0) {
                stringBuffer.append("，TOP：").append(top);
            }

            if (map.get("memshowone") != null && Boolean.parseBoolean(map.get("memshowone").toString())) {
                stringBuffer.append("，");
                stringBuffer.append(ResManager.loadKDString("重复成员单次显示", "TemplateFloatSettingPlugin_33", "fi-bcm-formplugin", new Object[0]));
            }

            if (index != p2.size()) {
                stringBuffer.append("；").append("\n");
            }
            ++index;
        }

        return stringBuffer.toString();
    }

    /**
     * Column floating checks overlap in the right-top direction and row floating in the
     * left-bottom one. An overlapping range throws; otherwise it is appended to the cached JSON
     * list.
     */
    private void put2SelectAreas(String select) {
        String selectarea = this.getPageCache().get(SELECTAREAS);
        List<String> alist;
        if (StringUtils.isEmpty(selectarea)) {
            alist = new ArrayList(10);
        } else {
            alist = SerializationUtils.fromJsonString(selectarea, List.class);
        }

        SpreadSelectTypeEnum areainwhere;
        String floattype = this.getPageCache().get(FLOATTYPE);
        if ("col".equals(floattype)) {
            areainwhere = SpreadSelectTypeEnum.RIGHT_TOP;
        } else {
            areainwhere = SpreadSelectTypeEnum.LEFT_BOTTOM;
        }

        if (SpreadAreaUtil.Area_contains_xy(select, alist, areainwhere)) {
            throw new KDBizException(ResManager.loadKDString("该区域和已选择的范围重叠，请重新选择。", "TemplateFloatSettingPlugin_21", "fi-bcm-formplugin", new Object[0]));
        } else {
            alist.add(select);
            this.getPageCache().put(SELECTAREAS, SerializationUtils.toJsonString(alist));
        }
    }

    private void removeFromSelectAreas(String select) {
        String selectarea = this.getPageCache().get(SELECTAREAS);
        if (StringUtils.isNotEmpty(selectarea)) {
            List<String> alist = SerializationUtils.fromJsonString(selectarea, List.class);
            // Removing a range already absent leaves the list unchanged, so deleteFloatArea may
            // call this once per row of the same range.
            alist.remove(select);
            this.getPageCache().put(SELECTAREAS, SerializationUtils.toJsonString(alist));
        }
    }

    private void put2FloatMemMap(String select, String dimnum, List<Map<String, String>> doc) {
        // The key is range text followed by the dimension number, e.g. "B3:C5" plus the
        // dimension's number, and the value is the JSON member list.
        String key = select + dimnum;
        this.getPageCache().put(key, SerializationUtils.toJsonString(doc));
    }

    /**
     * Takes a snapshot of the selected row in ThreadCache before a change, while it still holds
     * old values. This happens when is-float is turned off, or when the offset changes and no
     * is-float snapshot exists yet. Only rows whose range has a sort setting are snapshot. The key
     * is property name + "_floatrow" + row index, read by updateTopSetting and
     * updateTopSettingForCIndex.
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        boolean flag = false;
        EntryGrid eg = (EntryGrid) this.getControl(entryentity);
        if (eg.getSelectRows().length != 0) {
            if (ISFLOAT.equals(e.getProperty().getName())) {
                if (e.getChangeSet()[0].getNewValue() != null && e.getChangeSet()[0].getNewValue() != e.getChangeSet()[0].getOldValue() && !Boolean.parseBoolean(e.getChangeSet()[0].getNewValue().toString())) {
                    flag = true;
                }
            } else if (FLOATAREAINDEX.equals(e.getProperty().getName()) && e.getChangeSet()[0].getNewValue() != e.getChangeSet()[0].getOldValue()) {
                flag = ThreadCache.get("isfloat_floatrow" + eg.getSelectRows()[0]) == null;
            }

            if (flag) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
                if (rowEntity != null && rowEntity.getString(SELECTAREA) != null && this.getPageCache().get(rowEntity.getString(SELECTAREA) + "sorttopsetting") != null) {
                    ThreadCache.put(e.getProperty().getName() + "_floatrow" + eg.getSelectRows()[0], ObjectSerialUtil.toByteSerialized(rowEntity));
                }
            }

        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // switchDataArea sets change to "false" while it reloads the grid, so none of these
        // handlers react to values set during that reload.
        if (this.getPageCache() != null && !"false".equals(this.getPageCache().get("change"))) {
            switch (key) {
                case FLOATAREAINDEX: {
                    EntryGrid eg = (EntryGrid) this.getControl(entryentity);
                    Integer index = null;
                    if (e.getChangeSet()[0].getNewValue() != null) {
                        index = Integer.parseInt(e.getChangeSet()[0].getNewValue().toString());
                    }

                    this.updateTopSettingForCIndex(eg.getSelectRows()[0], index);
                    break;
                }
                case FLOATMEMTEXT: {
                    Object value = e.getChangeSet()[0].getNewValue();
                    if (value == null || StringUtils.isEmpty(value.toString())) {
                        EntryGrid eg = (EntryGrid) this.getControl(entryentity);
                        DynamicObject selobj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
                        String cakey = selobj.getString(SELECTAREA) + selobj.getString(DIMNUMBER);
                        this.getPageCache().put(cakey, null);
                    }
                    break;
                }
                case "area": {
                    String area = e.getChangeSet()[0].getNewValue().toString();
                    if (StringUtils.isEmpty(area)) {
                        return;
                    }

                    // Only the first cell of the picked range matters. For column floating it
                    // shows the one-based row number, e.g. zero-based Y 2 shows 3; for row
                    // floating it shows the column letter.
                    String cell = area.split(":")[0];
                    if (this.getPageCache().get(FLOATTYPE) != null) {
                        String pssch = (String) this.getView().getFormShowParameter().getCustomParam("ps");
                        PositionInfo ps = (PositionInfo) this.deSerializedBytes(pssch);
                        String stpo = ps.getStartPosition();
                        String type = this.getPageCache().get(FLOATTYPE);
                        String val = "";
                        if ("col".equals(type)) {
                            ExcelUtils.pos2Y(stpo);
                            val = String.format(ResManager.loadKDString("第%s行", "TemplateFloatSettingPlugin_36", "fi-bcm-formplugin", new Object[0]), ExcelUtils.pos2Y(cell) + 1);
                        } else {
                            val = String.format(ResManager.loadKDString("第%s列", "TemplateFloatSettingPlugin_37", "fi-bcm-formplugin", new Object[0]), ExcelUtils.int2pos(ExcelUtils.pos2X(cell)));
                        }

                        this.getModel().setValue("select", val);
                    }
                    break;
                }
                case DATAAREA: {
                    String area = e.getChangeSet()[0].getNewValue().toString();
                    String oldArea = e.getChangeSet()[0].getOldValue().toString();
                    // saveModel runs before switchDataArea replaces the "ps" custom parameter, so
                    // the grid is saved into the area shown until now. A validation exception
                    // stops the switch.
                    this.getPageCache().put("ischanged_oldarea", oldArea);
                    this.saveModel();
                    String ca = this.getPageCache().get(DATAAREAMAP);
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(ca)) {
                        Map<String, String> result = SerializationUtils.fromJsonString(ca, Map.class);
                        this.switchDataArea(result.get(area));
                    }
                    break;
                }
                case ISFLOAT: {
                    EntryGrid eg = (EntryGrid) this.getControl(entryentity);
                    if (e.getChangeSet()[0].getNewValue().equals(true)) {
                        List<String> list = this.getSelectRowFloatRowOrCol();
                        // A range with only one column or row picks it automatically, unless the
                        // row is a sequence row.
                        if (list.size() == 1 && !this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]).getBoolean(ISSEQ)) {
                            this.getModel().setValue(FLOATAREAINDEX, 0, eg.getSelectRows()[0]);
                            this.getModel().setValue(FLOATAREA, this.buildComboShowName(list.get(0)), eg.getSelectRows()[0]);
                        }

                        String dimnum = (String) this.getModel().getValue(DIMNUMBER, e.getChangeSet()[0].getRowIndex());
                        // Is-hide stays editable only for user-defined member dimensions and
                        // MYCOMPANY.
                        if (!"bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(dimnum)) && !DimTypesEnum.MYCOMPANY.getNumber().equals(dimnum)) {
                            this.getView().setEnable(false, e.getChangeSet()[0].getRowIndex(), new String[]{"ishide"});
                        } else {
                            this.getView().setEnable(true, e.getChangeSet()[0].getRowIndex(), new String[]{"ishide"});
                        }

                        this.updateTopSettingForFloat(eg.getSelectRows()[0]);
                    } else {
                        this.getView().setEnable(false, e.getChangeSet()[0].getRowIndex(), new String[]{"ishide"});
                        // The snapshot from beforePropertyChanged exists only when the range has a
                        // sort setting. The entries for this row's offset are dropped, and the
                        // row's own sort text is cleared without firing the SORTTOPSETTING
                        // handler.
                        if (ThreadCache.get("isfloat_floatrow" + eg.getSelectRows()[0]) != null) {
                            this.updateTopSetting(eg.getSelectRows()[0]);
                            this.getModel().beginInit();
                            this.getModel().setValue(SORTTOPSETTING, (Object) null, e.getChangeSet()[0].getRowIndex());
                            this.getView().updateView(SORTTOPSETTING, e.getChangeSet()[0].getRowIndex());
                            this.getModel().endInit();
                        }
                    }
                    break;
                }
                case ISSEQ: {
                    EntryGrid eg = (EntryGrid) this.getControl(entryentity);
                    // A sequence row floats over the parent sequence member with scope VALUE_90,
                    // and any add-as member is cleared. The one-entry builder ends with a comma,
                    // which substring trims. Unticking sequence also turns float off.
                    if (e.getChangeSet()[0].getNewValue().equals(true)) {
                        DimMember mem = SeqLogicImpl.getParentSeqMem(this.getModelId());
                        StringBuilder sb = new StringBuilder();
                        List<Map<String, String>> list = new ArrayList(10);
                        DynamicObject selobj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
                        Map<String, String> map = new HashMap(16);
                        map.put("id", String.valueOf(mem.getId()));
                        map.put("scope", String.valueOf(RangeEnum.VALUE_90.getValue()));
                        map.put("number", mem.getNumber());
                        map.put("name", mem.getName());
                        map.put("pid", "");
                        sb.append(this.buildFloatMemShowname(mem.getName(), RangeEnum.VALUE_90.getValue())).append(",");
                        list.add(map);
                        this.getModel().setValue(FLOATMEMTEXT, sb.substring(0, sb.length() - 1), eg.getSelectRows()[0]);
                        this.getModel().setValue(NEWMEMBAS, (Object) null, eg.getSelectRows()[0]);
                        this.getModel().setValue(NEWMEMAREA, (Object) null, eg.getSelectRows()[0]);
                        this.getModel().setValue("scope", (Object) null, eg.getSelectRows()[0]);
                        this.put2FloatMemMap(selobj.getString(SELECTAREA), selobj.getString(DIMNUMBER), list);
                    } else {
                        this.getModel().setValue(ISFLOAT, false, eg.getSelectRows()[0]);
                    }
                    break;
                }
                case NEWMEMBAS:
                    // Clearing the add-as text also clears the stored add-as member id on the same
                    // row.
                    if (e.getChangeSet()[0].getNewValue() == null || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
                        this.getModel().setValue(NEWMEMAREA, (Object) null, e.getChangeSet()[0].getRowIndex());
                    }
                    break;
                case SORTTOPSETTING: {
                    // Clearing the sort text on one row clears it on every row of that range and
                    // drops the range's cached setting.
                    if (e.getChangeSet()[0].getNewValue() == null || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
                        DynamicObjectCollection dyos = this.getModel().getEntryEntity(entryentity);
                        DynamicObject dynamicObject = dyos.get(e.getChangeSet()[0].getRowIndex());
                        String floatArea = dynamicObject.getString(SELECTAREA);

                        for (int i = 0; i < dyos.size(); ++i) {
                            if (dyos.get(i).getString(SELECTAREA).equals(floatArea)) {
                                this.getModel().setValue(SORTTOPSETTING, null, i);
                            }
                        }

                        this.getPageCache().remove(floatArea + "sorttopsetting");
                    }
                    break;
                }
                case FLOATCONFIGSETTING: {
                    EntryGrid eg = (EntryGrid) this.getControl(entryentity);
                    // Without a selected range the switch is refused. The old value is written
                    // straight into the data entity under beginInit with dataChanged reset, so no
                    // further change event or dirty mark results.
                    if (eg.getSelectRows().length == 0) {
                        this.getView().showMessage(ResManager.loadKDString("浮动参数切换，需要选择浮动范围后设置", "TemplateFloatSettingPlugin_28", "fi-bcm-formplugin", new Object[0]));
                        String oldValue = e.getChangeSet()[0].getOldValue().toString();
                        this.getModel().beginInit();
                        this.getModel().setDataChanged(false);
                        this.getModel().getDataEntity().set(FLOATCONFIGSETTING, Integer.valueOf(oldValue));
                        this.getView().updateView(FLEXPANELAP1);
                        this.getModel().endInit();
                        return;
                    }

                    // The new value decides which confirm opens: TOTAL leads to
                    // floatconfigsettingtotal and anything else to floatconfigsettingpart, both
                    // handled in confirmCallBack.
                    if (PositionInfo.FloatConfigSetting.TOTAL == PositionInfo.FloatConfigSetting.getPattern(this.getIntValue(FLOATCONFIGSETTING))) {
                        this.getView().showConfirm(ResManager.loadKDString("按区域参数无效，如果继续，参数重置为默认值", "TemplateFloatSettingPlugin_25", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("floatconfigsettingtotal", this));
                    } else {
                        this.getView().showConfirm(ResManager.loadKDString("按全局参数无效，如果继续，参数重置为默认值", "TemplateFloatSettingPlugin_26", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("floatconfigsettingpart", this));
                    }
                    break;
                }
                case ISSHOWFLOATMEMBER:
                    if (e.getChangeSet()[0].getNewValue().equals(true)) {
                        this.getView().showMessage(ResManager.loadKDString("谨慎开启！仅适用浮动范围内成员较少，预估现在和未来整张报表行数在一千以内。如果浮动成员过多，根据PC、网络等情况，可能会终止打开报表。", "TemplateFloatSettingPlugin_29", "fi-bcm-formplugin", new Object[0]));
                        this.getView().setEnable(false, new String[]{ISSHOWNULL, ISSHOWTEXT});
                    } else {
                        this.getView().setEnable(true, new String[]{ISSHOWNULL, ISSHOWTEXT});
                    }
                    break;
                case ISHIDE: {
                    EntryGrid eg = (EntryGrid) this.getControl(entryentity);
                    DynamicObject selobj = this.getModel().getEntryRowEntity(entryentity, eg.getSelectRows()[0]);
                    // Hiding removes this row's offset from the range's sort setting. Both hiding
                    // and unhiding then reset the row's edit locks through doHidePageRuler.
                    boolean flag = e.getChangeSet()[0].getNewValue() == null ? false : (Boolean) e.getChangeSet()[0].getNewValue();
                    if (flag) {
                        this.updateTopSetting(eg.getSelectRows()[0]);
                    }

                    this.doHidePageRuler(flag, selobj.getString(DIMNUMBER), eg.getSelectRows()[0]);
                    break;
                }
                default:
                    break;
            }

            if (key != null) {
                if (ISSHOWFLOATMEMBER.equals(key) || ISSHOWTEXT.equals(key) || ISSHOWNULL.equals(key) || DISPLAYPATTERN.equals(key)) {
                    this.getPageCache().put("ischanged", "true");
                }

                if (ISSHOWFLOATMEMBER.equals(key)) {
                    this.getModel().setValue(ISSHOWFLOATMEMBER, e.getChangeSet()[0].getNewValue());
                }

                if (ISSHOWTEXT.equals(key)) {
                    this.getModel().setValue(ISSHOWTEXT, e.getChangeSet()[0].getNewValue());
                }

                if (ISSHOWNULL.equals(key)) {
                    this.getModel().setValue(ISSHOWNULL, e.getChangeSet()[0].getNewValue());
                }

                if (DISPLAYPATTERN.equals(key)) {
                    this.getModel().setValue(DISPLAYPATTERN, e.getChangeSet()[0].getNewValue());
                }

                // These option changes are written into the working copy right away, so a later
                // data-area switch or save sees them.
                if (ISSHOWFLOATMEMBER.equals(key) || ISSHOWTEXT.equals(key) || ISSHOWNULL.equals(key) || DISPLAYPATTERN.equals(key) || MYCOMAUTOCONV.equals(key)) {
                    this.updatePageCache();
                }
            }

        }
    }

    /**
     * Returns null for an absent or empty offset, so callers can tell "no offset" apart from
     * offset 0.
     */
    private Integer getFloatAreaIndex(DynamicObject e) {
        if (e.get(FLOATAREAINDEX) != null && StringUtils.isNotEmpty(e.get(FLOATAREAINDEX).toString())) {
            return e.getInt(FLOATAREAINDEX);
        }
        return null;
    }

    /**
     * Adjusts the range's sort setting after the row's offset changes, using the pre-change
     * snapshot. An unchanged offset does nothing. The entry for the old offset is removed unless
     * another float row of the range still uses it, and an entry at the new offset loses its
     * single-display flag. Example: entries at 0 and 1 (flagged), row moves 0 to 1 and no other
     * row uses 0: entry 0 is dropped and entry 1 unflagged.
     */
    private void updateTopSettingForCIndex(int row, Integer offset) {
        Object o = ThreadCache.get("floatareaindex_floatrow" + row);
        if (o == null) {
            return;
        }

        DynamicObject selobj = (DynamicObject) ObjectSerialUtil.deSerializedBytes(o.toString());
        String selectFloatArea = selobj.getString(SELECTAREA);
        if (this.getPageCache().get(selectFloatArea + "sorttopsetting") != null) {
            Integer curOffset = getFloatAreaIndex(selobj);
            if (offset != null && offset.equals(curOffset)) {
                return;
            }
            List<Map<String, Object>> settingOrder = (List) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(selectFloatArea + "sorttopsetting"));
            boolean isChange = false;
            Iterator<Map<String, Object>> iterator = settingOrder.iterator();
            DynamicObjectCollection dyos = this.getModel().getEntryEntity(entryentity);
            boolean isMoreDims = false;
            if (curOffset != null) {
                for (int i = 0; i < dyos.size(); i++) {
                    if (row != i) {
                        DynamicObject e = dyos.get(i);
                        if (e.getString(SELECTAREA).equals(selectFloatArea) && e.getBoolean(ISFLOAT)
                                && this.getFloatAreaIndex(e) != null && e.getInt(FLOATAREAINDEX) == curOffset.intValue()) {
                            isMoreDims = true;
                        }
                    }
                }
            }

            while (iterator.hasNext()) {
                Map<String, Object> map = iterator.next();
                if (map.get("orderby") != null) {
                    if (!isMoreDims && curOffset != null && curOffset.intValue() == ((Integer) map.get("orderby")).intValue()) {
                        iterator.remove();
                        isChange = true;
                    } else if (offset != null && offset.intValue() == ((Integer) map.get("orderby")).intValue()) {
                        boolean flag = map.get("memshowone") == null ? false : ((Boolean) map.get("memshowone")).booleanValue();
                        if (flag) {
                            map.put("memshowone", false);
                            isChange = true;
                        }
                    }
                }
            }
            // An emptied list drops the cache key, and any change is re-rendered into the grid.
            if (isChange) {
                if (settingOrder.isEmpty()) {
                    this.getPageCache().remove(selectFloatArea + "sorttopsetting");
                } else {
                    this.getPageCache().put(selectFloatArea + "sorttopsetting", ObjectSerialUtil.toByteSerialized(settingOrder));
                }

                this.showSortTopSetting(Pair.onePair(selectFloatArea, settingOrder));
            }
        }
    }

    /**
     * When a row starts floating, it is shown its range's existing sort text, with the display set
     * under beginInit.
     */
    private void updateTopSettingForFloat(int row) {
        DynamicObject selobj = this.getModel().getEntryRowEntity(entryentity, row);
        String selectFloatArea = selobj.getString(SELECTAREA);
        if (StringUtils.isNotEmpty(selectFloatArea) && this.getPageCache().get(selectFloatArea + SORTTOPSETTING) != null) {
            List<Map<String, Object>> settingOrder = (List) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(selectFloatArea + SORTTOPSETTING));
            if (!settingOrder.isEmpty()) {
                PositionInfo position = this.getMappingFloatPosition(selectFloatArea, true);
                String areaRange = selectFloatArea;
                if (position != null) {
                    areaRange = position.getAreaRange();
                }

                this.getModel().beginInit();
                this.getModel().setValue(SORTTOPSETTING, this.creatSortTopSettingStr(settingOrder, selectFloatArea, areaRange), row);
                this.getView().updateView(SORTTOPSETTING, row);
                this.getModel().endInit();
            }
        }
    }

    /**
     * Removes the row's offset from its range's sort setting when the row stops floating or is
     * hidden. It prefers the pre-change snapshot and does nothing when another float row shares
     * that offset. If only one other distinct offset remains, its entries lose single display,
     * keeping checkTopSetting's one-regular rule. Example: offsets 0 and 1, row at 1 removed:
     * floatSet {0}, so the remaining entries are unflagged.
     */
    private void updateTopSetting(int row) {
        DynamicObject selobj = null;
        if (ThreadCache.get("isfloat_floatrow" + row) != null) {
            selobj = (DynamicObject) ObjectSerialUtil.deSerializedBytes(
                    ThreadCache.get("isfloat_floatrow" + row).toString());
        } else {
            selobj = this.getModel().getEntryRowEntity(entryentity, row);
        }
        String selectFloatArea = selobj.getString(SELECTAREA);
        if (StringUtils.isNotEmpty(selectFloatArea) && getFloatAreaIndex(selobj) != null) {
            int offset = selobj.getInt(FLOATAREAINDEX);
            String temp = this.getPageCache().get(selectFloatArea + SORTTOPSETTING);
            if (StringUtils.isNotEmpty(temp)) {
                Set<Integer> floatSet = new HashSet(16);
                DynamicObjectCollection dyos = this.getModel().getEntryEntity(entryentity);
                boolean isMoreDims = false;

                for (int i = 0; i < dyos.size(); ++i) {
                    if (row != i) {
                        DynamicObject e = dyos.get(i);
                        if (e.getString(SELECTAREA).equals(selectFloatArea) && e.getBoolean(ISFLOAT) && getFloatAreaIndex(e) != null) {
                            int index = e.getInt(FLOATAREAINDEX);
                            if (index == offset) {
                                isMoreDims = true;
                            } else {
                                floatSet.add(index);
                            }
                        }
                    }
                }

                if (isMoreDims) {
                    return;
                }

                List<Map<String, Object>> settingOrder = (List) ObjectSerialUtil.deSerializedBytes(temp);
                // Keeps the entries whose orderby differs from the removed offset; entries without
                // orderby are dropped too.
                Predicate<Map<String, Object>> predicate = new Predicate<Map<String, Object>>() {
                    public boolean test(Map<String, Object> map) {
                        return map.get("orderby") != null &&
                                offset != ((Integer) map.get("orderby")).intValue();
                    }
                };
                List<Map<String, Object>> collect = (List) settingOrder.stream().filter(predicate).collect(Collectors.toList());
                if (collect.isEmpty()) {
                    this.getPageCache().remove(selectFloatArea + SORTTOPSETTING);
                } else {
                    if (floatSet.size() == 1) {
                        Iterator<Map<String, Object>> iterator = collect.iterator();
                        while (iterator.hasNext()) {
                            Map<String, Object> map = iterator.next();
                            map.put("memshowone", false);
                        }
                    }

                    this.getPageCache().put(selectFloatArea + SORTTOPSETTING, ObjectSerialUtil.toByteSerialized(collect));
                }

                this.showSortTopSetting(Pair.onePair(selectFloatArea, collect));
            }
        }
    }

    /**
     * Hidden rows lock and clear member text, display label and offset. Number-from is editable
     * for hidden rows and MYCOMPANY rows, and cleared on visible rows of other dimensions.
     */
    private void doHidePageRuler(boolean isHide, String dimNum, int row) {
        this.getView().setEnable(!isHide, row, new String[]{"floatmemtext", FLOATAREA, FLOATAREAINDEX});
        this.getView().setEnable(isHide || DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum), row, new String[]{NUMBERFROM});
        if (isHide) {
            this.getModel().setValue("floatmemtext", (Object) null, row);
            this.getModel().setValue(FLOATAREA, (Object) null, row);
            this.getModel().setValue(FLOATAREAINDEX, (Object) null, row);
        } else if (!DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
            this.getModel().setValue(NUMBERFROM, (Object) null, row);
        }
    }

    /**
     * Writes the form's options into the working copy. In PART mode each selected range of the
     * current area gets the field values, or every range when nothing is selected. In TOTAL mode
     * the selected ranges are marked TOTAL. In TOTAL mode every non-null PositionInfo in the copy,
     * not only the current area, also receives the area-level field values via setInfo.
     */
    private void updatePageCache() {
        String spreadSerial = this.getPageCache().get(POSITIONCACHE);
        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(spreadSerial);
        Set<PositionInfo> psSets = spreadManager.getAreaManager().getPostionInfoSet();
        String areaRang = this.getModel().getValue(DATAAREA).toString();
        String ca = this.getPageCache().get(DATAAREAMAP);
        Map<String, String> map = SerializationUtils.fromJsonString(ca, Map.class);
        EntryGrid eg = (EntryGrid) this.getControl(entryentity);
        int[] selectRows = eg.getSelectRows();
        Set<String> selectArea = new HashSet(selectRows.length);

        for (int i = 0; i < selectRows.length; ++i) {
            selectArea.add(eg.getEntryData().getDataEntitys()[selectRows[i]].getString(SELECTAREA));
        }

        for (PositionInfo ps : psSets) {
            if (ps != null && map.get(areaRang).equals(ps.getAreaRange())) {
                List<BasePointInfo> bps = ps.getBasePoints();
                if (bps != null) {
                    for (BasePointInfo basePointInfo : bps) {
                        if (this.getIntValue(FLOATCONFIGSETTING) == PositionInfo.FloatConfigSetting.PART.getIndex()) {
                            if (!selectArea.isEmpty() && selectArea.contains(basePointInfo.getDynaRange())) {
                                this.setConfigInfo(basePointInfo);
                            }

                            if (selectArea.isEmpty()) {
                                this.setConfigInfo(basePointInfo);
                            }
                        } else if (!selectArea.isEmpty() && selectArea.contains(basePointInfo.getDynaRange())) {
                            basePointInfo.setFloatConfigSetting(PositionInfo.FloatConfigSetting.TOTAL);
                        }
                    }
                }
            }

            if (ps != null && this.getIntValue(FLOATCONFIGSETTING) == PositionInfo.FloatConfigSetting.TOTAL.getIndex()) {
                this.setInfo(ps);
            }
        }

        this.getPageCache().remove(POSITIONCACHE);
        this.getPageCache().put(POSITIONCACHE, JsonSerializerUtil.toJson(spreadManager));
    }

    private void switchDataArea(String area) {
        PositionInfo p = null;

        for (PositionInfo e : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (e.getAreaRange().equals(area)) {
                p = e;
                break;
            }
        }

        if (p != null) {
            // The form parameter is re-cached so later reads of "ps" in saveModel, loadFloatArea
            // and the area handler see the new area.
            this.getView().getFormShowParameter().setCustomParam("ps", this.toByteSerialized(p));
            this.getView().cacheFormShowParameter();
            this.getPageCache().put("change", "false");
            // The claimed-range list belongs to the previous area, so it is reset before
            // loadFloatArea registers this area's ranges.
            this.getPageCache().put(SELECTAREAS, (String) null);
            this.loadFloatArea();
            this.getView().updateView(entryentity);
            this.getPageCache().put("change", "true");
            EntryGrid treeEntry = (EntryGrid) this.getControl(entryentity);
            // The panel is filled from the first row only when the area has rows and all its
            // ranges agree; otherwise the alternate panel is shown.
            if (treeEntry.getEntryData().getDataEntitys() != null && treeEntry.getEntryData().getDataEntitys().length > 0 && this.checkSelectSameConfig((int[]) null, (DynamicObject[]) null)) {
                this.updateFloatConfigSetting(treeEntry.getEntryData().getDataEntitys()[0], null);
            } else {
                this.getView().setVisible(false, new String[]{FLEXPANELAP1});
                this.getView().setVisible(true, new String[]{FLEXPANELAP11});
            }

        }
    }

    /**
     * Copies the form's options onto an area. It also fixes orgMemColIndex to -1 and the summary
     * way to SUPPORT. OFFSET text such as "0, 2" is split, trimmed and stripped of empty parts
     * into [0, 2]. A non-numeric part throws NumberFormatException, and a null field clears the
     * offset list.
     */
    private void setInfo(PositionInfo posio) {
        Object isShowFloatMember = this.getModel().getValue(ISSHOWFLOATMEMBER);
        Boolean isshowtext = (Boolean) this.getModel().getValue(ISSHOWTEXT);
        Boolean isshownull = (Boolean) this.getModel().getValue(ISSHOWNULL);
        posio.setShowFolatText(isshowtext);
        posio.setShowFolatNullOrZero(isshownull);
        posio.setFloatConfigSetting(PositionInfo.FloatConfigSetting.getPattern(this.getIntValue(FLOATCONFIGSETTING)));
        if (isShowFloatMember != null) {
            posio.setShowFloatMember((Boolean) isShowFloatMember);
        }

        posio.setOrgMemColIndex(-1);
        posio.setFloatSummaryWay(PositionInfo.FloatSummaryWay.SUPPORT);
        posio.setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern.getPattern(this.getIntValue(DISPLAYPATTERN)));
        posio.setMyCompanyAutoConvent(PositionInfo.MyCompanyAutoConvent.getPattern(this.getIntValue(MYCOMAUTOCONV)));
        if (this.getModel().getValue(OFFSET) != null) {
            String offset = this.getModel().getValue(OFFSET).toString();
            List<Integer> offsetindex = new ArrayList(10);
            Splitter.on(',').trimResults().omitEmptyStrings().split(offset).forEach((i) -> {
                offsetindex.add(Integer.valueOf(i));
            });
            posio.setOffsetIndex(offsetindex);
        } else {
            posio.setOffsetIndex((List) null);
        }

    }

    private void setOffsetCombox(PositionInfo info) {
        String floattype = this.getPageCache().get(FLOATTYPE);
        if (StringUtils.isEmpty(floattype)) {
            return;
        }
        MulComboEdit mce = (MulComboEdit) this.getControl(OFFSET);
        List<ComboItem> items = new ArrayList(10);
        // Spans from the area's start position to the end cell of its range; e.g. start "B3" with
        // range "A1:F9" gives "B3:F9".
        String arearange = info.getStartPosition() + ":" + info.getAreaRange().split(":")[1];
        String[] colnums = ExcelUtils.calColAxisSerial(arearange);
        String name = ResManager.loadKDString("列", "TemplateFloatSettingPlugin_12", "fi-bcm-formplugin", new Object[0]);
        if ("col".equals(floattype)) {
            colnums = ExcelUtils.calRowAxisSerial(arearange);
            name = ResManager.loadKDString("行", "TemplateFloatSettingPlugin_11", "fi-bcm-formplugin", new Object[0]);
        }

        // Items are valued "0", "1", ... in axis order. listsize stores the last index, e.g. five
        // items give "4" and none gives "0". Without a cached direction nothing is built.
        int i = 0;

        for (String col : colnums) {
            items.add(new ComboItem(new LocaleString(String.format(ResManager.loadKDString("第%1$s%2$s", "TemplateFloatSettingPlugin_35", "fi-bcm-formplugin", new Object[0]), col, name)), String.valueOf(i++)));
        }

        this.getPageCache().put("listsize", String.valueOf(i > 0 ? i - 1 : 0));
        mce.setComboItems(items);
    }

    private String buildNewmembasShowname(String name, int scope) {
        // Combines the member name with the add-position name for scope, in the localized quoted
        // pattern.
        return String.format(ResManager.loadKDString("“%1$s”的%2$s", "TemplateFloatSettingPlugin_22", "fi-bcm-formplugin", new Object[0]), name, MembAddPositionEnum.getMembAddPositionEnumByVal(scope).getName());
    }

    private String buildFloatMemShowname(String name, int scope) {
        String showtext;
        // A VALUE_10 scope shows the bare name; other scopes add the range name in the same quoted
        // pattern as add-as.
        if (RangeEnum.getRangeByVal(scope) == RangeEnum.VALUE_10) {
            showtext = name;
        } else {
            showtext = String.format(ResManager.loadKDString("“%1$s”的%2$s", "TemplateFloatSettingPlugin_22", "fi-bcm-formplugin", new Object[0]), name, RangeEnum.getRangeByVal(scope).getName());
        }

        return showtext;
    }

    /**
     * Queries user-defined members of the model with isseq = 1. Exactly one match builds a
     * DimMember carrying only the member and dimension numbers and caches it in the field. Several
     * matches set the SHOWTIPSISSEQ flag and return null without caching, so later calls query
     * again. No match returns null.
     */
    private DimMember getSeqMem() {
        if (this.member != null) {
            return this.member;
        } else {
            QFBuilder qb = new QFBuilder();
            qb.add(new QFilter("model", "=", this.getModelId()));
            qb.add(new QFilter(ISSEQ, "=", "1"));
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_userdefinedmembertree", "dimension.number,number", qb.toArray());
            if (doc != null && !doc.isEmpty()) {
                if (doc.size() == 1) {
                    String dimnum = doc.get(0).getString("dimension.number");
                    String memnum = doc.get(0).getString("number");
                    Dimension dim = new Dimension((String) null, dimnum, (String) null);
                    DimMember member = new DimMember((String) null, memnum, (String) null, dim);
                    this.member = member;
                    return member;
                } else {
                    if (this.getPageCache().get(SHOWTIPSISSEQ) == null) {
                        this.getPageCache().put(SHOWTIPSISSEQ, "true");
                    }

                    return null;
                }
            } else {
                return null;
            }
        }
    }
}
