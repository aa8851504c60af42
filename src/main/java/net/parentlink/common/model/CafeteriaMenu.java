/*
 * A cafeteria menu source, kept in its own table with BasicInfo's columns.
 */
package net.parentlink.common.model;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class CafeteriaMenu extends BasicInfo {
}
