/*
 * List plugin for integration schemes that remembers the current model id, rewrites the import
 * mode column for display, filters the rows it loads and gates hyperlink clicks on a model being
 * set. The model id is taken from the show parameter or from the parent's page cache, and is kept
 * in this page's cache under KEY_MODEL_ID.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class ISSchemeListSelfPlugin extends AbstractBaseListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object modelid = getView().getFormShowParameter().getCustomParam("modelid");
        // The parent's cached value is used only when no modelid parameter was passed; with
        // neither, the cache is left untouched.
        if (modelid == null && getView().getParentView()!=null) {
            modelid = getView().getParentView().getPageCache().get("KEY_MODEL_ID");
        }
        if(modelid!=null){
            getView().getPageCache().put("KEY_MODEL_ID", modelid.toString());
        }


    }

    @Override
    public void packageData(PackageDataEvent e) {
        String key = ((ColumnDesc) e.getSource()).getKey();
        if ("importmodeid.importmode".equals(key)) {
            // A missing code or the merge code shows the merge name. For the replace code, the
            // first entry of the lacking-dimension map is appended: a key whose p2 is Entity with
            // members E1 and E2 gives the replace name followed by ,Entity.E1.E2. When that map is
            // null, the raw code is kept.
            if (Objects.isNull(e.getFormatValue()) || ISImpModeEnum.MERGEIMPORT.getCode().equals(e.getFormatValue()))
                e.setFormatValue(ISImpModeEnum.MERGEIMPORT.getName());
            else if(ISImpModeEnum.REPLACEIMPORT.getCode().equals(e.getFormatValue())){
                Map<Pair<String, String>, Set<Pair<String, String>>> tarLackDimMember = ISImportModeUtil.getTarLackDimMember(e.getRowData().getLong("id"));
                if(tarLackDimMember!=null){
                    Map.Entry<Pair<String, String>, Set<Pair<String, String>>> next = tarLackDimMember.entrySet().iterator().next();
                    String members = next.getValue().stream().map(p -> p.p2).collect(Collectors.joining("."));
                    String showName = next.getKey().p2 + "." +members;
                    e.setFormatValue(ISImpModeEnum.REPLACEIMPORT.getName() + "," + showName);
                }
            }
        }
    }

    // Filters version templates unless all are shown or the rows carry no "number" field
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int startRow, int pageSize) {
                DynamicObjectCollection data = super.getData(startRow, pageSize);
                boolean isOpenSum = false;
                for (DynamicObject dynamicObject : data) {
                    // Reading number throws for rows without that property, which marks the page
                    // as one to leave unfiltered.
                    try {
                        dynamicObject.get("number");
                    } catch (Exception e) {
                        isOpenSum = true;
                        break;
                    }
                }
                // Filtering works on the fetched page in place and is skipped when the page cache
                // holds a showall entry.
                if (ISSchemeListSelfPlugin.this.getPageCache().get("showall") == null && !isOpenSum) {
                    TemplateUtil.filterVersionTemplateTree(data);
                }
                return data;
            }
        });
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Clicks are ignored unless a nonzero model id is set.
        if(this.getModelId() != 0L){
            super.billListHyperLinkClick(args);
        }
    }
}
