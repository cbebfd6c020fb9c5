package kd.fi.bcm.business.papertemplate.filterchain.filter;

public class SceneFilter {

    public SceneFilter(long arg0) {
    }
}
