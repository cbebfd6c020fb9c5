/*
 * Declares the paper-template entities that belong to this export component and adds layout
 * records found through the model's extension structures. The two overrides give the abstract base
 * the list of main entity names and a map of extra entity keys.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_papertemplate")
public class PaperTemplateOutComponent extends AbstractModelOutComponent {

    public PaperTemplateOutComponent(TransferContext titContext){
        super(titContext);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {

        return Arrays.asList(
                "bcm_papertemplate",
                "bcm_papertemplatecatalog",
                "bcm_invsheetacclayout",
                "bcm_invsheetttplentrys",
                "bcm_tmplscenario"
        );
    }


    /**
     * Ignores filterPks and basicEntityPks. Extra layout keys are chosen only by extension
     * structure ids of the model in the context.
     */
    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
        Map<EntityName,Set<Object>> result = new HashMap<>(8);

        // Collects the ids of every bcm_structofextend row in the current model, to be matched
        // against the layout's extdimid field.
        QFilter qf = new QFilter("model.id", "=", context.getModelId());
        DynamicObjectCollection extMemIds = QueryServiceHelper.query("bcm_structofextend", "id", qf.toArray());
        Set<Object> ids = extMemIds.stream().map(x -> x.get("id")).collect(Collectors.toSet());

        // The only extra entity this component adds is bcm_invsheetacclayout.
        result.put(new EntityName("bcm_invsheetacclayout"), quickLoadAllPks("bcm_invsheetacclayout", "extdimid", ids));

        return result;
    }
}
