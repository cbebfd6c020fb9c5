/*
 * Lets the user pick at most one member per dimension of the current model and turns the picks
 * into a formula string such as V("I1.R01",...), which is returned to the calling form. On
 * creation it loads the model's dimensions into shortNumber2NumberName, adds one basedata field
 * per dimension to the cloned entity type, builds a panel of member edits, applies the ticketer's
 * enable, visible and must-input rules, and prefills the edits from any "formula" form parameter.
 * onGetControl and beforeF7Select supply each edit's picker and its filters. On "confirm", each
 * bcm_ field is checked by the ticketer and the chosen members are written back as quoted
 * "shortnumber.member" parameters.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.util.DimMemberQueryUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.computing.BizRuleVFormulaPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * 描述：选择取数公式成员V(单成员取数公式)的弹出F7框插件。
 */
public class VFormulaPlugin extends AbstractBaseFormPlugin {


    /**
     * 维度短编码 -> (维度编码, 维度名称, 成员树实体标识)
     */
    public Map<String, Tuple<String/*维度编码*/, String/*维度名称*/, String/*维度树entitykey上的标识*/>> shortNumber2NumberName = new LinkedHashMap<>(16);

    /**
     * 用户自定义维度的短编码
     */
    protected Set<String> userDefinedDim = new HashSet<>(4);

    /**
     * Created on the first call to getFormulaTicketer and reused afterwards; its entries are keyed
     * by control key and carry enable, visible, must-input, tips, filter and validation rules.
     */
    private FormulaTicketer<DynamicObject> ticketer;

    /**
     * 初始化模型
     */
    @Override
    public void initialize() {

        super.initialize();

        // The dimension map must be loaded before bindCtrlMapping reads it; an empty map makes
        // bindCtrlMapping and registerListener do nothing.
        this.getAllDimensions();

        // bindCtrlMapping skips keys already in the entity type, so repeating it in
        // afterCreateNewData adds no second field.
        this.bindCtrlMapping(shortNumber2NumberName);

    }

