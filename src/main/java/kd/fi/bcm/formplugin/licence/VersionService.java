/*
 * Reads platform and industry version rows from the metadata database and reduces them to at most
 * two entries. The first is the first cosmic_bos row; the second is the constellation_ row whose
 * version string sorts highest. `BcmLicenceControl.getPlatFormVersion` reads the cosmic_bos entry.
 */
package kd.fi.bcm.formplugin.licence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class VersionService {

    private static Log logger = LogFactory.getLog(VersionService.class);
    public static List<Version> getVersionInfos() {
        String sql = "select fid, fproductnumber, fversion, fupgradetime from t_bas_industry_version where fproductnumber = 'cosmic_bos' or fproductnumber like 'constellation_%';";
        List<Version> versions = new ArrayList<>();
        try {
            // `DB.query` hands the result set to the lambda, which maps every row to a `Version`.
            List<Version> allVersion = DB.query(DBRoute.meta, sql, resultSet -> {
                List<Version> result = new ArrayList<>(resultSet.getRow());
                while (resultSet.next()){
                    Version info = new Version();
                    info.setId(resultSet.getString("fid"));
                    info.setVersion(resultSet.getString("fversion"));
                    info.setProductNumber(resultSet.getString("fproductnumber"));
                    info.setUpgradeTime(resultSet.getDate("fupgradetime"));
                    result.add(info);
                }
                return result;
            });
            /* 取出必备产品-平台版本信息 */
            for (Version version : allVersion) {
                if("cosmic_bos".equals(version.getProductNumber())){
                    versions.add(version);
                    break;
                }
            }
            // `removeAll` drops the chosen platform row, so the max below ranks only the
            // constellation_ rows. Versions compare as strings, so of "2.1" and "2.3" the latter
            // is kept.
            allVersion.removeAll(versions);
            /* 其余行业版本信息中取版本号最大的那一条 */
            allVersion.stream().max(Comparator.comparing(Version::getVersion)).ifPresent(versions::add);
        } catch (Exception e) {
            // A failing query or comparison is only logged, and the list built so far is returned,
            // which may be empty or hold just the platform row.
            logger.error("查询发布版本信息异常...",e);
        }
        return versions;
    }
}
