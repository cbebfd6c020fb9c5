package kd.fi.bcm.formplugin.linkagemapping;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

/**
 * @Descr 联动映射数据列表视图
 */
public class LinkageMappingDataListPlugin extends AbstractListPlugin {

    /**
     * Adds a "model" column on top of the columns the base provider already supplies.
     */
    private static class LinkageMappingDataProvider extends ListDataProvider{
        @Override
        public List<ListField> getListFields(){
            ListField listField = new ListField("model");
            listField.setListFieldKey("model");
            listField.setFieldName("model");

            DynamicSimpleProperty sourceSimpleProperty = new DynamicSimpleProperty();
            sourceSimpleProperty.setName("model");
            listField.setFieldProp(sourceSimpleProperty);

            // This adds to the base list on every call, so it relies on the base provider building
            // a fresh list each time.
            super.getListFields().add(listField);

            return super.getListFields();
        }
    }
}
