/*
 * Holder for a job record with public fields and no accessors.
 */
package com.weltavia.servermodel;

public class JobStatus
{
	public int id;
	public String jobHash;
	public String name;
	public int backupDB;
	public String lastrunDate;
}
