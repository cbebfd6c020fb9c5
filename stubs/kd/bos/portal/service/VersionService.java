// Stand-in for the host platform: the versions of the installed products.
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.portal.service.bo.Version;

public final class VersionService {

    private VersionService() {
    }

    /** One version per installed product, as the product version table holds them. */
    public static List<Version> getVersionInfos() {
        return DB.query(DBRoute.meta, "select fproductnumber, fversion from t_bas_industry_version", rs -> {
            List<Version> versions = new ArrayList<>();
            while (rs.next()) {
                versions.add(new Version(rs.getString("fproductnumber"), rs.getString("fversion")));
            }
            return versions;
        });
    }
}
