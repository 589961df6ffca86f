/*
 * Holds the bean property names that DataUtils fills with the current user and timestamps on
 * insert and update.
 */
package io.github.belrotra.smart.data.utils;

public interface CommonFields {
	String CREATOR = "creator";
	String MODIFIER = "modifier";
	String CREATEDTIME = "createdTime";
	String MODIFIEDTIME = "modifiedTime";
	String CREATETIME = "createTime";
	String MODIFYTIME = "modifyTime";
	String OFFICECODE = "officeCode";	
}
