/*
 * Serializable read-only view of a user's identity, office, customer and contact fields.
 */
package io.github.belrotra.smart.model;

import java.io.Serializable;

public interface UserBaseModel extends Serializable {
	Long getUserId();
	String getUserName();
	String getUserCode();
	String getOfficeCode();
	String getFax();
	String getContactAddress();
	String getTelNo1();
	String getMobile();
	String getPosition();
	String getCustomerCode();
}
