package com.elrario.rfid.nfc;

/**
 * Plain holder. Both fields are null until set.
 */
public class TagInfo {
	
	private String tagType;
	private String tagId;
	
	public String getTagType() {
		return tagType;
	}
	
	public void setTagType(String tagType) {
		this.tagType = tagType;
	}
	
	public String getTagId() {
		return tagId;
	}
	
	public void setTagId(String tagId) {
		this.tagId = tagId;
	}
	
}
