/*
 * Contract for handlers of remote select codes. supports decides whether a handler takes a given
 * code. The other methods query its data, map a key to labels, find keys for a value string, and
 * return the code's options.
 */
package io.github.belrotra.smart.cq.selectcode.support;

import io.github.belrotra.smart.cq.selectcode.SelectCodeData;
import io.github.belrotra.smart.framework.service.support.QueryInfo;

import java.util.List;
import java.util.Map;

/**
 * 远程下拉码处理器
 */
public interface RemoteSelectCodeHandler {

    boolean supports(BaseRemoteSelectCode remoteSelectCode);

    SelectCodeData querySelectCodeData(BaseRemoteSelectCode remoteSelectCode, QueryInfo queryInfo);

    Map<Object, String> getSelectCodeValueByKey(BaseRemoteSelectCode remoteSelectCode, Object key);

    List<Object> getSelectCodeKeysByValue(BaseRemoteSelectCode remoteSelectCode, String fuzzValue);

    Map<String, Object> getSelectCodeOpt(BaseRemoteSelectCode remoteSelectCode);

}
