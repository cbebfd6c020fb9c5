package kd.fi.bcm.business.convert.convertor;

public class CvtInfluenceConvertor {

    public static class ChangeTypeSort {
    }
}
