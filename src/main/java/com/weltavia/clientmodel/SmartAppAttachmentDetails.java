/*
 * SmartAppDetails variant whose three-argument constructor always passes false as the fourth
 * superclass argument.
 */
package com.weltavia.clientmodel;

public class SmartAppAttachmentDetails extends SmartAppDetails implements IResult {
	
	public SmartAppAttachmentDetails() { 
		super();
	}
	
	public SmartAppAttachmentDetails(long id, String name, String description) {
		super(id,name,description,false);
	}

}
