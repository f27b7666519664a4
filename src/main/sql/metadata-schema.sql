-- Column metadata read by DbMetadataLoader
CREATE TABLE IF NOT EXISTS rmsi_node (
  nid INT NOT NULL PRIMARY KEY,
  type VARCHAR(32) NOT NULL,
  title VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS rmsi_field_data_field_table (
  entity_id INT NOT NULL PRIMARY KEY,
  field_table_value VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS rmsi_field_data_field_column (
  entity_id INT NOT NULL PRIMARY KEY,
  field_column_value VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS rmsi_field_data_field_active (
  entity_id INT NOT NULL PRIMARY KEY,
  field_active_value TINYINT NOT NULL
);
