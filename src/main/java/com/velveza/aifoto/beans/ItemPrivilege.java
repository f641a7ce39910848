/*
 * Serializable record of one privilege entry: a numeric uid, a name and a description, plus
 * separate browse, upload, admin, checked and no_privilege flags. No rule ties the flags together,
 * so admin and no_privilege can both be true, and any precedence between them is up to the reader.
 * With no serialVersionUID declared, the JVM derives one from the class shape, so changing the
 * fields breaks reading older serialized copies.
 */
package com.velveza.aifoto.beans;

import java.io.Serializable;

public class ItemPrivilege implements Serializable {
	// Fields
	int uid;
	String name;
	String description;
	boolean browse;
	boolean upload;
	boolean admin;
	boolean checked;
	boolean no_privilege;
	
	public void setUID(int uid){
		this.uid = uid;
	}
	
	public int getUID(){
		return uid;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
	
	public void setDescription (String description){
		this.description = description;
	}
	
	public String getDescription (){
		return description;
	}
	
	public void setBrowse (boolean browse){
		this.browse = browse;
	}
	
	public boolean getBrowse (){
		return browse;
	}
	
	public void setUpload (boolean upload){
		this.upload = upload;
	}
	
	public boolean getUpload (){
		return upload;
	}
	
	public void setAdmin (boolean admin){
		this.admin = admin;
	}
	
	public boolean getAdmin (){
		return admin;
	}
	
	public void setChecked (boolean checked){
		this.checked = checked;
	}
	
	public boolean getChecked (){
		return checked;
	}
	
	public void setNoPrivilege (boolean no_privilege){
		this.no_privilege = no_privilege;
	}
	
	public boolean getNoPrivilege (){
		return no_privilege;
	}	
}
