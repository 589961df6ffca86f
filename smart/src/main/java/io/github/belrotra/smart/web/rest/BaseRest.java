package io.github.belrotra.smart.web.rest;

/**
 * rest接口基础标记接口<br>
 *
 */
public interface BaseRest {

}
