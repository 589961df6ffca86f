/*
 * Empty marker interface; Spring beans implementing it are scanned and exposed as named services.
 */
package io.github.belrotra.smart.framework.service.base;

public interface RootManager {

}
