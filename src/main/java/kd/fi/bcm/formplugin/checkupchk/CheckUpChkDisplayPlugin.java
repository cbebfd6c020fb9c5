/*
 * Lets a user pick, for one consolidation model, which dimensions appear on each of two sides of
 * check formulas, then stores the picks and regenerates the formulas. buildPage reads the model's
 * dimensions from bcm_dimension and generates two checkbox areas, one whose keys end in "left" and
 * one whose keys end in "right". setDefValue then ticks boxes from the stored
 * bcm_chkdisplaysetting rows. On the save click, save turns the ticked boxes into two
 * semicolon-joined lists stored as a type 1 (left) row and a type 2 (right) row. changeFormulas
 * then rebuilds vformula and chineseformula for the model's bcm_chkformulasetting records from
 * those rows.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.CheckBox;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

public class CheckUpChkDisplayPlugin extends AbstractBaseFormPlugin implements DynamicPage {

    private static final String LEFT = "left";

    private static final String RIGHT = "right";
    /**
     * Lowercased numbers of the four system dimensions offered as checkboxes, in display order;
     * they are lowercased to match the keys buildPage puts in its sys map.
     */
    private static final List<String> sysDims  = Arrays.asList(SysDimensionEnum.Account.getNumber().toLowerCase(Locale.ENGLISH),
            SysDimensionEnum.Process.getNumber().toLowerCase(Locale.ENGLISH),
            SysDimensionEnum.AuditTrail.getNumber().toLowerCase(Locale.ENGLISH),
            SysDimensionEnum.ChangeType.getNumber().toLowerCase(Locale.ENGLISH));
    @Override
    public void initialize() {
        super.initialize();
        // When a page is already stored for this view, its control mapping is bound so the
        // generated checkboxes can be resolved as controls.
        if(getPage(this.getView()) != null)
            getPage(this.getView()).bindCtrlMapping(this.getView());
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("save");
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A model id of 0 leaves the form empty; the page is built before setDefValue writes
        // values to generated keys such as accountleft.
        if(this.getModelId() == 0) return;
        buildPage();
        setDefValue(this.getModelId());
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button)evt.getSource()).getKey();
        // The dialog closes right after saving, so the success notice and the log go to the parent
        // view.
        if("save".equals(key)) {
            save(this.getModelId());
            this.getView().close();
        }
    }
    
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        try {
            // Works on a clone of the original entity type; a failed clone is rethrown as a
            // business exception.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        }catch(CloneNotSupportedException ex) {
            throw new KDBizException(ex,FiBcmErrorCode.create(""));
        }
    }
    
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if(getPage(this.getView()) != null) {
            // A control whose key matches a generated page element is created from that element.
            Element c = getPage(this.getView()).findElementBySign(e.getKey());
            if(c != null && Element.class.isAssignableFrom(c.getClass()))
                e.setControl(c.getControl(this.getView()));
        }
    }
    /**
     * Splits the model's dimensions into system and user-defined maps, keyed by lowercase number
     * with the name as value, then builds a left and a right area from the same maps, stores the
     * page on the view and renders it.
     */
    private void buildPage() {
        QFilter qFilter = new QFilter("model", "=", getModelId());
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_dimension", "number,name,issysdimension", new QFilter[]{qFilter});
        Map<String,String> sys = new HashMap<>();
        Map<String,String> defined = new HashMap<>();
        for(DynamicObject dot : col) {
            if(dot.getBoolean("issysdimension")) {
                sys.put(dot.getString("number").toLowerCase(Locale.ENGLISH), dot.getString("name"));
            }else {
                defined.put(dot.getString("number").toLowerCase(Locale.ENGLISH), dot.getString("name"));
            }
        }
        Page page = getPage(this.getView());
        // Reuses a page already stored on the view, otherwise starts a new one.
        page = page == null ? new Page():page;
        page.addArea(this.setHalfDim(LEFT, sys, defined));
        page.addArea(this.setHalfDim(RIGHT, sys, defined));
        setPage(this.getView(), page);
        page.updatePage(this.getView());
    }
    
    
    /**
     * Ticks checkboxes from the stored settings; with no rows, the defaults are account on both
     * sides, plus changetype on the right when that dimension exists.
     */
    private void setDefValue(long modelid) {
        QFilter qFilter = new QFilter("model", "=", modelid);
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_chkdisplaysetting", "*", new QFilter[]{qFilter},"type");
        if(col.isEmpty()) {
            this.getModel().setValue("accountleft", true);
            this.getModel().setValue("accountright",true);
            if(isExistChangeTypeDimension()) {
                this.getModel().setValue("changetyperight", true);
            }
        }else {
            // When only one side was saved, the account box of the other side is ticked: a lone
            // type 1 row ticks accountright (and changetyperight if change type exists), any other
            // type ticks accountleft.
            if(col.size()==1) {
                //只设置一边的
                if(col.get(0).getInt("type")==1) {
                    this.getModel().setValue("accountright", true);
                    if(isExistChangeTypeDimension()) {
                        this.getModel().setValue("changetyperight", true);
                    }
                }else {
                    this.getModel().setValue("accountleft", true);
                }
            }
            for(DynamicObject dot : col) {
                if(StringUtils.isEmpty(dot.getString("selectdims")))
                    continue;
                // Each stored number gets its side's suffix, so "account;entity" in a type 1 row
                // ticks accountleft and entityleft; audittrail and changetype are skipped when
                // their dimension does not exist.
                String[] dims = dot.getString("selectdims").split(";");
                for(String dim : dims) {
                    //没有辅助表属性 不打开选项
                    if(!"audittrail".equals(dim) || isExistAuditTrailDimension()) {
                        if(!"changetype".equals(dim) || isExistChangeTypeDimension()) {
                            this.getModel().setValue(dim+(dot.getInt("type")==1?LEFT:RIGHT), true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Builds one checkbox area named "flex"+suffix; every checkbox key is a lowercase dimension
     * number plus the suffix, e.g. "account"+"left" gives "accountleft", which is how save later
     * tells the sides apart.
     */
    private Area setHalfDim(String suffix,Map<String,String> sys,Map<String,String> defined) {
        Area area = new Area("flex"+suffix);//部署key
        // System dimensions follow sysDims order and take their label from sys. Audit trail
        // appears only if isExistAuditTrailDimension() holds, change type only if
        // isExistChangeTypeDimension() holds, and the other two always appear.
        for(String key:CheckUpChkDisplayPlugin.sysDims) {
            //没有辅助表属性 不打开选项
            if(SysDimensionEnum.AuditTrail.getNumber().equalsIgnoreCase(key)?isExistAuditTrailDimension():
                    (!SysDimensionEnum.ChangeType.getNumber().equalsIgnoreCase(key) || isExistChangeTypeDimension()))
               {
                    CheckBox checkBox = new CheckBox(sys.get(key), key+suffix);//后缀left or right
                    area.addElement(checkBox);
            }
        }
        // The internal-company box appears only when bcm_icmembertree holds at least one member of
        // the model whose issysmember is not 1.
        if(checkIC(getModelId())) {
            CheckBox checkBox = new CheckBox(ResManager.loadKDString("往来组织", "CheckUpChkDisplayPlugin_0", "fi-bcm-formplugin", new Object[0]), "internalcompany"+suffix);
            area.addElement(checkBox);
        }
        
        if(sys.containsKey("multigaap")) {
            CheckBox checkBox = new CheckBox(ResManager.loadKDString("准则", "CheckUpChkDisplayPlugin_1", "fi-bcm-formplugin", new Object[0]), "multigaap"+suffix);
            area.addElement(checkBox);
        }
        
        // User-defined dimensions follow HashMap iteration order, so their order on the form is
        // not fixed.
        for(Map.Entry<String, String> entry : defined.entrySet()) {
            CheckBox checkBox = new CheckBox(entry.getValue(), entry.getKey()+suffix);
            area.addElement(checkBox);
            
        }
        return area;
    }
    
    private boolean checkIC(long modelid) {
        QFilter qFilter = new QFilter("model", "=", modelid).and(new QFilter("issysmember", "!=", 1));
        return QueryServiceHelper.exists("bcm_icmembertree", new QFilter[]{qFilter});
    }

    /**
     * Every boolean property of the form's entity type is read as a checkbox. Ticked keys ending
     * in "left" go to the type 1 row. All other ticked keys go to the type 2 row, with any
     * trailing "right" removed.
     */
    private void save(long modelid) {
        StringBuilder lresult = new StringBuilder();
        StringBuilder rresult = new StringBuilder();
        List<String> keys = new ArrayList<>();
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        DynamicObjectCollection dimensionCol = QueryServiceHelper.query("bcm_dimension", "number,name",
                new QFilter[] {
                        new QFilter("model", "=", getModelId()) });
        Map<String, String> dimensionNameMap = new HashMap<String, String>();
        for (DynamicObject dot : dimensionCol) {
            // Keyed in lowercase so stripped checkbox keys find their names; keys with no
            // dimension row, such as internalcompany, are stored in selectdims but left out of the
            // log names.
            dimensionNameMap.put(dot.getString("number").toLowerCase(Locale.ENGLISH), dot.getString("name"));
        }
        for(IDataEntityProperty pro : props) {
            if(pro instanceof BooleanProp) {
                keys.add(pro.getName());
            }
        }
        List<String> leftNames = new ArrayList<String>(dimensionCol.size());
        List<String> rightNames = new ArrayList<String>(dimensionCol.size());
        for(String key : keys) {
            if(getModel().getValue(key).equals(true)) {
                //left和right
                if(key.endsWith(LEFT)) {
                    // Only the trailing "left" suffix is removed from the key.
                    String dimensionNumber = key.substring(0, key.length() - LEFT.length());
                    lresult.append(dimensionNumber).append(';');
                    if (dimensionNameMap.get(dimensionNumber) != null) {
                        leftNames.add(dimensionNameMap.get(dimensionNumber));
                    }
                }else {
                    String dimensionNumber = key.endsWith(RIGHT) ? key.substring(0, key.length() - RIGHT.length()) : key;
                    rresult.append(dimensionNumber).append(';');
                    if (dimensionNameMap.get(dimensionNumber) != null) {
                        rightNames.add(dimensionNameMap.get(dimensionNumber));
                    }
                }
            }
        }
        String leftLog = Joiner.on(",").join(leftNames);
        String rightLog = Joiner.on(",").join(rightNames);
        // Drops the trailing semicolon, so "account;entity;" becomes "account;entity"; if nothing
        // is ticked, the result is an empty string.
        String lresultStr = lresult.length() == 0 ? "" : lresult.substring(0, lresult.length()-1);
        String rresultStr = rresult.length() == 0 ? "" : rresult.substring(0, rresult.length()-1);
        QFilter qFilter = new QFilter("model", "=", modelid);
        // Rows are ordered by type. With two rows, the first is reloaded as the left object and
        // the second as the right one; a single row is reloaded on its own side, and any side
        // without a row starts as a new object.
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_chkdisplaysetting", "*", new QFilter[]{qFilter},"type");
        DynamicObject ldot = BusinessDataServiceHelper.newDynamicObject("bcm_chkdisplaysetting");
        DynamicObject rdot = BusinessDataServiceHelper.newDynamicObject("bcm_chkdisplaysetting");
        if(!col.isEmpty()) {
            if(col.size()==1) {
                //只设置一边的
                if(col.get(0).getInt("type")==1) {
                    ldot = BusinessDataServiceHelper.loadSingle(col.get(0).get("id"), "bcm_chkdisplaysetting");
                }else {
                    rdot = BusinessDataServiceHelper.loadSingle(col.get(0).get("id"), "bcm_chkdisplaysetting");
                }
            }else {
                ldot = BusinessDataServiceHelper.loadSingle(col.get(0).get("id"), "bcm_chkdisplaysetting");
                rdot = BusinessDataServiceHelper.loadSingle(col.get(1).get("id"), "bcm_chkdisplaysetting");
            }
        }
        // Type 1 holds the left selection and type 2 the right; setDefValue and changeFormulas
        // read them back by these numbers.
        ldot.set("type", 1);//中文
        ldot.set("selectdims", lresultStr);
        ldot.set("model", modelid);
        
        rdot.set("type", 2);//value
        rdot.set("selectdims", rresultStr);
        rdot.set("model", modelid);
        

        //储存并更改关联公式
        SaveServiceHelper.save(new DynamicObject[] {ldot,rdot});
        // Formulas are regenerated only after the settings are saved, because changeFormulas
        // queries them back from bcm_chkdisplaysetting.
        this.changeFormulas(modelid);
        
        IFormView parentView = getView().getParentView();
        // The notification and the operation log, which lists the left names and then the right
        // names, are written only when a parent view exists.
        if (parentView != null) {
            parentView.showSuccessNotification(ResManager.loadKDString("保存成功。", "CheckUpChkDisplayPlugin_2", "fi-bcm-formplugin", new Object[0]));
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append(OpItemEnum.RPTDIMSEL.getName());
            logBuilder.append(leftLog);
            logBuilder.append(";");
            logBuilder.append(OpItemEnum.FORMULADIMSEL.getName());
            logBuilder.append(rightLog);
            logBuilder.append(";");
            logBuilder.append(OpItemEnum.SETSUCCESS.getName());
            OperationLogUtil.writeOperationLog(parentView, OpItemEnum.DIMSELECT.getName(),
                    logBuilder.toString(),
                    getModelId());
        }
    }

    /**
     * 按当前显示设置重新生成公式的 vformula 和 chineseformula
     */
    private void changeFormulas(long modelid) {

        // Settings are read back by type; if several rows share a type, the last one read wins,
        // and a side with no row passes null to tranFormulasQuick.
        QFilter qFilter = new QFilter("model", "=", modelid);
        DynamicObjectCollection settings = QueryServiceHelper.query("bcm_chkdisplaysetting", "type,selectdims", new QFilter[] {qFilter});
        DynamicObject vSetting = null;
        DynamicObject chineseSettring = null;
        for(DynamicObject dot : settings) {
            if(dot.getInt("type") == 1) {//中文
                chineseSettring=dot;
            }
            if(dot.getInt("type") == 2) {//value
                vSetting=dot;
            }
        }
        List<String> dimList = new ArrayList<>();
        if(chineseSettring!=null)
            dimList.addAll(Arrays.asList(chineseSettring.getString("selectdims").split(";")));
        if(vSetting!=null)
            dimList.addAll(Arrays.asList(vSetting.getString("selectdims").split(";")));
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "number,name", new QFilter[] {qFilter});
        DynamicObject[] cols = BusinessDataServiceHelper.load("bcm_chkformulasetting",
                "id,lformulatemp,comparetype,rformulatemp,vformula,chineseformula", new QFilter[] { qFilter });
        // Each formula's left and right templates are translated twice: with type 2 and the value
        // setting into vformula, and with type 1 and the other setting into chineseformula. In
        // both, the two sides are joined by the symbol changeNum2Symbol gives for comparetype.
        for (DynamicObject dot : cols) {
            //重设 vformula和  chineseformula
            String vFormula = ChkFormulaServiceHelper.tranFormulasQuick(dot.getString("lformulatemp"), modelid, 2,vSetting,templates) 
                    + ChkFormulaServiceHelper.changeNum2Symbol(dot.getString("comparetype")) 
                    + ChkFormulaServiceHelper.tranFormulasQuick(dot.getString("rformulatemp"), modelid, 2,vSetting,templates); 
            
            String chineseFormula = ChkFormulaServiceHelper.tranFormulasQuick(dot.getString("lformulatemp"), modelid, 1,chineseSettring,templates) 
                    + ChkFormulaServiceHelper.changeNum2Symbol(dot.getString("comparetype")) 
                    + ChkFormulaServiceHelper.tranFormulasQuick(dot.getString("rformulatemp"), modelid, 1,chineseSettring,templates) ;
             dot.set("vformula", vFormula);
             dot.set("chineseformula", chineseFormula);
               
        }
        
        // All of the model's formula settings are saved in one call.
        SaveServiceHelper.save(cols);
    }
}
