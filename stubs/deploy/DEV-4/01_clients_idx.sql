-- revision=130 type=ddl
alter table clients add constraint clients_pk primary key (id);
