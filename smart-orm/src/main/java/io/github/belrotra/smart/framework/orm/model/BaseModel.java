package io.github.belrotra.smart.framework.orm.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the entity models: the row state ("Added", "Modified", "Deleted") and the fields set
 * since the model was loaded, which an update writes. A model's setters call addValidField.
 */
public abstract class BaseModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String rowState;

	/**
	 * Not serialized, so a deserialized model has null here. Read it through validFields(), which
	 * recreates the list.
	 */
	private transient List<String> validFields = new ArrayList<String>();

	public String getRowState() {
		return rowState;
	}

	public void setRowState(String rowState) {
		this.rowState = rowState;
	}

	/**
	 * Records that a field was set; each field is listed once.
	 */
	protected void addValidField(String fieldName) {
		// Goes through validFields() since the list may be null. The contains check keeps each
		// field listed once.
		if (!validFields().contains(fieldName)) {
			validFields.add(fieldName);
		}
	}

	public List<String> validFields() {
		if (validFields == null) {
			validFields = new ArrayList<String>();
		}
		return validFields;
	}

	public void clearValidFields() {
		validFields().clear();
	}

}
