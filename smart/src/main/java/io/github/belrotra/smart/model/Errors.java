/*
 * Insertion-ordered map from serializable keys to error message strings.
 */
package io.github.belrotra.smart.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class Errors extends LinkedHashMap<Serializable, String> {

	private static final long serialVersionUID = 1L;

}
