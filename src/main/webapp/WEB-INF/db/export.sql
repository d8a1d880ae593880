-- Exports and printing (issue 7): the demo fast (type 12) and pivot (type 14) reports as resources, for the print jobs that open a report by resource id.
insert into t_res (res_id, res_fatherid, res_name, res_type, res_path, res_server_path, res_isleaf, sys_statu) values (7101, 0, 'demoFast', 12, '/mis2/reportcenter/res/fastReport/demoFast.xml', '/mis2/reportcenter/res/fastReport/demoFast.xml', 1, 0);
insert into t_res (res_id, res_fatherid, res_name, res_type, res_path, res_server_path, res_isleaf, sys_statu) values (7102, 0, 'demoPivot', 14, '/mis2/reportcenter/res/pivot/demoPivot.xml', '/mis2/reportcenter/res/pivot/demoPivot.xml', 1, 0);
commit;
