/*
 * Rejects an imported effective date that falls before the start of the model's first fiscal year.
 * The effdate cell is parsed as yyyy-MM-dd and compared with a date built from the model's
 * fiscal-year settings. Those settings are queried once per validator instance and kept in a
 * volatile field. The check applies only when the query returns exactly one record; otherwise
 * every parsed date passes.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class EffDateValidator extends AbstractDimensionImportValidator {
    private volatile DynamicObjectCollection modelDates =null;

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Object effdate = bill.getData().get("effdate");
        if(effdate !=null){
            // A formatter is created on each call because SimpleDateFormat keeps mutable parsing
            // state and is not thread-safe to share across concurrent rows.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date now = null;
            try {
                now = format.parse(effdate.toString());
            } catch (ParseException e) {
                // An unparseable date aborts validation with an exception instead of returning a
                // row message.
                throw new KDBizException(e, new ErrorCode("",""));
            }
            // A null from checkModelDate becomes an empty Optional, meaning the row passes.
            return Optional.ofNullable(checkModelDate(now));
        }
        return Optional.empty();
    }

    private String checkModelDate(Date date){
        if (Objects.isNull(modelDates)) {
            synchronized (this) {
                if (Objects.isNull(modelDates)) {
                    modelDates = EntityVersioningUtil.queryFYFirstDay(getModelId());
                }
            }
        }
        //校验前提：单一版本
        if(modelDates.size() == 1) {
            DynamicObject modeDateDy = modelDates.get(0);
            String startfy = modeDateDy.getString("startfy");
            String beginyearofmonth = modeDateDy.getString("beginyearofmonth");
            String beginperiod = modeDateDy.getString("beginperiod");
            // fyyear is startfy plus 1996. For example, startfy 28 with beginperiod 4 gives
            // 2024-04-01 before the PRE adjustment.
            int fyyear = Integer.parseInt(startfy) + 1996;
            int fymonth = Integer.parseInt(beginperiod);
            // When the year begins in the previous calendar year, the start moves back one year,
            // so 2024-04-01 becomes 2023-04-01.
            if (FyEnum.PRE.index.equals(beginyearofmonth)) {
                fyyear--;
            }
            LocalDate ld = LocalDate.of(fyyear, fymonth, 1);
            // The start is midnight in the server's default time zone, so the comparison depends
            // on that zone.
            ZoneId zd = ZoneId.systemDefault();
            ZonedDateTime zdt = ld.atStartOfDay(zd);
            Date modelEffDate = Date.from(zdt.toInstant());
            // parse either returns a date or throws, so a null never arrives from validate. The
            // message pads the month to two digits, so 4 is shown as 04.
            if (date == null || date.compareTo(modelEffDate) < 0) {
                String strfymonth = "";
                if (fymonth < 10) {
                    strfymonth = "0" + fymonth;
                } else {
                    strfymonth = String.valueOf(fymonth);
                }
                return String.format(ResManager.loadKDString("生效日期不可为空且不可早于%1$s-%2$s-01。","EffDateValidator_0","fi-bcm-formplugin"), fyyear, strfymonth);
            }
        }
        return null;
    }
}
