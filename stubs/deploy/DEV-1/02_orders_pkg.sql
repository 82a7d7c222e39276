-- revision=121
-- type=oci
@R:\orders_pkg.pck
