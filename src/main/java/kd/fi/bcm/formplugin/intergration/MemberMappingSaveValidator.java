package kd.fi.bcm.formplugin.intergration;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Save validator for member mappings; only entries whose dimension is the period dimension are
 * checked, all other rows pass.
 */
public class MemberMappingSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Every data entity is examined, so a batch save validates each bill.
		for (ExtendedDataEntity dataEntity : dataEntities) {
		DynamicObject dataObject = dataEntity.getDataEntity();
		DynamicObjectCollection entryentity = dataObject.getDynamicObjectCollection("entryentity");
		for(int i = 0; i < entryentity.size(); i++){
			DynamicObject entry = entryentity.get(i);
			if(DimTypesEnum.PERIOD.getNumber().equals(entry.getString("bcmdim.number"))){
				String asstmember = entry.getString("asstmember");
				// An empty member on a period row is skipped, and later rows are still
				// checked.
				if(StringUtils.isEmpty(asstmember))
					continue;
				// Chinese characters, spaces, tabs and any non-ASCII (full-width) characters
				String regEx = "[\u4e00-\u9fa5 \\t]|[^\\x00-\\xff]";
				Pattern compile = Pattern.compile(regEx);
				if(compile.matcher(asstmember).find()){
					String msg = ResManager.loadKDString("单据体”第“%d”行，“核算维度成员编码”不允许输入全角字符、中文、空格、制表符", "MemberMappingSaveValidator_1", "fi-bcm-formplugin", new Object[0]);
					this.addErrorMessage(dataEntity, String.format(msg, i+1));
					// Only the first offending row is reported; validation of this bill stops there.
					break;
				}
				String msg = ResManager.loadKDString("单据体”第“%d”行，范围核算维度期间成员格式错误", "MemberMappingSaveValidator_2", "fi-bcm-formplugin", new Object[0]);
				// Copied into a final local so the lambda can capture the one-based row number.
				int index = i + 1;
				// The callback adds the format error; it is run by the helper when the scope
				// period text is rejected.
				DataCollectUtil.dealScopePeriodByCommonDim(asstmember, () ->
						this.addErrorMessage(dataEntity, String.format(msg, index)), null, null);
			}
		}
		}
	}
}
