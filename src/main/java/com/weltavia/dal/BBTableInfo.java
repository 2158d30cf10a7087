package com.weltavia.dal;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Builds DDL, INSERT and INSERT OR REPLACE ... SELECT statements for a table.
// When you specify a column list in both the INSERT INTO and SELECT portions of a query, the columns become correlated and ordered.
//
// Each column in the column list following INSERT INTO is matched, in the SELECT portion, based on the position in the list.
//
// For example:
//
// INSERT INTO Customers(CustomerName, Country)
// SELECT SupplierName, Country FROM Suppliers;
// The above SQL statement matches SupplierName to CustomerName and Country to Country, even though the column names bear no
// relationship to each other.
public class BBTableInfo {

	private List<BBColumnInfo> _columns;
	private String name;

	public BBTableInfo()
	{
		_columns = new ArrayList<BBColumnInfo>();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void add(BBColumnInfo colinfo)
	{
		// ind records the column's position, so the order of add calls fixes the statement and
		// bind order.
		colinfo.setInd(_columns.size());
		_columns.add(colinfo);
	}

	//get column names for DDL
	public Iterable<String> getDDLColumns()
	{
		int countIterate = _columns.size();
		List<String> cols = new ArrayList<String>(countIterate);
		for (int i = 0; i < countIterate; i++) {
			cols.add(_columns.get(i).getDDLName());
		}
		return cols;
	}

	//InsertColumns for insert statement part 1
	Iterable<String> getInsColumns(Collection<String> includedColumns)
	{
		int countIterate = _columns.size();
		List<String> cols = new ArrayList<String>(countIterate);
		for (int i = 0; i < countIterate; i++) {
			BBColumnInfo ci = _columns.get(i);
			// when a list is given, only names in it are used
			boolean ignore = includedColumns != null && !includedColumns.contains(ci.getName());
			//columns with a default value are left out
			boolean ignored = !TextUtils.isEmpty(ci.getDefaultValue());
			if (!(ignore || ignored)) {
				cols.add(ci.getInsName());
			}
		}
		return cols;
	}

	//InsertColumns for insert statement part2
	Iterable<String> getInsertValColumns(Collection<String> includedColumns)
	{
		int countIterate = _columns.size();
		List<String> cols = new ArrayList<String>(countIterate);
		for (int i = 0; i < countIterate; i++) {
			BBColumnInfo ci = _columns.get(i);
			// when a list is given, only names in it are used
			boolean ignore = includedColumns != null && !includedColumns.contains(ci.getName());
			//columns with a default value are left out
			boolean ignored = !TextUtils.isEmpty(ci.getDefaultValue());
			if (!(ignore || ignored)) {
				cols.add(ci.getValName());
			}
		}
		return cols;
	}

	// used for upsert
	Iterable<String> getUpdateColumns(Collection<String> includedColumns)
	{
		int countIterate = _columns.size();
		List<String> cols = new ArrayList<String>(countIterate);
		for (int i = 0; i < countIterate; i++) {
			BBColumnInfo ci = _columns.get(i);
			// when a list is given, only names in it are used
			boolean ignore = includedColumns != null && !includedColumns.contains(ci.getName());
			if (!ignore) {
				cols.add(ci.getInsName());
			}
		}
		return cols;
	}

	// used for upsert
	Iterable<String> getInsertNameValColumns(Collection<String> includedColumns)
	{
		int countIterate = _columns.size();
		List<String> cols = new ArrayList<String>(countIterate);
		for (int i = 0; i < countIterate; i++) {
			BBColumnInfo ci = _columns.get(i);
			// when a list is given, only names in it are used
			boolean ignore = includedColumns != null && !includedColumns.contains(ci.getName());
			if (!ignore) {
				cols.add(ci.getInsNameVal());
			}
		}
		return cols;
	}

	// used for upsert
	Iterable<String> getOldNewColumns(Collection<String> includedColumns)
	{
		int countIterate = _columns.size();
		List<String> cols = new ArrayList<String>(countIterate);
		for (int i = 0; i < countIterate; i++) {
			BBColumnInfo ci = _columns.get(i);
			// when a list is given, only names in it are used
			boolean ignore = includedColumns != null && !includedColumns.contains(ci.getName());
			if (!ignore) {
				cols.add(ci.getOldNewName());
			}
		}
		return cols;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it affect every later statement.
	 */
	public Iterable<BBColumnInfo> getColumns()
	{
		return _columns;
	}

	//get columns for Insert
	public Iterable<BBColumnInfo> getColumnsForInsert(Collection<String> includedColumns)
	{
		int countIterate = _columns.size();
		List<BBColumnInfo> cols = new ArrayList<BBColumnInfo>(countIterate);
		for (int i = 0; i < countIterate; i++) {
			BBColumnInfo ci = _columns.get(i);
			// when a list is given, only names in it are used
			boolean ignore = includedColumns != null && !includedColumns.contains(ci.getName());
			//columns with a default value are left out
			boolean ignored = !TextUtils.isEmpty(ci.getDefaultValue());
			if (!(ignore || ignored)) {
				cols.add(ci);
			}
		}
		return cols;
	}

	public String getInsert(Collection<String> includedColumns)
	{
		StringBuilder sb = new StringBuilder(String.format("INSERT INTO %1$s ( %2$s ) ", name, TextUtils.join(",", getInsColumns(includedColumns))));
		sb.append(String.format("VALUES( %1$s )", TextUtils.join(",", getInsertValColumns(includedColumns))));
		return sb.toString();
	}

	/**
	 * Shape: INSERT OR REPLACE INTO t (cols) SELECT old/new picks FROM (SELECT values) as new LEFT
	 * JOIN t as old ON old.id=new.id. The table needs an id column.
	 */
	public String getUpsert(Collection<String> includedColumns)
	{
		StringBuilder sb = new StringBuilder(String.format("INSERT OR REPLACE INTO %1$s ( %2$s )", name, TextUtils.join(",", getUpdateColumns(includedColumns))));
		sb.append(String.format(" SELECT %1$s FROM", TextUtils.join(",", getOldNewColumns(includedColumns))));
		sb.append(String.format(" (SELECT %1$s) as new", TextUtils.join(",", getInsertNameValColumns(includedColumns))));
		sb.append(String.format(" LEFT JOIN %1$s as old ON old.id=new.id", name));
		return sb.toString();
	}

}
