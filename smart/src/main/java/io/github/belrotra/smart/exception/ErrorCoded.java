/*
 * Gives exceptions a common way to report an error code of any serializable type.
 */
package io.github.belrotra.smart.exception;

import java.io.Serializable;

public interface ErrorCoded {
	Serializable getCode();
}
