-- The table the demo input report (reportFiles/inputItems.raq) shows and writes: items by group.
create table demo_input_items (
	ITEM_ID integer primary key, GRP varchar(20), NAME varchar(50), QTY integer
);
insert into demo_input_items values (1, 'a', 'Pen', 10);
insert into demo_input_items values (2, 'a', 'Ink', 5);
insert into demo_input_items values (11, 'b', 'Pen', 3);
insert into demo_input_items values (12, 'b', 'Ink', 4);
insert into demo_input_items values (21, 'c', 'Pen', 7);
insert into demo_input_items values (22, 'c', 'Ink', 8);
insert into demo_input_items values (31, 'd', 'Pen', 1);
insert into demo_input_items values (41, 'e', 'Pen', 2);
insert into demo_input_items values (51, 'f', 'Cup', 9);
commit;
