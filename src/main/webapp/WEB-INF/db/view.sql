-- Report viewing (issue 5): the demo report's resource; the style of the global style library
-- (GetStyle: conf_styleModel, else globalStyle) that the demo report's header cell names; two
-- hyperlinks, one to the demo report's resource and one to a page (Link_Descript: text, then
-- "_|_" and the way it opens).
insert into t_res (res_id, res_fatherid, res_name, res_type, res_path, res_server_path, res_isleaf, sys_statu) values (5001, 0, 'orders', 18, '/reportFiles/orders.raq', '/reportFiles/orders.raq', 1, 0);
insert into T_STYLEFILE (style_model, STYLE_NAME, style_value) values ('globalStyle', 'demoHeader', '<style><font family="Arial" size="14" color="#0000ff"/><text bold="true" italic="false" underline="false" halign="-47" valign="-31"/><background color="#ffff00"/><borders><border style="82" width="1" color="16711680"/><border style="82" width="1" color="16711680"/><border style="82" width="1" color="16711680"/><border style="82" width="1" color="16711680"/></borders></style>');
insert into t_hyperlink (Short_Link, Link_Name, Link_Href, Link_Descript, Link_IsRes) values ('/link5001', 'orders report', '5001', 'the orders of an area_|_2', 1);
insert into t_hyperlink (Short_Link, Link_Name, Link_Href, Link_Descript, Link_IsRes) values ('/link5002', 'orders page', '/mis2/orders.jsp', 'the orders page', 0);
commit;
