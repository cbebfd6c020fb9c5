/*
 * Shows a read-only list of sequence areas and hands the area the user picks back to the parent
 * form. afterCreateNewData reads the serialized list from the "data" custom parameter and sorts it
 * by starting row. It then builds one grid row per sequence that is not a fixed value. It stores a
 * map from grid row index to area string in the page cache. click reads that map back on confirm,
 * so the cache entry written at creation is what turns a selected row into a return value.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;

public class TemplateSeqAreaListPlugin extends AbstractFormPlugin {

	public static final String SEQ_INFO_MAP = "seqinfomap";

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);

		this.addClickListeners(new String[] { "btn_cancel", "btn_confirm" });

	}

	@Override
	public void afterCreateNewData(EventObject e) {

		List<SequenceInfo> data = (List<SequenceInfo>) ObjectSerialUtil.deSerializedBytes((String) getView().getFormShowParameter() .getCustomParam("data"));
		// Sorts by the starting row of each sequence area, parsed through RangeModel, so the grid
		// lists areas from top to bottom.
		data = data.stream().sorted(Comparator.comparing(o -> {
			return (new RangeModel((o).getSeqArea()).getY_start());
		})).collect(Collectors.toList());
		String dataarea = (String) getView().getFormShowParameter().getCustomParam("dataarea");
		Map<Integer, String> map = Maps.newHashMapWithExpectedSize(16);
		TableValueSetter ts = new TableValueSetter(new String[0]);
		// Counts only rows actually added, so grid row numbers and map keys stay aligned; with
		// three sequences where the second is fixed, rows 0 and 1 hold the first and third areas.
		int index = 0;
		TemplateSeqUtil.filterCycleRefrence(data,dataarea);
		for ( SequenceInfo sequenceInfo : data) {
			if (!sequenceInfo.isFixValue()) {
				ts.set("dataarea", sequenceInfo.getDataArea(), index);
				ts.set("area", sequenceInfo.getSeqArea(), index);
				ts.set("initvalue", sequenceInfo.getInitvalue(), index);
				// A sequence without a source area leaves the "fromarea" cell empty.
				ts.set("fromarea", sequenceInfo.getFromarea()==null ? null : sequenceInfo.getFromarea().getSeqArea(), index);
				ts.set("prefix", sequenceInfo.getPrefix(), index);
				ts.set("suffix", sequenceInfo.getSuffix(), index);
				map.put(index, sequenceInfo.getSeqArea());
				index++;
			}

		}
		getPageCache().put(SEQ_INFO_MAP, ObjectSerialUtil.toByteSerialized(map));
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		// Existing entries are removed first so the new rows start at index 0 and match the keys
		// stored in the cached map.
		model.deleteEntryData("entryentity");
		model.batchCreateNewEntryRow("entryentity", ts);
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		entryGrid.setPageIndex(1);
		entryGrid.clearEntryState();
		// The grid is disabled, so users can only view the rows, not edit them.
		this.getView().setEnable(false, "entryentity");


	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		
		switch (key) {
		case "btn_cancel":
			this.getView().close();
			break;
		case "btn_confirm":

			EntryGrid entryGrid =  this.getView().getControl("entryentity");
			// Only the first selected row is used; with no selection the form closes without
			// returning data.
			if (entryGrid.getSelectRows().length>0) {
				Map<Integer, String> map = (Map<Integer, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SEQ_INFO_MAP));
				getView().returnDataToParent(map.get(entryGrid.getSelectRows()[0]));

			}
			this.getView().close();
			break;
		default:
			break;
		}
	}

}
