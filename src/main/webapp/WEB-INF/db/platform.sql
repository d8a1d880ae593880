-- Platform jobs (issue 9): resources of the demo report over the custom data set factory, with the
-- static-page settings and custom styles in SYS_BACK2 (ShowPageCacheManager).
insert into t_res (res_id, res_fatherid, res_name, res_type, res_path, res_server_path, res_isleaf, sys_statu, SYS_BACK2) values (9001, 0, 'customOrders', 18, '/reportFiles/customOrders.raq', '/reportFiles/customOrders.raq', 1, 0, '{"fastShowPage":"yes","cssFiles":"/mis2/custom/vrsr/orders.css"}');
insert into t_res (res_id, res_fatherid, res_name, res_type, res_path, res_server_path, res_isleaf, sys_statu, SYS_BACK2) values (9002, 0, 'customOrders', 18, '/reportFiles/customOrders.raq', '/reportFiles/customOrders.raq', 1, 0, '{"fastShowPage":"no"}');
commit;
