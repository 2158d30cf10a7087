/*
 * Adds a project file's content hash, extension, object type and image source to the item details
 * it inherits from SmartItemDetails. toJson writes these fields and the inherited ones into a
 * single JSONObject.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class ProjectFiles extends SmartItemDetails implements IResult{
	private String  mdHash;
	private String  fileExtension;
	private String  objectType;
	private String  imgSrc;
	public String getMdHash() {
		return mdHash;
	}
	public void setMdHash(String mdHash) {
		this.mdHash = mdHash;
	}
	public String getFileExtension() {
		return fileExtension;
	}
	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}
	public String getObjectType() {
		return objectType;
	}
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
	public String getImgSrc() {
		return imgSrc;
	}
	public void setImgSrc(String imgSrc) {
		this.imgSrc = imgSrc;
	}

	/**
	 * Inherited getters are mapped to client keys: getId goes under "smartItemId" and getObjectId
	 * under "id". A null smartAppUniqueId becomes an empty string, and any other value is
	 * lower-cased, so "AB12" is written as "ab12". Other null values are left out, because
	 * JSONObject.put with a null value removes the key.
	 */
	@Override
	public JSONObject toJson() throws Exception {
		JSONObject j = new JSONObject();
        j.put("smartItemId",this.getId());
        j.put("id",this.getObjectId());
        j.put("createdOn",this.getCreatedDate());
        j.put("modifiedOn",this.getModifiedDate());
        j.put("name",this.getName());
        j.put("description",this.getDescription());
        j.put("modifiedBy",this.getModifiedBy());
        j.put("createdBy",this.getCreatedBy());
        j.put("path",this.getPath());
        j.put("stage",this.getStage());
        j.put("smartAppId",this.getSmartApp());
        j.put("smartAppUniqueId",smartAppUniqueId != null ? smartAppUniqueId.toLowerCase() : "");
		j.put("objectType",objectType);
		j.put("pmoId",this.getPmoId());
		j.put("mdHash",mdHash);
		j.put("fileExtension",fileExtension);
        j.put("imgSrc", imgSrc);
		return j;
	}
}
