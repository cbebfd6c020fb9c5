/*
 * Swaps the list's data provider for one that appends a "model" list field, backed by a simple
 * property named model, unless the base provider already returns a field with that key.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

/**
 * @Descr 联动映射数据列表视图
 */
public class LinkageMappingDataListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new LinkageMappingDataProvider());
    }

    private static class LinkageMappingDataProvider extends ListDataProvider{
        @Override
        public List<ListField> getListFields(){
            ListField listField = new ListField("model");
            listField.setListFieldKey("model");
            listField.setFieldName("model");

            DynamicSimpleProperty sourceSimpleProperty = new DynamicSimpleProperty();
            sourceSimpleProperty.setName("model");
            listField.setFieldProp(sourceSimpleProperty);

            // Fetch the base list once and add the column only if it is not already there.
            List<ListField> listFields = super.getListFields();
            for (ListField field : listFields) {
                if ("model".equals(field.getListFieldKey())) {
                    return listFields;
                }
            }
            listFields.add(listField);

            return listFields;
        }
    }
}
