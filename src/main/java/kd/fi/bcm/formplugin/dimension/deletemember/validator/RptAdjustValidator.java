/*
 * Blocks deleting members referenced by any adjustment entry row of the model. A user-defined
 * dimension is matched by position to a dimN column, and listed system dimensions use their
 * lower-cased number as the column. Only rows with a non-null adjust number count, and a dimension
 * that matches neither case passes without a query.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * @description 调整分录属于合并结果数据，只要是被引用，都不能删除
 */
public class RptAdjustValidator extends AbstractDeleteMemberValidator {
	public RptAdjustValidator(DelMembContext delMembContext) {
		super(delMembContext);
	}

	@Override
	Optional<String> validate() {
		QFilter mFilter = new QFilter("model", "=", ctx.getModelId());
		QFilter qDimension = null;
		QFilter qUserDimsion = null;
		String dimensionNum = ctx.getDimensionNum();

		if (SysDimensionEnum.getEnumByNumber(dimensionNum) == null) {
			List<String> userDefines = this.getUserDimNums();
			// Position 0 in the user dimension list maps to dim1, position 1 to dim2, and so on.
			for (int i = 0; i < userDefines.size(); i++) {
				if (userDefines.get(i).equals(dimensionNum)) {
					qUserDimsion = new QFilter("dim" + (i + 1), "in", ctx.getAllMemberIds());
					break;
				}
			}
		} else {
			List<String> dimensions = Arrays.asList(DimTypesEnum.SCENARIO.getNumber(),
					DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(),
					DimTypesEnum.AUDITTRIAL.getNumber(), DimTypesEnum.ENTITY.getNumber(),
					DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.PROCESS.getNumber(),
					DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.CURRENCY.getNumber(),
					DimTypesEnum.INTERCOMPANY.getNumber(), DimTypesEnum.MULTIGAAP.getNumber(),
					DimTypesEnum.DATASORT.getNumber());
			if (dimensions.contains(dimensionNum)) {
				// The column is the dimension number lower-cased with the English locale, so
				// ChangeType would become changetype; a number not in the list above builds no
				// filter.
				qDimension = new QFilter(dimensionNum.toLowerCase(Locale.ENGLISH), "in", ctx.getAllMemberIds());
			}
		}
		DynamicObject dy;
		// Rows without an adjustment number are not counted as references.
		QFilter qAdjustNumber = new QFilter("adjust.number", "is not null", "");
		if (qDimension != null || qUserDimsion != null) {
			// One of the two dimension filters is null here, and a single matching row fails the
			// delete.
			dy = QueryServiceHelper.queryOne("bcm_rptadjustdata", "id", new QFilter[]{mFilter, qDimension, qUserDimsion, qAdjustNumber});
			if (dy != null) {
				return Optional.of(ResManager.loadKDString("成员或者下级成员被调整抵销分录引用，删除失败。","DimensionDisplayList_66", SYSTEM_TYPE));
			}
		}
		return Optional.empty();
	}
}
