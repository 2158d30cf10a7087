/*
 * SmartAppDetails variant whose four-argument constructor passes the caller's isMain flag through
 * unchanged.
 */
package com.weltavia.clientmodel;

public class SmartAppMainDetails extends SmartAppDetails implements IResult {
	
	public SmartAppMainDetails() { 
		super();
	}
	
	public SmartAppMainDetails(long id, String name, String description, boolean isMain) {
		super(id,name,description,isMain);
	}


}
