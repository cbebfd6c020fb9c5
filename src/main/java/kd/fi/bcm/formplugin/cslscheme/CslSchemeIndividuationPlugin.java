/*
 * Narrows the records offered by a consolidation-scheme F7 lookup. The filter hook first checks
 * the lookup's custom parameters. With no "custom" key, it finds the form that opened the lookup
 * and resolves a model id from that form. It then queries enabled schemes of node type "1" for
 * that model and passes the rows through the permission helper. The ids of the rows that remain
 * become an "id in" filter on the lookup.
 */
package kd.fi.bcm.formplugin.cslscheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBCMIndividuationPlugin;

public class CslSchemeIndividuationPlugin  extends AbstractBCMIndividuationPlugin {

	private static final long serialVersionUID = 1L;

	@Override
	protected void addCustomF7Filter(BaseDataCustomControllerEvent event){
		List<QFilter> qFilters = event.getQfilters();
		Map<String, Object> customParams= event.getListShowParameter().getCustomParams();
		// When either of these parameters is present, the hook returns before adding anything, so
		// any filtering is left to whatever set those parameters.
		if (customParams.containsKey("nodetype_list") || customParams.containsKey("scenecslscheme_filter")) {
			return;
		}
		// Without "custom", the model and permission based id list is used; with it, only the
		// plain enabled/node-type filter is added.
		if(!event.getListShowParameter().getCustomParams().containsKey("custom")){
			addParentModelFilter(qFilters, event);
		}else{
			qFilters.add(QFilter.of("isenable = ? and nodetype = ?",true,"1"));
		}
	}

	private void addParentModelFilter(List<QFilter> qFilters, BaseDataCustomControllerEvent event){
		QFBuilder qfBuilder = new QFBuilder();
		// When no parent form can be found, no filter is added at all and the lookup stays
		// unrestricted by this plugin.
		IFormView parentView = getParentView(event);
		if (parentView == null) {
			return;
		}
		// From the bcm_bdmapping form, only legal-org-view schemes are offered, and the scheme
		// numbered DefaultRateScheme is excluded.
		if("bcm_bdmapping".equals(parentView.getEntityId())) {
			qfBuilder.and("islegalorgview", "=", "1");
			qfBuilder.and("number", "!=", "DefaultRateScheme");
		}
		IDataModel parentDataModel = parentView.getModel();
		DynamicObject dataEntity = parentDataModel.getDataEntity();
		DataEntityPropertyCollection properties=dataEntity.getDataEntityType().getProperties();
		Object modelId = null;
		// The model id is looked up in order: the parent entity's "model" field, then the parent
		// page cache, then the parent's show parameter. A "model" field holding something other
		// than a DynamicObject yields no model filter.
		if(properties  .containsKey("model")){
			Object value = parentDataModel.getValue("model");
			if (value instanceof DynamicObject) {
				DynamicObject temp = (DynamicObject) value;
				modelId = temp.get("id");
				qfBuilder.add(QFilter.of("model = ?", modelId));
			}
		} else {
			// The cached value is a string, so it is parsed with Long.valueOf before it is used in
			// the filter.
			IPageCache pageCache = parentView.getService(IPageCache.class);
			String modelIdTemp = pageCache.get("KEY_MODEL_ID");
			if (modelIdTemp != null) {
				qfBuilder.add(QFilter.of("model = ?", Long.valueOf(modelIdTemp)));
			} else {
				FormShowParameter parentShowParamter = parentView.getFormShowParameter();
				modelId = parentShowParamter.getCustomParam("KEY_MODEL_ID");
				if (Objects.nonNull(modelId)) {
					qfBuilder.add(QFilter.of("model = ?", Long.valueOf(String.valueOf(modelId))));
				}
			}
		}
		// The builder may still hold only the bdmapping conditions, or nothing, when no model id
		// was found.
		filterByPerm(qFilters, modelId, qfBuilder);
	}

	private void filterByPerm(List<QFilter> qFilters, Object modelId, QFBuilder qfBuilder) {
		// These conditions are added to the caller's builder, so they combine by AND with any
		// model and bdmapping conditions already in it.
		qfBuilder.add(QFilter.of("isenable = ? and nodetype = ?",true,"1"));
		DynamicObjectCollection doc=QueryServiceHelper.query("bcm_cslscheme","id",qfBuilder.toArray());
		// The query result is handed to the permission helper with the model id converted to long,
		// and the id list below is built from the rows left after that call.
		CslSchemeServiceHelper.filterByPerm(doc,LongUtil.toLong(modelId));
		List<Long> ids = new ArrayList(doc.size());
		doc.forEach(row -> {
			if (row != null) {
				ids.add(row.getLong("id"));
			}
		});
		// Null rows are skipped when the ids are collected, so the "in" list holds only real ids.
		qFilters.add(new QFilter("id", "in", ids));
	}

	private IFormView getParentView(BaseDataCustomControllerEvent event) {
		Object source = event.getSource();
		// For a list-style lookup, the control's own view is the lookup page, so the form that
		// opened it is one level up.
		if (source instanceof BillList) {
			BillList temp = (BillList) source;
			return temp.getView().getParentView();
		} else if (source instanceof BasedataEdit) {
			BasedataEdit temp = (BasedataEdit) source;
			return  temp.getView();
		} else {
			return null;
		}
	}
}