    /**
     * Order matters here: the fields must be bound before the panel and ticketer rules refer to
     * them, and before initPageviewPanelValues calls setValue on them.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Replaces the map with a fresh one from the dimension service, so later steps see the
        // model's current dimensions.
        this.getAllDimensions();
        // 绑定成员控件字段
        this.bindCtrlMapping(shortNumber2NumberName);
        // 动态添加维度成员编辑面板
        this.buildPageViewPanel(shortNumber2NumberName);
        //设置控件可编辑性
        setEnableVisibleMustInput();

        // Runs last, because setValue can only target fields that bindCtrlMapping has already
        // added to the entity type.
        this.initPageviewPanelValues();

        // 缓存模型权限
        SingleMemberF7Util.cacheModelPrem(this.getPageCache(), this.getModelId(), this.getApplicationType());
    }

    @Override
    public void registerListener(EventObject e) {
        // With no dimensions loaded there are no member edits to listen on.
        if (shortNumber2NumberName.size() == 0) {
            return;
        }

        shortNumber2NumberName.values()
                .forEach(dim -> {
                    String membEntityNum = dim.p3;

                    // 成员编辑框控件key
                    String f7Key = sugarF7Key(membEntityNum, dim.p1);

                    // getControl can return null for a key with no edit on the form, and that
                    // dimension is then skipped.
                    BasedataEdit basedataEdit = (BasedataEdit) this.getControl(f7Key);
                    if (basedataEdit != null) {
                        basedataEdit.addBeforeF7SelectListener(this);
                    }
                });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // The property name is the control key, so the edit's own filters are fetched by it and
        // then extended with a model filter and a filter that excludes members of shared storage
        // type.
        BasedataProp property = (BasedataProp) beforeF7SelectEvent.getProperty();
        String key = property.getName();
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>();
        }
        qFilterList.add(new QFilter("model", "=", getModelId()));
        qFilterList.add(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        /**
         * 以下代码为可选维度 过程起点时 仅显示可选维度过程末级成员
         */
        Object accttype = getFormCustomParam("accttype");
        String membEntityNum = property.getBaseEntityId();
        // Applies only when the "accttype" form parameter equals "v" in any case and the picked
        // entity is the process member tree; the ids are then limited to the set that
        // findDimAllSonMembs returns for the two listed numbers.
        if (accttype != null && "v".equalsIgnoreCase(accttype.toString())
                && "bcm_processmembertree".equals(membEntityNum) ) {
            Set<Object> process = DimMemberQueryUtil.findDimAllSonMembs(getModelId(), "bcm_processmembertree", Arrays.asList("CCTotal", "CT"));
            QFilter filter = new QFilter("id", "in", process.toArray());
            qFilterList.add(filter);
        }
        /**
         * 以下handle用户自定义维度数据过滤
         */
        if ("bcm_userdefinedmembertree".equals(membEntityNum)) {
            // Takes the text after the entity number and an underscore as the dimension part of
            // the key; for example, key bcm_userdefinedmembertree_ud1 gives split[1] = "ud1".
            String[] split = key.split(membEntityNum+"_");

            String dimNumber = split[1];
            // bindCtrlMapping registered field names in lower case, so dimension numbers are
            // matched in lower case while the original case is kept for the id lookup; two numbers
            // that differ only in case make toMap throw.
            Map<String, String> dim2num = shortNumber2NumberName.values().stream().collect(Collectors.toMap(p -> p.p1.toLowerCase(), p -> p.p1));
            if (dim2num.containsKey(dimNumber)) {
                Long dimensionIdByNum = MemberReader.getDimensionIdByNum(getModelId(), dim2num.get(dimNumber));
                QFilter dimFilter = new QFilter("dimension", "=", dimensionIdByNum);
                qFilterList.add(dimFilter);
            }


        }
        // The collected filters are added to the event's custom filters, next to any filters that
        // are already there.
        beforeF7SelectEvent.getCustomQFilters().addAll(qFilterList);
    }

    /**
     * 公式编辑器中，匹配公式模型中该维度不可见、不可编辑的数据。
     */
    private void setEnableVisibleMustInput() {
        // Each ticketer entry's key is a control key; the entries run in the ticketer's iteration
        // order, and a must-input flag assumes the control is a BasedataEdit.
        FormulaTicketer<DynamicObject> ticketer = this.getFormulaTicketer();
        ticketer.forEach(e -> {
            getView().setEnable(e.getValue().isEnable(), e.getKey());
            getView().setVisible(e.getValue().isVisable(), e.getKey());
            if (e.getValue().isMustInput()) {
                Control ap = this.getView().getControl(e.getKey());
                ((BasedataEdit) ap).setMustInput(true);
            }
        });
        //updateView
        getView().updateView("membfieldpanel");
    }

    /**
     * 将取数公式动态构建的维度成员控件绑定到模型数据实体字段上
     *
     * @param ls 维度短编码到维度信息的映射
     */
    private void bindCtrlMapping(Map<String, Tuple<String, String, String>> ls) {

        // A null or empty map adds no fields.
        if (ls == null || ls.size() == 0) {
            return;
        }

        // This is the type returned by getEntityType, that is, the clone, so the fields are added
        // to that clone.
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        // get dynamic propeties
        DataEntityPropertyCollection props = mainEntityType.getProperties();

        ls.values()
                .stream()
                .forEach(e -> {
                    String membEntityNum = e.p3;

                    // 成员编辑框控件key
                    String f7Key = sugarF7Key(membEntityNum, e.p1);

                    // A key that is already a property is skipped; otherwise a basedata F7 field
                    // named by the lowercased key and pointing at the member tree entity is added
                    // to the model and to "flexpanelap".
                    if (props.containsKey(f7Key)) {
                        return;
                    }

                    // 绑定构造好的维度字段
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("flexpanelap"),
                            mainEntityType,
                            f7Key.toLowerCase(Locale.ENGLISH),
                            membEntityNum,
                            this.getModel(),
                            this.getView());
                });
    }


    /**
     * Prefills the member edits from the "formula" form parameter and leaves them empty when that
     * parameter is absent. Two shapes are accepted: one quoted argument holding comma-separated
     * pairs, as in V("I1.R01,I2.X"), or one argument per pair, as in V("I1.R01","I2.X"). Each pair
     * becomes short number to member number, and the short number is then looked up in
     * shortNumber2NumberName.
     */
    public void initPageviewPanelValues() {
        Map<String, String> membValues = new LinkedHashMap<>();
        String formula = (String) this.getFormCustomParam("formula");
        Long modelId = getModelId();
        if (formula != null) {
            try {
                FunctionExpr expr = (FunctionExpr) ExcelFormulaPaserHelper.parse(formula);
                List<Object> parameters = expr.getParameters();
                // A parse result without a parameter list counts as an invalid formula.
                if (parameters == null)
                    throw new KDBizException(String.format(ResManager.loadKDString("%s 无效公式", "VFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]), formula));
                // Only a single argument that contains a comma is split. A single argument without
                // a comma goes to the per-argument branch.
                if (parameters.size() == 1 && parameters.get(0).toString().indexOf(",") != -1) {
                    // The quotes are removed before splitting, so "I1.R01,I2.X" yields the pairs
                    // I1.R01 and I2.X.
                    String paramFirst = parameters.get(0).toString().replaceAll("\"", "");
                    String[] dim2memStr = paramFirst.split(",");
                    for (String dim2mem : dim2memStr) {
                        // Every pair must be non-empty and must contain a dot; for example,
                        // "I1.R01,,I2.X" fails on the empty middle piece.
                        if (StringUtils.isEmpty(dim2mem) || dim2mem.indexOf('.') == -1) {
                            throw new KDBizException(String.format(ResManager.loadKDString("%s 无效公式", "VFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]), formula));
                        }
                        collectDimAndMems(membValues, dim2mem);
                    }

                } else {
                    // An argument without a dot makes substring(0, -1) throw inside
                    // collectDimAndMems, and the catch below reports it as an invalid formula.
                    parameters.forEach(e -> collectDimAndMems(membValues, e));
                }

            } catch (Exception e) {
                // Any failure above, including a cast failure when the parsed expression is not a
                // function call and the KDBizException thrown earlier, is reported with the same
                // invalid-formula message.
                throw new KDBizException(String.format(ResManager.loadKDString("%s 无效公式", "VFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]), formula));
            }
            // Fills userDefinedDim with the short numbers of the model's user-defined dimensions.
            this.dealmembValues(membValues);
            membValues.entrySet()
                    .forEach(e -> {
                        // Short numbers that are not among the model's dimensions are skipped
                        // silently.
                        Tuple<String, String, String> dimInfo = shortNumber2NumberName.get(e.getKey());
                        if (dimInfo != null) {
                            String membEntityNum = dimInfo.p3;

                            String dimNumber = dimInfo.p1;
                            String number = MemberReader.findModelNumberById(modelId);
                            String value = e.getValue();

                            // The formula name defaults to "V" when no "formulanumber" parameter
                            // is passed.
                            String formulanumber = this.getFormCustomParam("formulanumber") == null ? "V" : (String) this.getFormCustomParam("formulanumber");
                            // For V formulas an entity member is written as parent_member, as
                            // wrapFormulaEntityParam produces it, so it is resolved by parent
                            // number and member number. If nothing is found, the code falls
                            // through to a plain lookup of the whole value.
                            if ("bcm_entitymembertree".equals(membEntityNum) && "V".equalsIgnoreCase(formulanumber) && value.indexOf('_') != -1) {
                                DynamicObject entity = getEntityByNumber(membEntityNum, MemberReader.getDimensionIdByNum(modelId, dimNumber), value);
                                if (entity != null) {
                                    DynamicObject o = ORM.create().newDynamicObject(membEntityNum);
                                    o.set("id", entity.get("id"));
                                    o.set("name", entity.get("name"));
                                    o.set("number", entity.get("number"));
                                    // return ends only this entry of the forEach, so the remaining
                                    // dimensions are still filled in.
                                    this.getModel().setValue(sugarF7Key(membEntityNum, dimInfo.p1), o);
                                    return;
                                }
                            }

                            IDNumberTreeNode dynaObj = MemberReader.findMemberByNumber(number, dimNumber, value);
                            // An unknown member shows a tip for that dimension, and the other
                            // dimensions are still processed.
                            if (dynaObj == IDNumberTreeNode.NotFoundTreeNode) {

                                getView().showTipNotification(String.format(ResManager.loadKDString("维度[%1$s]中不存在该成员编码[%2$s]", "VFormulaPlugin_1", "fi-bcm-formplugin", new Object[0]), dimInfo.p2, e.getValue()));

                            } else {
                                // Only id, name and number are set on the new object, which is
                                // enough for the F7 field to show the chosen member.
                                DynamicObject o = ORM.create().newDynamicObject(membEntityNum);
                                o.set("id", dynaObj.getId());
                                o.set("name", dynaObj.getName());
                                o.set("number", dynaObj.getNumber());
                                this.getModel().setValue(sugarF7Key(membEntityNum, dimInfo.p1), o);
                            }

                        }
                    });
        }

    }

    /**
     * 将形如 "短编码.成员编码" 的参数拆分后放入映射
     */
    private static void collectDimAndMems(Map<String, String> membValues, Object e) {
        // Splits at the first dot, so "I1.R01.A" gives short number I1 and member R01.A. A
        // repeated short number overwrites the earlier pair.
        String param = e.toString().replaceAll("\"", "");
        int pointIndex = param.indexOf('.');
        String shortNum = param.substring(0, pointIndex);
        String memberNum = param.substring(pointIndex + 1, param.length());
        membValues.put(shortNum, memberNum);
    }

    /**
     * 按 "父编码_成员编码" 查询维度下的成员，结果缓存在线程内
     */
    private DynamicObject getEntityByNumber(String membEntityNum, Long dimId, String value) {
        // The result is cached per thread under entity number + dimension id + value. Only the
        // first two "_" pieces are used: "P1_C1" searches member C1 under parent P1, and "A_B_C"
        // searches B under A.
        return ThreadCache.get(membEntityNum + dimId + value, () -> {
            String orgname = value;
            String[] split = orgname.split("_");
            orgname = split[1];
            String pNumber = split[0];
            QFilter qFilter = new QFilter("number", "=", orgname).and("parent.number", "=", pNumber)
                    .and("dimension", "=", dimId);
            return QueryServiceHelper.queryOne(membEntityNum, "id,name,number", qFilter.toArray());
        });
    }

    /**
     * 收集当前模型中用户自定义维度的短编码
     *
     * @param membValues
     */
    public void dealmembValues(Map<String, String> membValues) {

        // For each user-defined dimension number, every short number that the model's short-number
        // map sends to it is added. Because userDefinedDim is a set, repeated calls add no
        // duplicates.
        Long modelId = getModelId();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        //当前模型中所有用户自定义维度 number -- > name
        Map<String, String> userdefineDims = MemberReader.getUsetDefineDimNumberMapNameById(modelId);
        Map<String, String> shortnumber2number = MemberReader.getDimensionShortNumber2NumberMap(modelNumber);
        userdefineDims.forEach((k, v) -> {
            shortnumber2number.forEach((p, q) -> {
                if (Objects.equals(k, q)) {
                    userDefinedDim.add(p);
                }
            });
        });


    }

    /**
     * pageView 构建取数公式中成员/表单中命令框输入框
     *
     * @param ls
     */
    private void buildPageViewPanel(Map<String, Tuple<String, String, String>> ls) {
        // Builds fresh metadata for "memberpanel" each time: a fieldset "membfieldpanel" holding
        // one F7 field per dimension, in the map's iteration order, with its key built as in
        // bindCtrlMapping.
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey("memberpanel");

//      创建字段面板 FieldsetPanelAp，键为 "membfieldpanel"，并将其添加到主面板中
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("membfieldpanel");
        flex.getItems().add(fieldsetpanelap);

//        创建一个 Style 对象，设置上边距、下边距，并应用于字段面板
        Style style = new Style();
        // One Style object is shared by the fieldset, every member field and the subclass hook, so
        // a change to it affects all of them.
        Margin margin = new Margin();
        margin.setTop("1px");
        margin.setBottom("15px");
        style.setMargin(margin);
        fieldsetpanelap.setStyle(style);
        fieldsetpanelap.setAlignItems("right");

//        公式校验器由表单参数传入
        FormulaTicketer<DynamicObject> ticketer = this.getFormulaTicketer();
        Map<String, String> keyToname = new HashMap<>();

//        收集需要显示提示文字的控件
        ticketer.forEach(e -> {
            if (e.getValue().isShowTips()) {
                // Tip texts are keyed by the entry value's own key and later matched against each
                // field key.
                keyToname.put(e.getValue().getKey(), e.getValue().getTips());
            }
        });

        if (ls != null) {
            ls.values()
                    .stream()
                    .forEach(e -> {

//                        创建成员输入框 FieldAp
                        FieldAp f7Field = new FieldAp();
                        BasedataField basedata = new BasedataField();
                        String key = sugarF7Key(e.p3, e.p1);
                        f7Field.setKey(key);

                        // A ticketer tip replaces the dimension name as the field label. It is
                        // loaded as a resource whose id is "VFormulaPlugin_" plus the key, with
                        // the tip text as the default.
                        if (keyToname.get(key) != null) {
                            f7Field.setName(
                                    new LocaleString(
                                            ResManager.loadKDString(keyToname.get(key), "VFormulaPlugin_" + key, "fi-bcm-formplugin", new Object[0])
                                    )
                            );
                        } else {
                            f7Field.setName(new LocaleString(e.p2));
                        }
                        f7Field.setFieldTextAlign("center");
                        f7Field.setTextAlign("right");
                        f7Field.setAlignSelf("center");
                        f7Field.setStyle(style);
                        f7Field.setLabelDirection("h");
                        f7Field.setQuickAddNew(false);
                        basedata.setViewDetail(false);
                        basedata.setKey(e.p3);
                        basedata.setBaseEntityId(e.p3);
                        // The "displayProp" form parameter picks the shown member properties and
                        // defaults to "number,name".
                        String displayProp = getFormCustomParam("displayProp") == null ? "number,name" : (String) getFormCustomParam("displayProp");
                        basedata.setDisplayProp(displayProp);
                        f7Field.setField(basedata);
                        // Only the my-company dimension gets the hover tip about falling back to
                        // the current organization.
                        if (DimTypesEnum.MYCOMPANY.getNumber().equals(e.p1)) {
                            Tips tips = new Tips();
                            tips.setContent(new LocaleString(ResManager.loadKDString("我方组织为空时,默认取当前组织。",
                                    "VFormulaPlugin_10", "fi-bcm-formplugin", new Object[0])));
                            tips.setType("text");
                            f7Field.setCtlTips(tips);
                        }
                        fieldsetpanelap.getItems().add(f7Field);
                    });
        }
        //子类可追加的动态控件
        this.addFieldToMemberpanel(fieldsetpanelap, style);

        // Pushes the rebuilt panel to the client and replaces the current "memberpanel" metadata.
        getView().updateControlMetadata("memberpanel", flex.createControl());
    }

    /**
     * Empty hook, overridden to add extra fields to the member fieldset with the shared style.
     */
    public void addFieldToMemberpanel(FieldsetPanelAp fieldsetpanelap, Style style) {

    }

    /**
     * 为动态添加的成员控件创建对应的F7控件
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Only dynamic member keys are handled here; keys ending in "_id" and other keys are left
        // to the default control.
        String ctrlKey = e.getKey();
        if (ctrlKey.startsWith("bcm_") && !ctrlKey.endsWith("_id")) {
            // Holds the value written inside the lambda; if several ticketer entries share the
            // key, the last one wins.
            AtomicReference<String> sql = new AtomicReference<>();
            this.getFormulaTicketer().forEach(f -> {
                if (ctrlKey.equals(f.getKey())) {
                    sql.set(f.getValue().getFilterString());
                }
            });
            // A ticketer filter string yields a plain basedata edit that uses that filter and
            // shows the name property. Otherwise a single-member F7 bound to the matching
            // dimension is built.
            if (StringUtils.isNotEmpty(sql.get())) {
                BasedataEdit bsEdit = new BasedataEdit();
                bsEdit.setKey(ctrlKey);
                bsEdit.setModel(getModel());
                bsEdit.setView(this.getView());
                bsEdit.setFieldKey(ctrlKey);
                bsEdit.setDisplayProp("name");
                bsEdit.setQFilter(QFilter.of(sql.get()));
                bsEdit.addBeforeF7SelectListener(this);
                e.setControl(bsEdit);
            } else {
                String entityNum = this.getEntityNumByF7key(ctrlKey);
                Long modelId = getModelId();
                Optional<Tuple<String, String, String>> dimNumOp = QueryDimensionServiceHelper.getDimensionsInfo(modelId)
                        .values()
                        .stream()
                        .filter(p -> {
                            // Non-user-defined dimensions are matched by their member tree entity.
                            // User-defined ones are matched by the full control key, because their
                            // entity number alone does not single one out.
                            if (!isUserDefineDimension(entityNum) && Objects.equals(p.p3, entityNum)) {
                                return Boolean.TRUE;
                            }
                            if (isUserDefineDimension(entityNum) && Objects.equals(sugarF7Key(entityNum, p.p1), ctrlKey)) {
                                return Boolean.TRUE;
                            }
                            return Boolean.FALSE;
                        }).findFirst();

                // get() throws NoSuchElementException when no dimension of the model matches the
                // key.
                String dimNum = dimNumOp.get().p1;
                Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
                DynamicObject dim = MemberReader.getDimensionDynById(dimId);
                BasedataEditSingleMemberF7 basedataSingleF7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dim.getLong("id"), ctrlKey, null, false);
                basedataSingleF7.setDisplayAllFyOrPeriodMemb(true);
                // The entity picker gets a "sourcePage" marker when isRPT() holds, and the
                // orgCslschemeFlag marker otherwise. Any existing custom data map is reused.
                if (this.isRPT() && "bcm_entitymembertree".equals(ctrlKey)) {
                    Map<String, Object> customData = basedataSingleF7.getCustomData();
                    if (customData == null) {
                        customData = new HashMap<>(16);
                    }
                    customData.put("sourcePage", "rpt-formula");
                    basedataSingleF7.setCustomData(customData);
                } else if ("bcm_entitymembertree".equals(ctrlKey)) {
                    Map<String, Object> customData = basedataSingleF7.getCustomData();
                    if (customData == null) {
                        customData = new HashMap<>(16);
                    }
                    customData.put("orgCslschemeFlag", "1");
                    basedataSingleF7.setCustomData(customData);
                }

                /**
                 * 以下代码为可选维度 过程起点时 仅显示可选维度过程末级成员
                 */
                Object accttype = getFormCustomParam("accttype");
                // Uses the same process-tree restriction as beforeF7Select, here as the picker's
                // custom filter combined with the model filter.
                if (accttype != null && "v".equalsIgnoreCase(accttype.toString()) && "bcm_processmembertree".equals(entityNum)) {
                    basedataSingleF7.setCustomFilter(new QFilter("model", "=", getModelId()).and(new QFilter("id", "in", DimMemberQueryUtil.findDimAllSonMembs(getModelId(), "bcm_processmembertree", Arrays.asList("CCTotal", "CT")))));
                }

                if ("bcm_icmembertree".equals(ctrlKey)) {
                    basedataSingleF7.setF7title(ResManager.loadKDString("成员选择", "VFormulaPlugin_6", "fi-bcm-formplugin", new Object[0]));

                }

                // 业务规则取数公式，币种成员排除EC、PC、DC
                if ("bcm_currencymembertree".equals(ctrlKey) && (this instanceof BizRuleVFormulaPlugin)) {
                    // For the business-rule subclass the EC, PC and DC exclusion goes both into
                    // the custom filter, which is created or extended, and into the picker's base
                    // filter.
                    QFilter customFilter = basedataSingleF7.getCustomFilter();
                    if (customFilter == null)
                        customFilter = new QFilter("number", "not in", new String[]{"EC", "PC", "DC"});
                    else customFilter.and("number", "not in", new String[]{"EC", "PC", "DC"});
                    basedataSingleF7.getQFilter().and(new QFilter("number", "not in", new String[]{"EC", "PC", "DC"}));
                    basedataSingleF7.setCustomFilter(customFilter);
                }
                e.setControl(basedataSingleF7);
            }
        }
    }

    /**
     * Replaces the map reference instead of merging into it; fields that were already bound stay
     * in the entity type.
     */
    private void getAllDimensions() {
        Long modelId = getModelId();
        shortNumber2NumberName = QueryDimensionServiceHelper.getDimensionsInfo(modelId);
    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Each form gets a clone of the original entity type, and bindCtrlMapping adds its fields
        // to that clone. A failed clone is rethrown unchecked.
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Every operation closes the form. Only "confirm" builds a formula first, and it closes
        // only when at least one member is chosen.
        String oprtId = args.getOperateKey();
        if ("confirm".equals(oprtId)) {
            FormulaTicketer<DynamicObject> ticketer = this.getFormulaTicketer();
            String formulanumber = this.getFormCustomParam("formulanumber") == null ? "V" : (String) this.getFormCustomParam("formulanumber");
            StringBuffer formula = new StringBuffer(formulanumber).append('(');
            AtomicBoolean exit = new AtomicBoolean(false);
            getModel().getDataEntity()
                    .getDataEntityType()
                    .getProperties()
                    .forEach(p -> {
                        // Properties are visited in entity-type order, which sets the parameter
                        // order. The first non-empty validation message aborts the confirm with
                        // that message.
                        if (p.getName().startsWith("bcm_")
                                && !p.getName().endsWith("_id")) {
                            String msg = ticketer.validate(p.getName(),
                                    getModel().getDataEntity()
                                            .getDynamicObject(p.getName()));
                            if (StringUtils.isNotEmpty(msg)) {
                                throw new KDBizException(msg);
                            }
                            if (getModel().getValue(p.getName()) != null) {
                                // In V formulas the entity member is written as parent_member so
                                // that initPageviewPanelValues can resolve it again.
                                if ("bcm_entitymembertree".equals(p.getName()) && "V".equalsIgnoreCase(formulanumber)) {
                                    formula.append(wrapFormulaEntityParam(p.getName()));
                                } else {
                                    formula.append(wrapFormulaParam(p.getName()));
                                }
                                formula.append(',');
                                // Records that at least one member was appended.
                                exit.set(true);
                            }
                        }
                    });
            if (!exit.get()) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请至少选择一个成员。",
                                "VFormulaPlugin_2", "fi-bcm-formplugin", new Object[0]));

                // Returning here skips close(), so the form stays open for another selection.
                return;
            }
            // Drops the trailing comma; two picks give V("I1.R01","I2.X" before the closing
            // parenthesis.
            formula.deleteCharAt(formula.length() - 1);
            // Extra parameters from subclasses come after the last member, so any extra parameter
            // must start with its own comma.
            addFormulaParam(formula);
            formula.append(')');
            // Returns the StringBuffer itself, not a String, to the parent view.
            this.getView().returnDataToParent(formula);
        }
        getView().close();
    }

    /**
     * Empty hook for subclasses that append more formula parameters.
     */
    public void addFormulaParam(StringBuffer formula) {

    }


    /**
     * 获取表单参数中传入的公式校验器，未传入时使用默认实例
     *
     * @return
     */
    public FormulaTicketer<DynamicObject> getFormulaTicketer() {
        // The parameter is read on every call, but only the first call uses it. A missing or empty
        // value gives a default ticketer; otherwise the string is deserialized.
        String ticketerStr = (String) this.getFormCustomParam("FormulaTicketer");
        if (this.ticketer == null) {
            this.ticketer = StringUtils.isEmpty(ticketerStr) ? new FormulaTicketer<>() : (FormulaTicketer<DynamicObject>) deSerializedBytes(ticketerStr);
        }
        return this.ticketer;
    }

    /**
     * 返回 维度等式   例如："I1.R01"
     *
     * @param propName 维度控件key
     * @return
     */
    protected String wrapFormulaParam(String propName) {
        // Builds the quoted "shortnumber.number" form from the selected member's dimension, e.g.
        // "I1.R01". A field with no value makes getString fail, so callers check getValue first.
        StringBuilder param = new StringBuilder();
        param.append('\"');
        DynamicObject dyna = this.getModel().getDataEntity().getDynamicObject(propName);
        param.append(dyna.getString("dimension.shortnumber"));
        param.append('.');
        param.append(dyna.getString("number"));
        param.append('\"');
        return param.toString();
    }

    /**
     * Builds "shortnumber.parentnumber_number", e.g. "I1.P1_C1", which getEntityByNumber splits
     * back on "_" into parent P1 and member C1.
     */
    private String wrapFormulaEntityParam(String propName) {
        StringBuilder param = new StringBuilder();
        param.append('\"');
        DynamicObject dyna = this.getModel().getDataEntity().getDynamicObject(propName);
        param.append(dyna.getString("dimension.shortnumber"));
        param.append('.');
        param.append(dyna.getString("parent.number"));
        param.append("_");
        param.append(dyna.getString("number"));
        param.append('\"');
        return param.toString();
    }
}
