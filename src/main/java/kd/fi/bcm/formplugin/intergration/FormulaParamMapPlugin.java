/*
 * Lists the float parameters of formulas that still need a mapping, so the user can pick one and
 * return it to the caller. On a new form it asks DataCollectUtil.getCanParamFloatFormulas for the
 * formulas and parses each formula's float-parameter JSON into a key-to-name map. It drops the
 * keys the caller already listed for that formula in the formula2param custom parameter and
 * creates one entry row for each key that is left. Clicking btn_ok returns the current entry row
 * to the parent, or only closes the form when no row is current.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 维度映射界面插件
 *
 */
public class FormulaParamMapPlugin extends AbstractBaseFormPlugin {

    public static final String ENTRYENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        bulidEntry();
    }

    /**
     * 初始化列表
     */
    private void bulidEntry() {
        List<Formula> formulas = DataCollectUtil.getCanParamFloatFormulas();
        // With no formulas a tip is shown and the grid stays empty.
        if (formulas.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无需要配置映射的公式。", "FormulaParamMapPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Map<String, List<DynamicObject>> formula2dimensionMap = this.getDimensionMap();
        // formula2param maps a formula number to the parameter keys already configured; it has to
        // be present, since removeExistParam calls containsKey on it.
        Map<String, List<String>> formula2param = (Map<String, List<String>>)this.getView().getFormShowParameter().getCustomParam("formula2param");
        int rowSize =0;
        Map<String, Map<String, String>> formula2FloatParamMaps =new HashMap<>(10);
        for (Formula formula : formulas) {
            String floatParamStr = formula.getFloatParam();
            // A formula with no float-parameter text adds no rows and no map entry.
            if(StringUtils.isEmpty(floatParamStr)){
               continue;
            }
            // Each key/name pair becomes one row: for {"p1":"A","p2":"B"} with p1 already listed
            // for this formula, the formula adds one row for p2.
            Map<String, String> floatParams = JSON.parseObject(floatParamStr, Map.class);
            String formulaNumber = formula.getNumber();
            removeExistParam(formula2dimensionMap, floatParams, formulaNumber,formula2param);
            // Counted after removal, so rowSize equals the number of rows creatEntryRow fills.
            rowSize += floatParams.size();
            formula2FloatParamMaps.put(formulaNumber,floatParams);
        }
        // When every parameter is already mapped, no rows are created and no tip is shown.
        if(rowSize >0){
            creatEntryRow(rowSize, formula2FloatParamMaps);
        }
    }

    /**
     * Creates all rows in one batch, then fills them 0 to rowSize-1 formula by formula. Formulas
     * come in HashMap iteration order, not in the order of the formula list. Numbering from 0
     * relies on the grid being empty, as it is on a new form.
     */
    private void creatEntryRow(int rowSize, Map<String, Map<String, String>> formula2FloatParamMaps) {
        IDataModel model = getModel();
        model.batchCreateNewEntryRow(ENTRYENTITY, rowSize);
        int index =0;
        for (Map.Entry<String, Map<String, String>> formulaInfos : formula2FloatParamMaps.entrySet()) {
            String formulaNumber = formulaInfos.getKey();
            Map<String,String> infos = formulaInfos.getValue();
            for(Map.Entry<String,String> entry : infos.entrySet()) {
                model.setValue("formulanumber", formulaNumber, index);
                model.setValue("paramnumber", entry.getKey(), index);
                model.setValue("paramname", entry.getValue(), index);
                index++;
            }
        }
    }

    /**
     * Removes, in place, each parameter key listed for this formula from floatParams; a formula
     * missing from formula2param keeps all its parameters.
     */
    private void removeExistParam(Map<String, List<DynamicObject>> formula2dimensionMap, Map<String, String> floatParams, String formulaNumber, Map<String, List<String>> formula2param) {
        if(formula2param.containsKey(formulaNumber)){
            List<String> params = formula2param.get(formulaNumber);
            for(String param : params){
                floatParams.remove(param);
            }
        }
    }

    /**
     * 获取当前模型下，已存在维度映射配置的自定义公式
     */
    private Map<String, List<DynamicObject>> getDimensionMap() {
        Object modelId = this.getView().getFormShowParameter().getCustomParam("model");
        // Selects bcm_dimensionmapnew rows of the model passed in the model custom parameter whose
        // isfloat is the character '3', grouped by their formula value.
        QFBuilder builder = new QFBuilder("model", QCP.equals, LongUtil.toLong(modelId));
        builder.add("isfloat", QCP.equals, '3');
        DynamicObjectCollection dimensionMap = QueryServiceHelper.query("bcm_dimensionmapnew", "commonassist,formula",
                builder.toArray());
        return dimensionMap.stream().collect(Collectors.groupingBy(dy -> dy.getString("formula")));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        if ("btn_ok".equals(key)) {
            // With no current row the form closes without returning data.
            if (row < 0) {
                this.getView().close();
                return;
            }
            DynamicObject selectedRow = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
            // The whole row object goes back, carrying formulanumber, paramnumber and paramname.
            this.getView().returnDataToParent(selectedRow);
            this.getView().close();
        }
    }

}
