/*
 * Lets the user choose, per dimension, whether a sheet shows member numbers, names or both, and
 * stores each choice as a bcm_spreadstyle record. afterCreateNewData merges the saved styles for
 * the model with the dimensions of the adjust model passed by the caller, fills one entry row per
 * dimension, and caches the rows as JSON in the page cache. The three label clicks rewrite both
 * flags on every row. The two OK buttons call saveStyle, which inserts or updates the style
 * records and returns to the parent a map of flags keyed by dimension number and member model, and
 * then the view closes.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.util.LongUtil;

public class SetSheetShowPlugin extends AbstractFormPlugin {
	 /**
	  * Key of the entry grid, also used as the page cache key for the JSON snapshot of its rows.
	  */
	 protected static final String entryentity = "entryentity";
	@Override
	public void initialize() {
		super.initialize();
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addListeners();
	}

	private void addListeners() {
		// btn_ok_all saves the styles with no page number, and btn_ok_cur saves them for the page
		// passed in pageNumber.
		this.addClickListeners(new String[]{"lab_showall","lab_shownumber","lab_showname","btn_ok_all","btn_ok_cur"});
	}
	/**
	 * 按维度填充分录，已保存的显示样式用于回显
	 * 
	 * @param e 界面事件对象
	 */
	@SuppressWarnings({ "unused" })
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The caller must pass KEY_MODEL_ID; a missing value fails here on toString.
		String modelId = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID").toString();
		String pageNumber = (String)this.getView().getFormShowParameter().getCustomParam("pageNumber");
		// The adjust model arrives as a Base64 string, and its spread dimension entries decide
		// which rows the grid gets.
		AdjustModel adjustModel = (AdjustModel)SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("adjustModel"));
		QFilter modelQFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
		QFilter pageQFilter = new QFilter("pagenumber", "=",pageNumber);
		String selectFields = "id, dimension, dimension.name, dimension.membermodel, isshownumber, isshowname, model, pagenumber";
		// Rows are filtered only by model and sorted by dimension.dseq; the page is matched in the
		// loop below.
		DynamicObjectCollection spreadStyles = QueryServiceHelper.query("bcm_spreadstyle", selectFields,
				new QFilter[] {modelQFilter}, "dimension.dseq");
		int i=0;
		// For dimension 42 the keys are dimensionID42 = "42", isshownumber42 and isshowname42. If
		// one dimension has several kept rows, the later one in query order wins. The single
		// "pagenumber" key holds the value from the last kept row of any dimension.
		Map<String,String> styleMap = new HashMap<String,String>(16);
		for(DynamicObject spreadStyle:spreadStyles){
			String stylePageNumber = spreadStyle.getString("pagenumber");
			// Rows saved for another page are skipped; rows without a page apply to every page.
			if (stylePageNumber != null && !stylePageNumber.trim().isEmpty() && !stylePageNumber.equals(pageNumber)) {
				continue;
			}
			String dimensionID =  String.valueOf(spreadStyle.getLong("dimension"));
			styleMap.put("dimensionID"+dimensionID,dimensionID);
			styleMap.put("isshownumber"+dimensionID,spreadStyle.getString("isshownumber"));
			styleMap.put("isshowname"+dimensionID,spreadStyle.getString("isshowname"));
			styleMap.put("pagenumber",spreadStyle.getString("pagenumber"));
		}
		// The merge node entry is skipped, and dimensions without a name get no row. Because i
		// only advances on insert, the rows stay contiguous from index 0.
		for(SpreadDimensionEntry spread : adjustModel.getSpreadDimensionEntries()){
			if ("bcm_mergenode".equals(spread.getNumber())) {
                continue;
            }
			Dimension dimension = spread.getDimension();
			String dimensionName = dimension.getName();
			String dimensionID =  String.valueOf(dimension.getId());
			if(dimension.getName()!=null) {
				this.getModel().insertEntryRow(entryentity, i);
				this.getModel().setValue("dimensionname", dimensionName,i);
				this.getModel().setValue("dimension", dimension.getId(),i);
				this.getModel().setValue("model", modelId,i);
				// The saved flags are used only when a kept style row exists for this dimension.
				// Otherwise the row defaults to showing both number and name ("1") with no page.
				if(dimensionID.equals(styleMap.get("dimensionID"+dimensionID))) {
					this.getModel().setValue("isshownumber", styleMap.get("isshownumber"+dimensionID),i);
					this.getModel().setValue("isshowname", styleMap.get("isshowname"+dimensionID),i);
					this.getModel().setValue("pagenumber", styleMap.get("pagenumber"),i);
				}else {
					this.getModel().setValue("isshownumber", "1",i);
					this.getModel().setValue("isshowname", "1",i);
					this.getModel().setValue("pagenumber", null,i);
				}
				i++;
			}
		}
		// This snapshot is what istEntryEntityDataChange compares against, and saveStyle replaces
		// it on save.
		getPageCache().put(entryentity, SerializationUtils.toJsonString(this.getModel().getEntryEntity(entryentity)));
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		IDataModel model = this.getModel();
		// The page number is read for every click but used only by btn_ok_cur.
		String pageNumber = (String)this.getView().getFormShowParameter().getCustomParam("pageNumber");
		String modelId = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID").toString();
		DynamicObjectCollection entityData = model.getEntryEntity(entryentity);
		switch (key) {
			case "lab_showall":
				for (int i = 0; i < entityData.size(); i++) {
					this.getModel().setValue("isshownumber",1,i);
					this.getModel().setValue("isshowname", 1,i);
				}
				break;
			case "lab_shownumber":
				for (int i = 0; i < entityData.size(); i++) {
					this.getModel().setValue("isshownumber", 1,i);
					this.getModel().setValue("isshowname", 0,i);
				}
				break;
			case "lab_showname":
				for (int i = 0; i < entityData.size(); i++) {
					this.getModel().setValue("isshownumber", 0,i);
					this.getModel().setValue("isshowname", 1,i);
				}
				break;
			case "btn_ok_all":
				// A null page number stores the styles as page-independent, so afterCreateNewData
				// applies them on every page.
				this.getView().returnDataToParent(saveStyle(modelId,null,entityData));
				this.getView().close();
				break;
			case "btn_ok_cur":
				this.getView().returnDataToParent(saveStyle(modelId,pageNumber,entityData));
				this.getView().close();
				break;
			default:
				break;
		}

	}

	/**
	 * Loads the existing styles for all row dimensions in one call. Each row then updates its
	 * matching record or fills a new one, and the row's flags are added to the map returned to the
	 * parent. Keys are the dimension number plus "isshowname" or "isshownumber", and the member
	 * model plus the same suffixes. When fieldmapped is set, the part of it after its first three
	 * characters is inserted between the member model and the suffix.
	 */
	private Map<String, Object> saveStyle(String modelId,String pageNumber, DynamicObjectCollection entityData) {
		// The saved rows become the new snapshot, so a later comparison sees them as unchanged.
		getPageCache().put(entryentity, SerializationUtils.toJsonString(entityData));
		Map<String, Object> returnMap = new HashMap<String,Object>(10);
		List<String> dimensionIds = new ArrayList<String>(10);
		for (DynamicObject entity : entityData) {
			DynamicObject dimension = entity.getDynamicObject("dimension");
			dimensionIds.add(dimension.getString("id"));
		}
		// The lookup matches on dimension only, across all models and pages, so a dimension reuses
		// its first found record whatever model or page it was saved for.
		DynamicObject[] existStyleData = getExistStyleData(dimensionIds);

		Set<DynamicObject> newStyleSet = new HashSet<DynamicObject>(10);
		Set<DynamicObject> updateStyleSet = new HashSet<DynamicObject>(10);
		for (DynamicObject entity : entityData) {
			DynamicObject dimension = entity.getDynamicObject("dimension");
			DynamicObject style  = checkIsExist(existStyleData, dimension.getString("id"));
			// checkIsExist returns a fresh object with no dimension when nothing matches; that
			// missing dimension marks the row as new.
			if(style.getString("dimension")==null) {
				style.set("dimension", entity.getDynamicObject("dimension"));
				style.set("isshownumber", entity.getString("isshownumber"));
				style.set("isshowname", entity.getString("isshowname"));
				// Only new records get the model; existing ones keep it as first saved, while
				// the page number is set on both.
				style.set("model", modelId);
				style.set("pagenumber", pageNumber);
				newStyleSet.add(style);
			}else {
				style.set("isshownumber", entity.getString("isshownumber"));
				style.set("isshowname", entity.getString("isshowname"));
				style.set("pagenumber", pageNumber);
				updateStyleSet.add(style);
			}
			if(updateStyleSet.size()>0) {
				SaveServiceHelper.save(updateStyleSet.toArray(new DynamicObject[updateStyleSet.size()]));
			}
			if(newStyleSet.size()>0) {
				SaveServiceHelper.save(newStyleSet.toArray(new DynamicObject[newStyleSet.size()]));
			}
			String fieldmapped = dimension.getString("fieldmapped");
			returnMap.put(entity.getString("dimension.number")+"isshowname", entity.getBoolean("isshowname"));
			returnMap.put(entity.getString("dimension.number")+"isshownumber", entity.getBoolean("isshownumber"));
			if(StringUtils.isNotEmpty(fieldmapped)){
				// fieldmapped must have at least three characters. For "abc7" the index is "7",
				// giving keys such as the member model followed by "7isshowname".
				String dimIndex = fieldmapped.substring(3);
				returnMap.put(entity.getString("dimension.membermodel")+dimIndex+"isshowname", entity.getBoolean("isshowname"));
				returnMap.put(entity.getString("dimension.membermodel")+dimIndex+"isshownumber", entity.getBoolean("isshownumber"));
			}else{
				returnMap.put(entity.getString("dimension.membermodel")+"isshowname", entity.getBoolean("isshowname"));
				returnMap.put(entity.getString("dimension.membermodel")+"isshownumber", entity.getBoolean("isshownumber"));
			}
		}
		return returnMap;
	}
	/**
	 * Returns loaded objects rather than query rows, because saveStyle modifies them and passes
	 * them to SaveServiceHelper.save.
	 */
	private DynamicObject[] getExistStyleData(List<String> dimensionIds) {
		String selectFields = "id, dimension, dimension.membermodel, dimension.name, isshownumber, isshowname, model, pagenumber";
		return BusinessDataServiceHelper.load("bcm_spreadstyle", selectFields,
				new QFilter[] { new QFilter("dimension", "in", LongUtil.toLongList(dimensionIds)) });
	}

	/**
	 * Linear search that returns the first record whose dimension id equals dimensionId. When no
	 * record matches, it returns a new empty bcm_spreadstyle object.
	 */
	private DynamicObject checkIsExist(DynamicObject[] existStyleData, String dimensionId) {
		for (DynamicObject existstyle : existStyleData) {
			DynamicObject dimension = existstyle.getDynamicObject("dimension");
			if (dimensionId.equals(dimension.getString("id"))) {
				return existstyle;
			}
		}
		return BusinessDataServiceHelper.newDynamicObject("bcm_spreadstyle");
	}

	/**
	 * 判断分录数据与缓存中的数据相比是否有变化
	 * 
	 * @return 有变化或无缓存时为true
	 */
	private Boolean istEntryEntityDataChange() {
		String oldEntryEntity = getPageCache().get(entryentity);
		if (oldEntryEntity == null) {
			return true;
		}
		DynamicObjectCollection entryentitycolls = this.getModel().getEntryEntity(entryentity);
		// The comparison is on serialized text, so any difference in the JSON, including row
		// order, counts as a change.
		return !oldEntryEntity.equals(SerializationUtils.toJsonString(entryentitycolls));
	}
}
