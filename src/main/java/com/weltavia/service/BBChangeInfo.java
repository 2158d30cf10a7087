/*
 * Records one changed item as an id and a type, with optional serialized data and an operation
 * name, normally one of the three constants.
 */
package com.weltavia.service;

public class BBChangeInfo {
	public static final String DELETE_OP = "delete";
	public static final String UPDATE_OP = "update";
	public static final String NEW_OP = "new";

	private String _type;
	private String _id;
	private String _optType;
	private String _data;

	private BBChangeInfo(){

	}

	/**
	 * Leaves data and the operation type null; BBEvent only reads the id and the type.
	 */
	public BBChangeInfo(String id,String teType){
		this._type = teType;
		this._id = id;
	}

	public BBChangeInfo(String id, String teType, String data,String opertype) {
		this._type = teType;
		this._id = id;
		
		this._data = data;
		this._optType = opertype;
	}
	
	public String getId(){
		return this._id;
	}
	
	public String getData(){
		return _data;
	}
	
	public String getOptType(){
		return _optType;
	}

	public String getType() {
		return this._type;
	}

}
