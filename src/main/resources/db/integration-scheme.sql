-- Tables of part "integration-scheme" (see schema.sql): those whose column names a plug-in reads.
-- A source model of NG schemes (bcm_isngmodel): ISNgModelEditPlugin.propertyChanged tells the changed field by its column (the
-- property's alias): the user type, the data centre, the app type, the number and the environment's address.
create table t_bcm_isngmodel (fid bigint not null primary key, fusertype char(1), fdatasource varchar(100), fapptype varchar(10),
    fnumber varchar(100), fuserurl varchar(255));
