/*
 * Common abstract parent of the OAuth application events, so a listener can subscribe to all of
 * them through one type. It only passes the source on to ApplicationEvent.
 */
package io.github.belrotra.smart.oauth.event;

import org.springframework.context.ApplicationEvent;

/**
 * 授权事件基类
 */
public abstract class BaseOauthEvent extends ApplicationEvent{

	public BaseOauthEvent(Object source) {
		super(source);
	}
}
