/*
 * Edits a GETJLENTRY formula in a dialog. When new data is created, it lays out member pickers for
 * the merge node and for each model dimension, plus merge-scope and compute-type combos, then
 * fills them by parsing the custom parameter "formula". On confirm it reads the fields back, joins
 * the chosen dimension members into one list, and returns the rebuilt four-argument function text
 * to the parent. Field keys link these steps: each picker is "bcm_" plus a lower-cased dimension
 * number, and onGetControl maps that key back to a dimension to build its F7 control.
 */
package kd.fi.bcm.formplugin.adjust;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class GetJLEntryFormulaPlugin extends AbstractBaseFormPlugin implements DynamicPage,SingleMemberF7Util.ISingleMemberF7Handle{
    /**
     * Scheme context for the current model, built on first use by getSctx and kept for the life of
     * this plugin instance.
     */
    private SchemeContext sctx;
    
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String ctrlKey = args.getKey();
        // Only keys with the "bcm_" prefix get a custom member F7. "bcm_merge" strips to "merge"
        // and is looked up as the Entity dimension, so the merge-node picker lists entity members.
        // If no dimension matches, setControl is not called and the control keeps its default
        // handling.
        if(ctrlKey.startsWith("bcm_")){	
        	String dimKey = ctrlKey.replace("bcm_", "");
        	Dimension dim = getSctx().getDimensionByNumber("merge".equals(dimKey) ? "Entity":dimKey);
        	if(dim !=null) {
        		BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), dim.getId(), ctrlKey, this, false, SingleF7TypeEnum.COMMON);
                sf7.setF7title(ResManager.loadKDString("成员选择", "GetJLEntryFormulaPlugin_1", "fi-bcm-formplugin"));
                sf7.setDisplayAllFyOrPeriodMemb(true);
                sf7.addBeforeF7SelectListener(this);
                args.setControl(sf7);
           }
        }
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
        // Applies to every member F7 registered in onGetControl: it limits the rows to those whose
        // model equals the current model id. Sources of other types pass through unchanged.
        Object source = event.getSource();
        if (source instanceof BasedataEditSingleMemberF7) {
            ((BasedataEditSingleMemberF7) source)
                    .setCustomFilter(new QFilter("model", "=", getModelId()));
        }
    }
    
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The fields must exist before refreshFomulaValue writes values into them, so the layout
        // is built first.
        createSingleF7Area();
        refreshFomulaValue();
    }
    
    /**
     * Builds one area, "membfieldpanel", in fixed order: merge node, merge scope, one picker per
     * dimension, then compute type. Each element gets a 10px left margin. The area is installed
     * with setPage and pushed to the view by updatePage.
     */
    private void createSingleF7Area() {
        // 创建集合区域
        Area area = new Area("membfieldpanel");
        // 合并节点
        BaseEditElement mergeElement = new BaseEditElement(
                ResManager.loadKDString("合并节点", "GetJLEntryFormulaPlugin_2", "fi-bcm-formplugin"), "bcm_merge",
                "bcm_entitymembertree");
        mergeElement.getStyle().setMargin(createMarginStyle());
        mergeElement.setDisplayProp("number,name");
        area.addElement(mergeElement);
        
        ComboEditElement mergeScopeElement = new ComboEditElement("mergescope",
                ResManager.loadKDString("合并范围", "GetJLEntryFormulaPlugin_3", "fi-bcm-formplugin"), Lists.newArrayList());
        mergeScopeElement.getStyle().setMargin(createMarginStyle());
        // Merge scope offers two RangeEnum options and stores the enum number. It may be left
        // empty, which the confirm step sends as an empty string.
        mergeScopeElement.getItems().add(new ComboItem(new LocaleString(RangeEnum.VALUE_10.getName()),
                RangeEnum.VALUE_10.getNumber()));
        mergeScopeElement.getItems().add(new ComboItem(new LocaleString(RangeEnum.VALUE_110.getName()),
                RangeEnum.VALUE_110.getNumber()));
        mergeScopeElement.setMustinput(Boolean.FALSE);
        area.addElement(mergeScopeElement);
        
        for (Dimension dimension : getSctx().getDimensions()) {
            // The field key is "bcm_" plus the lower-cased dimension number, and its base data
            // entity is the dimension's entity. For example, dimension "Account" gives
            // "bcm_account". refreshFomulaValue and createDimensionStr rebuild the same key to
            // read and write this field.
            BaseEditElement dimElement =
                    new BaseEditElement(dimension.getName(), "bcm_" + dimension.getNumber().toLowerCase(), dimension.getEntity());
            dimElement.getStyle().setMargin(createMarginStyle());
            dimElement.setDisplayProp("number,name");
            dimElement.setNumber(dimension.getNumber());
            // 情景、年、期间和组织维度非必录，其余维度必录
            if("Scenario".equals(dimension.getNumber())
            		|| "Year".equals(dimension.getNumber())
            		|| "Period".equals(dimension.getNumber())
            		|| "Entity".equals(dimension.getNumber())) {
            	dimElement.setMustInput(Boolean.FALSE);
            }else {
            	dimElement.setMustInput(Boolean.TRUE);
            }
           	area.addElement(dimElement);
        }
        
        ComboEditElement computeTypeElement = new ComboEditElement("computetype",
                ResManager.loadKDString("计算方式", "GetJLEntryFormulaPlugin_8", "fi-bcm-formplugin"), Lists.newArrayList());
        computeTypeElement.getStyle().setMargin(createMarginStyle());
        // Compute type stores "-", "0" or "1". "-" is also used when a parsed formula carries an
        // empty value for this argument.
        computeTypeElement.getItems().add(new ComboItem(new LocaleString(ResManager.loadKDString("已审核", "GetJLEntryFormulaPlugin_4","fi-bcm-formplugin")), "-"));
        computeTypeElement.getItems().add(new ComboItem(new LocaleString(ResManager.loadKDString("非审核","GetJLEntryFormulaPlugin_5", "fi-bcm-formplugin")), "0"));
        computeTypeElement.getItems().add(new ComboItem(new LocaleString(ResManager.loadKDString("不区分","GetJLEntryFormulaPlugin_7", "fi-bcm-formplugin")), "1"));
        computeTypeElement.setMustinput(Boolean.FALSE);
        area.addElement(computeTypeElement);
        
        Page page = new Page();
        page.addArea(area);
        setPage(getView(), page);
        page.updatePage(getView());
    }
    
    private void refreshFomulaValue() {
        // Without a "formula" parameter, nothing is filled in. Each argument is found by name
        // through GetJLEntryCalculate.indexMap, not by a fixed position. Any failure while parsing
        // or assigning, including the cast to FunctionExpr, is rethrown as a business error that
        // names the formula text.
        String formula = (String) this.getFormCustomParam("formula");
        if (formula != null) {
            try {
                FunctionExpr expr = (FunctionExpr) ExcelFormulaPaserHelper.parse(formula);
                // 合并节点
                
                String mergeNum = AdjustFormulaParseHelper
                        .handelParam(expr.getParameters().get(GetJLEntryCalculate.indexMap.get("merge")));
                IDNumberTreeNode memeNode = MemberReader.findEntityMemberByNum(getSctx().getModelNumber(), mergeNum);
                // Only an entity that is found gets written; an unknown merge number leaves the
                // field empty. The value is a new bcm_entitymembertree object that carries only
                // id, name and number.
                if(memeNode != IDNumberTreeNode.NotFoundTreeNode) {
                	DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
                	o.set("id", memeNode.getId());
                	o.set("name",memeNode.getName());
                	o.set("number", memeNode.getNumber());
                	 setValue("bcm_merge", o);
                }
                // 合并范围
                setValue("mergescope", AdjustFormulaParseHelper.handelParam(
                        expr.getParameters().get(GetJLEntryCalculate.indexMap.get("mergescope"))));
                
                // 取一下特殊维度的值,并赋值到界面去
                String dimensionField = AdjustFormulaParseHelper.handelParam(
                        expr.getParameters().get(GetJLEntryCalculate.indexMap.get("dimensionMem")));
                // The dimension argument is a comma-separated list, in the form createDimensionStr
                // writes: short number and member number joined by '.'. splitDimAndMemb separates
                // each item, and items that don't yield exactly two parts are skipped.
                for (String itemStr : dimensionField.split(",")) {
                    String[] dimFieldPath = GetJLEntryFormula.splitDimAndMemb(itemStr);
            		if(dimFieldPath.length == 2) {
            			Dimension dim = getSctx().getDimensionByShortNum(dimFieldPath[0]);
            			// The dimension is resolved by its short number. The member part is
            			// unwrapped with handelParam before it is looked up under the dimension's
            			// full number.
            			IDNumberTreeNode dimNode = MemberReader.findMemberByNumber(getSctx().getModelNumber(), dim.getNumber(), AdjustFormulaParseHelper.handelParam(dimFieldPath[1]));
            			// As with the merge node, only a found member is written. It goes into the
            			// same "bcm_" plus lower-case key used in the layout, so the matching
            			// picker shows it.
            			if(dimNode != IDNumberTreeNode.NotFoundTreeNode) {
            				DynamicObject o = BusinessDataServiceHelper.newDynamicObject(dim.getEntity());
                        	o.set("id", dimNode.getId());
                        	o.set("name",dimNode.getName());
                        	o.set("number", dimNode.getNumber());
            				setValue("bcm_"+dim.getNumber().toLowerCase(), o);	
            			}
            		}
                }
                String computetype = AdjustFormulaParseHelper.handelParam(
                        expr.getParameters().get(GetJLEntryCalculate.indexMap.get("computetype")));
                setValue("computetype", StringUtils.isEmpty(computetype)?"-":computetype);
            } catch (Exception ex) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s 无效公式", "GetJLEntryFormulaPlugin_6", "fi-bcm-formplugin"),formula));
            }
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Every operation ends by closing the view; only "confirm" first returns a formula. The
        // returned call always has four string arguments in this order: merge number, merge scope,
        // dimension list, compute type. Empty fields are sent as empty strings.
        String oprtId = args.getOperateKey();
        if ("confirm".equals(oprtId)) { 
        	DynamicObject mergeDy = this.getModel().getDataEntity().getDynamicObject("bcm_merge");
        	String mergeNum =mergeDy == null?"":mergeDy.getString("number");
        	Object mergeScope = getModel().getValue("mergescope");
        	Object computetype = getModel().getValue("computetype");
            this.getView().returnDataToParent(InvestFormulaParseHelper.createFunctionExpr("GETJLENTRY", 
            		new Object[] { new StringExpr(mergeNum), new StringExpr(mergeScope == null?"":mergeScope.toString()), new StringExpr(createDimensionStr()),
            				new StringExpr(computetype == null?"":computetype.toString())}).toString());
        }
        this.getView().close();
    }

	/**
	 * Joins the selected members of all dimensions, in scheme order, with commas. Dimensions with
	 * no selection are left out, so selecting nothing gives an empty string. For example, picks in
	 * two dimensions give "X.100,Y.200", where X and Y are the dimension short numbers.
	 */
	private String createDimensionStr() {
		 StringJoiner sb = new StringJoiner(",");
        for (Dimension dim : getSctx().getDimensions()) {
        	// Like the field names built in createSingleF7Area, this key uses the lower-cased
        	// dimension number.
        	DynamicObject dyna = this.getModel().getDataEntity().getDynamicObject("bcm_"+dim.getNumber().toLowerCase());
        	if(dyna != null) {
        		// The short number is read through the member's dimension reference, not from the
        		// scheme's Dimension. This gives the same prefix that refreshFomulaValue resolves
        		// with getDimensionByShortNum.
        		sb.add(dyna.getString("dimension.shortnumber")+'.'+dyna.getString("number"));
        	}
        }
        return sb.toString();
	}
    
    private Margin createMarginStyle() {
        Margin margin = new Margin();
        margin.setLeft("10px");
        return margin;
    }
    
    private SchemeContext getSctx() {
        // The context is built from the model id on the first call; every later call returns the
        // same instance.
        if (sctx == null) {
             sctx = new SchemeContext(getModelId());
        }
        return sctx;
    }
}
