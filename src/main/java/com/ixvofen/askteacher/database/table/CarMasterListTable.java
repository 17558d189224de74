/*
 * Supplies the table name and the single column name for the car master list table.
 */
package com.ixvofen.askteacher.database.table;

public class CarMasterListTable {

    /**
     * Create / Update Table;
     */
    public static final String TABLE_NAME = "car_master_list_table";
    public static final String CARMASTER_JSON = "car_master_json";
}
