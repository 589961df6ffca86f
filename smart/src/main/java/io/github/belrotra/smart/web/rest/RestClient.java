package io.github.belrotra.smart.web.rest;

/**
 * rest操作客户端标记接口<br>
 *
 */
public interface RestClient {

}
