-- Tables of the stand-in host database (in-memory H2, MSSQLServer mode): only the tables that the
-- SQL of the application names, with the columns that SQL uses.

create table t_bcm_model (fid bigint not null primary key, fnumber varchar(100), fshownumber varchar(100), fname varchar(255));

create table t_bcm_structofent (fid bigint not null primary key, fmodelid bigint default 0, fnumber varchar(100),
  fname varchar(255), fparentid bigint default 0, fstatus char(1) default 'C', fisleaf char(1) default '1', flevel int default 0);
create table t_bcm_structoficentity (fid bigint not null primary key, fmodelid bigint default 0, fnumber varchar(100),
  fparentid bigint default 0, flevel int default 0);
create table t_bcm_structofdefined (fid bigint not null primary key, fmodelid bigint default 0, fnumber varchar(100),
  fname varchar(600), fparentid bigint default 0, faggoprt varchar(10), fisleaf char(1), fstoragetype varchar(10), fdescription varchar(600));
create table t_bcm_entitybizrecord (fid bigint not null, fentryid bigint, fseq int default 0, fentityid bigint default 0,
  feffdate timestamp, fexpdate timestamp, fchangetype varchar(20), fmodifier bigint default 0, fmodifytime timestamp);
create table t_bcm_entitynamerecord (fid bigint not null, fentryid bigint, fseq int default 0, fentityid bigint default 0,
  fname varchar(255), fsimplename varchar(255), feffdate timestamp, fexpdate timestamp, fmodifier bigint default 0, fmodifytime timestamp);
create table t_bcm_currencyrecord (fid bigint not null, fentryid bigint, fseq int default 0, fcurrencyeffdate timestamp,
  fcurrencymodifier bigint default 0, fcurrencymodifytime timestamp);

create table t_bcm_extenddata_bus (fid bigint not null primary key, fmodelnumber varchar(100), fprocess varchar(50),
  faudittrail varchar(100), fsid varchar(100));
create table t_bcm_linkageentry (fid bigint not null, fentryid bigint, ftemplateid bigint default 0);
create table t_bcm_chkformulaentry (fid bigint not null, fpkid bigint, fbasedataid bigint default 0);
create table t_bcm_taskforpre (fid bigint not null, ftaskconfid bigint default 0);
create table t_bcm_modelperm (fid bigint not null primary key, fmodelid bigint default 0, ffidmmodelid bigint default 0);
create table t_fidm_model (fid bigint not null primary key, fnumber varchar(100));
create table t_bcm_isgroupmap (fid bigint not null primary key, fschemeid bigint default 0, fdimmapid bigint default 0,
  fsrctype varchar(20), fseq int default 0, flevel int default 0, forder int default 0);
create table t_di_tablelabel (fid bigint not null primary key);
create table t_bcm_datacollect (fid bigint not null primary key, fcollectstatus char(1) default '0');
create table t_bcm_reportlist (fid bigint not null primary key, fgroupid bigint default 0);
create table t_bcm_errorlog (fid bigint not null primary key, fmodelid bigint default 0, fbiztype varchar(100),
  fcreatorid bigint default 0, fcreatetime timestamp, ftraceid varchar(100), fmessage varchar(4000));
create table t_bcm_adjustoperlog (fid bigint not null primary key, fmodelid bigint default 0, fscenarioid bigint default 0,
  fyearid bigint default 0, fperiodid bigint default 0, fopertype varchar(20), fsource varchar(50), fuserid bigint default 0,
  foptime timestamp, ftraceid varchar(100), fdimensionkey varchar(2000), fdetaillog varchar(4000));
create table t_bcm_rptadjustdata (fid bigint not null primary key, fadjustid bigint default 0);
create table t_bcm_papertemplate (fid bigint not null primary key, fexecuteorder decimal(10, 2) default 0, fmodifierid bigint default 0,
  fmodifytime timestamp, fstatus varchar(10), fgroup bigint default 0);
create table t_bcm_checktmpl (fid bigint not null primary key, fisenable char(1) default '1', fmodifierid bigint default 0,
  fmodifytime timestamp);
create table t_bcm_checktmpl_detail (fentryid bigint not null, fid bigint, fmemberid bigint default 0);
create table t_bcm_checktmpl_eldetail (fentryid bigint not null, fid bigint, fmemberid bigint default 0);
create table t_bcm_specialrate (fid bigint not null primary key, fstatus char(1));
create table t_bcm_userdefcvtformula (fid bigint not null primary key, fstatus char(1));
create table t_bcm_mergeprogress (fid bigint not null primary key, fdeletestatus int default 0, fstatus int default 0);
create table t_bcm_flowtask (fid bigint not null primary key, fbizid bigint default 0, faction varchar(50));
create table t_bcm_template (fid bigint not null primary key, fgroup bigint default 0, fversionnumber decimal(10, 2) default 0,
  fhasdefaultauth char(1) default '0');
create table t_bcm_functionpermlog (fid bigint not null primary key, fmodifytime timestamp);
create table t_bcm_taskcreate_dis (fid bigint not null primary key, fcreatetime timestamp);

create table t_perm_userrole (fid bigint not null primary key, froleid varchar(50), fuserid bigint default 0, forgid bigint default 0);
create table t_perm_rolepermdetial (fid varchar(50) not null, fentitytypeid varchar(100), fpermitemid varchar(50));
create table t_sec_user (fid bigint not null primary key, fnumber varchar(100), ftruename varchar(255));
create table t_meta_bizcloud (fid varchar(50) not null primary key, fseq int default 0);
create table t_meta_bizcloud_l (fpkid varchar(50), fid varchar(50) not null, flocaleid varchar(20), fname varchar(255));
create table t_meta_bizapp (fid varchar(50) not null primary key, fnumber varchar(100), fbizcloudid varchar(50),
  fmasterid varchar(50), fdeploystatus char(1) default '2');
create table t_meta_appruntime (fid varchar(50) not null primary key, falluserapp char(1) default '0');
-- the consolidation app (cm, deployed) in the platform's finance cloud, as the platform's app metadata holds them
insert into t_meta_bizcloud (fid, fseq) values ('FI', 1);
insert into t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) values ('FI_zh_CN', 'FI', 'zh_CN', '财务云');
insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fdeploystatus) values ('11H66HLOX4IC', 'cm', 'FI', '2');
create table t_bas_industry_version (fid varchar(50) not null primary key, fproductnumber varchar(100), fversion varchar(50),
  fupgradetime timestamp);
-- the platform version the stand-in host reports: a current one, above every threshold that the code compares
insert into t_bas_industry_version (fid, fproductnumber, fversion, fupgradetime) values ('1', 'cosmic_bos', '6.2.000.0', current_timestamp);
