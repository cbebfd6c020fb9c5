package kd.fi.bcm.business.report.cache;

public class NoPluginCache {

    public NoPluginCache() {
    }
}
