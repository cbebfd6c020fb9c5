package kd.fi.bcm.spread.model.dao;

import java.io.Serializable;

public class Tuple<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;
}
