/*
 * Resolves transaction attributes from annotations first and, when none are found, gives a default
 * attribute to manager classes. A method falls back to the default only if its class is assignable
 * to the base manager type and it is also declared on one of the class's directly implemented
 * interfaces that is itself assignable to that type. All other methods stay non-transactional.
 */
package io.github.belrotra.smart.data.support;

import io.github.belrotra.smart.framework.service.mybatis.base.MybatisManager;

import java.lang.reflect.Method;

import org.springframework.aop.support.AopUtils;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAttribute;

public class ManagerTransactionAttributeSource extends AnnotationTransactionAttributeSource {
	private static final DefaultTransactionAttribute DEFAULT = new DefaultTransactionAttribute();
	private Class<?> baseManager = MybatisManager.class;

	@Override
	protected TransactionAttribute computeTransactionAttribute(Method method, Class<?> targetClass) {
		TransactionAttribute attr = super.computeTransactionAttribute(method, targetClass);
		if (attr != null) {
			return attr;
		}

		Class<?> clazz = targetClass;
		if (clazz == null) {
			clazz = method.getDeclaringClass();
		}
		// Only direct interfaces are checked; interfaces inherited through superclasses are not
		// searched.
		if (baseManager.isAssignableFrom(clazz)) {
			Method sm = AopUtils.getMostSpecificMethod(method, clazz);
			Class<?>[] intfs = clazz.getInterfaces();
			if (intfs != null && intfs.length > 0) {
				boolean yes = false;
				for (Class<?> intf : intfs) {
					if (baseManager.isAssignableFrom(intf)) {
						try {
							// getMethod finds public methods only and throws when the name and
							// parameter types match nothing; that case is swallowed so the next
							// interface is tried.
							intf.getMethod(sm.getName(), sm.getParameterTypes());
							yes = true;
						} catch (Exception e) {
						}
					}

					if (yes) {
						break;
					}
				}

				if (yes) {
					attr = DEFAULT;
				}
				// A class with manager interfaces, none of which declares the method, gets null
				// here, meaning no transaction.
				return attr;
			}
		}

		return attr;
	}

	public Class<?> getBaseManager() {
		return baseManager;
	}

	public void setBaseManager(Class<?> baseManager) {
		// Null or non-interface arguments are silently ignored, so the previous base type stays in
		// effect.
		if (baseManager != null && baseManager.isInterface()) {
			this.baseManager = baseManager;
		}
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
