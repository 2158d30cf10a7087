/*
 * Describes one SQLite column and renders SQL fragments for it: a CREATE TABLE column definition,
 * insert names with ?N placeholders, and trigger and update expressions. defaultDDlValue goes into
 * the DDL DEFAULT clause. defaultValue is a fixed SQL expression used instead of a bound parameter
 * in inserts and updates. ind is the 0-based position set by the caller, rendered as the 1-based
 * parameter number.
 */
package com.weltavia.dal;

import android.text.TextUtils;

public class BBColumnInfo {

	private String name;

	private String type;

	private boolean nullable;

	private String defaultDDlValue;

	private String defaultValue;

	private int ind;

	private boolean primaryKey;

	public BBColumnInfo(String name, String type, boolean nullable) {
		this.name = name;
		this.type = type;
		this.nullable = nullable;
		this.defaultDDlValue = null;
		this.defaultValue = null;
	}

	/**
	 * The fourth argument sets only the DDL default; the value default stays null.
	 */
	public BBColumnInfo(String name, String type, boolean nullable,
			String defaultValue) {
		this.name = name;
		this.type = type;
		this.nullable = nullable;
		this.defaultDDlValue = defaultValue;
		this.defaultValue = null;
	}

	public BBColumnInfo(String name, String type, boolean nullable,
			String defaultValue, String valueValue) {
		this.name = name;
		this.type = type;
		this.nullable = nullable;
		this.defaultDDlValue = defaultValue;
		this.defaultValue = valueValue;
	}

	public BBColumnInfo(String name, String type, boolean nullable,
			String defaultValue, String valueValue, boolean primaryKey) {
		this.name = name;
		this.type = type;
		this.nullable = nullable;
		this.defaultDDlValue = defaultValue;
		this.defaultValue = valueValue;
		this.primaryKey = primaryKey;
	}

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setInd(int v) {
		ind = v;
	}

	public int getInd() {
		return ind;
	}

	/**
	 * For example, name "createddate", type "datetime", nullable, DDL default "current_timestamp"
	 * gives "[createddate] datetime DEFAULT (current_timestamp)".
	 */
	public String getDDLName() {
		if (!TextUtils.isEmpty(defaultDDlValue)) {
			return String.format("[%1$s] %2$s%3$s DEFAULT (%4$s)%5$s", name,
					type, nullable ? "" : " NOT NULL", defaultDDlValue,
					primaryKey ? " PRIMARY KEY" : "");
		} else {
			return String.format("[%1$s] %2$s%3$s%4$s", name, type,
					nullable ? "" : " NOT NULL", primaryKey ? " PRIMARY KEY"
							: "");
		}
	}

	public String getInsName() {
		return String.format("[%1$s]", name);
	}

	/**
	 * With ind 0 this yields "?1", matching SQLite's numbered parameters.
	 */
	public String getValName() {
		return String.format("?%1$s", ind + 1);
	}

	public String getInsNameVal() {
		if (!TextUtils.isEmpty(defaultValue)) {
			return String.format("%1$s as [%2$s]", defaultValue, name);
		} else {
			return String.format("?%1$s as [%2$s]", ind + 1, name);
		}
	}

	/**
	 * Without a value default, a null new value keeps the old one, e.g.
	 * "ifnull(new.[qc],old.[qc])".
	 */
	public String getOldNewName() {
		if (!TextUtils.isEmpty(defaultValue)) {
			return String.format("new.[%1$s]", name);
		} else {
			return String.format("ifnull(new.[%1$s],old.[%1$s])", name);
		}
	}

	/**
	 * For example, ind 2 gives "[name]=ifnull(?3,[name])", so binding null leaves the column
	 * unchanged.
	 */
	public String getUpdateName() {
		if (!TextUtils.isEmpty(defaultValue)) {
			return String.format("[%1$s]= %2$s", name, defaultValue);
		} else {
			return String.format("[%1$s]=ifnull(?%2$s,[%1$s])", name, ind + 1);
		}
	}
}
