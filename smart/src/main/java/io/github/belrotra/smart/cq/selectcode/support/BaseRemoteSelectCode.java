package io.github.belrotra.smart.cq.selectcode.support;

import io.github.belrotra.smart.cq.selectcode.SelectCode;

/**
 * 远程下拉码 <br/>
 * 如果需要订制获取远程下拉情况，需要继承本类 </br>
 * 订制远程数据接口，需要实现 {@link RemoteSelectCodeHandler}
 * @see RemoteSelectCodeHandler
 */
public abstract class BaseRemoteSelectCode extends SelectCode {
}
