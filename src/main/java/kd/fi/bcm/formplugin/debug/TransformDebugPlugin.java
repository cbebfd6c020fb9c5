/*
 * Recomputes a field-value transform whenever one of the four input fields changes and writes it
 * to the result field, for trying TransformUtils rules by hand. For the field names reportitemcode
 * and sourcec1, the second field name is forced to a fixed partner and the second value is passed
 * in as well. Any other name is transformed from the first name and value alone.
 */
package kd.fi.bcm.formplugin.debug;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.bcm.business.integrationnew.bcmdimmap.TransformUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 调试转置方法结果
 */
public class TransformDebugPlugin extends AbstractBaseFormPlugin {

    // 根据fieldname1是不是特殊类型 判断fieldname2、fieldvalue2使不使用
    private static final String KEY_FIELDNAME1="fieldname1";
    private static final String KEY_FIELDVALUE1="fieldvalue1";
    private static final String KEY_FIELDNAME2="fieldname2";
    private static final String KEY_FIELDVALUE2="fieldvalue2";
    private static final String KEY_RESULT="result";
    /**
     * A change to any of these four fields triggers a recompute; a change to result itself does
     * not.
     */
    private static final List<String>  list = Arrays.asList(KEY_FIELDNAME1,KEY_FIELDVALUE1,KEY_FIELDNAME2,KEY_FIELDVALUE2);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if(list.contains(name))
        {
           String result =null;
           String fieldname1 = getModel().getDataEntity().getString(KEY_FIELDNAME1);
           // The comparisons below ignore case anyway; this normalized name is also what gets
           // passed to TransformUtils.
           fieldname1 = TransformUtils.toLowerCase(fieldname1);
           String fieldvalue1 = getModel().getDataEntity().getString(KEY_FIELDVALUE1);
            String fieldname2 = null, fieldvalue2 = null;
           if("reportitemcode".equalsIgnoreCase(fieldname1))
            {
               fieldname2 = "workaccount";
                this.getModel().setValue(KEY_FIELDNAME2, fieldname2);
                fieldvalue2 = getModel().getDataEntity().getString(KEY_FIELDVALUE2);
                result = TransformUtils.reportitemcodeTransform(fieldname1, fieldvalue1, fieldname2, fieldvalue2);
            }else if("sourcec1".equalsIgnoreCase(fieldname1)){
                fieldname2 = "location";
                this.getModel().setValue(KEY_FIELDNAME2, fieldname2);
                fieldvalue2 = getModel().getDataEntity().getString(KEY_FIELDVALUE2);
                result = TransformUtils.sourceC1Transform(fieldname1, fieldvalue1, fieldvalue2);
            }else {
                result = TransformUtils.transform(fieldname1,fieldvalue1);
            }

            this.getModel().setValue(KEY_RESULT, result);
        }
    }

}
