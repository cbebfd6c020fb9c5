package kd.fi.bcm.business.preload;

public class DataPreLoadServiceHelper {

    public static void preLoadMembersByConfig() {
        // Nothing to warm: MemberReader reads members from storage on each call and keeps no member cache to preload
        // (the models configured with isPreLoadIC are refreshed by CleanDimCacheScheduleTask).
    }
}
