/*
 * Service instance for a configured remote address, flagged remote=1 in its metadata and carrying
 * its own scheme text. The factories derive it from a URI: https, in any letter case, marks it
 * secure, a missing port becomes 80 or 443, and a missing scheme becomes http.
 */
package io.github.belrotra.smart.cloud;

import java.net.URI;

import org.springframework.cloud.client.DefaultServiceInstance;

/**
 * 远程服务实例
 * 
 * 
 */
public class RemoteServiceInstance extends DefaultServiceInstance {
	private String scheme;

	/**
	 * Host equals the id, port 80, plain http.
	 */
	public RemoteServiceInstance(String serviceId) {
		this(serviceId, serviceId, 80, false, null);
	}

	public RemoteServiceInstance(String serviceId, String host, int port,
			boolean secure, String scheme) {
		super(serviceId, host, port, secure);
		this.getMetadata().put("remote", "1");
		if (scheme == null) {
			if (secure)
				this.scheme = "https";
			else
				this.scheme = "http";
		} else {
			this.scheme = scheme;
		}
	}

	@Override
	public String getScheme() {
		// Returns the stored scheme, which the URI rewrite puts at the front of the new URI.
		return this.scheme;
	}

	public static RemoteServiceInstance createServiceInstance(URI uri) {
		return createServiceInstance(uri.getHost(), uri);
	}

	public static RemoteServiceInstance createServiceInstance(String serviceId,
			URI uri) {
		boolean isSecure = false;
		String scheme = uri.getScheme();
		if (scheme != null) {
			isSecure = "https".equalsIgnoreCase(scheme);
		}
		int port = uri.getPort();
		if (port < 0) {
			if (!isSecure)
				port = 80;
			else
				port = 443;
		}

		if (scheme == null) {
			if (isSecure)
				scheme = "https";
			else
				scheme = "http";
		}
		return new RemoteServiceInstance(serviceId, uri.getHost(), port,
				isSecure, scheme);

	}
}
