/*
 * Reports who the current operator is by reading the user held in Context, giving its code, its
 * name or the user object itself, and null when no user is present.
 */
package io.github.belrotra.smart.service.impl;

import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.framework.core.support.OperatorService;
import io.github.belrotra.smart.model.UserBaseModel;

import org.springframework.stereotype.Component;

@Component
public class OperatorServiceImpl implements OperatorService {

	@Override
	public String getOperatorCode() {
		UserBaseModel user = Context.getCurrentUser();
		// The code is turned into text with String.valueOf, so whatever type getUserCode returns
		// comes back as its string form.
		return user != null ? String.valueOf(user.getUserCode()) : null;
	}

	public String getOperatorName() {
		UserBaseModel user = Context.getCurrentUser();
		return user != null ? user.getUserName() : null;
	}

	public Object getOperator() {
		return Context.getCurrentUser();
	}

}
