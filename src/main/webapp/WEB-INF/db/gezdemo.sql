-- The database gezdemo: the platform's tables that the code reads and writes, and the demo data.
-- Loaded statement by statement (each ends with a semicolon at the end of a line).
create table t_res (
	res_id integer primary key, res_fatherid integer, res_name varchar(200), res_alias varchar(200),
	res_type integer, res_path varchar(400), res_server_path varchar(400), res_des varchar(400),
	res_gradepath varchar(400), res_order integer, res_isleaf integer, res_ismenu integer,
	res_openwith integer, res_urltarget varchar(50), res_hasarg integer, res_isabsolute integer,
	res_isencodepath integer, res_isinherit integer, res_showleaf integer, res_appointresid integer,
	res_domain_id integer, res_creator varchar(50), res_createdate varchar(30), res_modifyuser varchar(50),
	res_modifydate varchar(30), Res_HasPostil varchar(10), sys_statu integer, SYS_BACK2 longvarchar
);
create table t_hyperlink (
	Short_Link varchar(100) primary key, Link_Name varchar(200), Link_Href varchar(2000),
	Link_Descript varchar(400), Link_IsRes integer default 0
);
create table t_hyperlinkparameter (
	Short_Link varchar(100), Param_Name varchar(100), Param_Descript varchar(400), Param_Default varchar(400)
);
create table rt_ngr_dsfieldlink (
	DataSource_Name varchar(100), DataSet_Name varchar(100), DSField_Name varchar(100),
	Short_Link varchar(100), Param_Name varchar(100), Expression varchar(2000)
);
create table T_STYLEFILE (
	style_model varchar(100), STYLE_NAME varchar(100), style_value longvarchar
);
create table T_GEZ_SYSMONITORDATA (
	recordTime timestamp, monitorType varchar(100), monitorTag1 varchar(200), monitorTag2 varchar(200),
	monitorTags varchar(400), valueStr1 varchar(400), valueStr2 varchar(400), value1 double, value2 double,
	otherId varchar(100), serverId varchar(100)
);
create table demo_orders (
	ORDER_ID integer primary key, AREA varchar(50), CITY varchar(50), PRODUCT varchar(50),
	AMOUNT decimal(12,2), ORDER_DATE date
);
insert into demo_orders values (1, 'East', 'Shanghai', 'Tea', 120.50, '2026-01-05');
insert into demo_orders values (2, 'East', 'Hangzhou', 'Silk', 300.00, '2026-01-09');
insert into demo_orders values (3, 'North', 'Beijing', 'Tea', 80.00, '2026-02-01');
insert into demo_orders values (4, 'North', 'Tianjin', 'Porcelain', 450.25, '2026-02-14');
insert into demo_orders values (5, 'South', 'Guangzhou', 'Silk', 210.00, '2026-03-03');
insert into demo_orders values (6, 'South', 'Shenzhen', 'Tea', 95.75, '2026-03-20');
insert into demo_orders values (7, 'East', 'Shanghai', 'Porcelain', 600.00, '2026-04-11');
insert into demo_orders values (8, 'North', 'Beijing', 'Silk', 150.00, '2026-04-28');
commit;
