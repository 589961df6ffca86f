/*
 * DBCP BasicDataSource that passes the configured password through PasswordDecoderUtils before the
 * pool uses it.
 */
package io.github.belrotra.smart.framework.orm.support;

import io.github.belrotra.smart.framework.core.util.PasswordDecoderUtils;

import org.apache.commons.dbcp.BasicDataSource;

public class DigestPasswordDataSource extends BasicDataSource {

	/**
	 * The superclass stores only the decoded value, never the encoded input.
	 */
	@Override
	public synchronized void setPassword(String encodedPassword) {
		super.setPassword(PasswordDecoderUtils.decodePassword(encodedPassword));
	}

}
