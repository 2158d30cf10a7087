/*
 * SmartAppDetails variant whose three-argument constructor fixes the fourth superclass argument to
 * false.
 */
package com.weltavia.clientmodel;

public class SmartAppSubDetails extends SmartAppDetails implements IResult {
	
	public SmartAppSubDetails() { 
		super();
	}
	
	public SmartAppSubDetails(long id, String name, String description) {
		super(id,name,description,false);
	}


}
