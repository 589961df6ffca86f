/*
 * Serializable pair of resource lists returned by getSystemOauthResources: resources that need
 * authorization and resources open to anonymous access. The setters store the given lists as they
 * are, and each getter returns null until its list is set.
 */
package io.github.belrotra.smart.oauth.entity;

import java.io.Serializable;
import java.util.List;

/**
 * OAuth资源权限模型
 */
public class OauthResources implements Serializable{
	/** 授权访问 */
	private List<String> safetyResources;
	/** 非授权访问 */
	private List<String> anonymousResources;
	public List<String> getSafetyResources() {
		return safetyResources;
	}
	public void setSafetyResources(List<String> safetyResources) {
		this.safetyResources = safetyResources;
	}
	public List<String> getAnonymousResources() {
		return anonymousResources;
	}
	public void setAnonymousResources(List<String> anonymousResources) {
		this.anonymousResources = anonymousResources;
	}
}
