-- revision=120
-- type=sql
insert into orders (id, state) values (1, 'new');
alter table clients add note varchar2(100);
select count(*) from dual;
drop table tmp_orders;
