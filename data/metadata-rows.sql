-- Test rows: three active columns of sales_report_cached, an inactive one, and a node of another type
DELETE FROM rmsi_node;
DELETE FROM rmsi_field_data_field_table;
DELETE FROM rmsi_field_data_field_column;
DELETE FROM rmsi_field_data_field_active;
INSERT INTO rmsi_node VALUES (1, 'column', 'Make'), (2, 'column', 'Model'), (3, 'column', 'Mileage'),
  (4, 'column', 'Damages'), (5, 'report', 'Top buyers');
INSERT INTO rmsi_field_data_field_table VALUES (1, 'sales_report_cached'), (2, 'sales_report_cached'),
  (3, 'sales_report_cached'), (4, 'sales_report_cached'), (5, 'sales_report_cached');
INSERT INTO rmsi_field_data_field_column VALUES (1, 'make'), (2, 'model'), (3, 'mileage'), (4, 'damages'), (5, 'buyer');
INSERT INTO rmsi_field_data_field_active VALUES (1, 1), (2, 1), (3, 1), (4, 0), (5, 1);
