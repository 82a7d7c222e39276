create or replace package orders_pkg is
  procedure close_order(p_id number);
end orders_pkg;
/
create or replace package body orders_pkg is
  procedure close_order(p_id number) is
  begin
    update orders set state = 'closed' where id = p_id;
  end close_order;
end orders_pkg;
/
