/*
 * Gets parameter names from Spring's default discoverer. When that finds none for an interface
 * method, the beans implementing the interface are tried in turn, and the first implementation
 * method with known names supplies them. Without a context, and for constructors, the default
 * result is returned unchanged, which may be null.
 */
package io.github.belrotra.smart.web.rest.support;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.springframework.context.ApplicationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.util.ClassUtils;

/**
 * rest处理方法是接口方法, 编译后的接口方法通常没有参数名; 此时到实现该接口的bean的方法上读取参数名
 */
public class RestParameterNameDiscoverer implements ParameterNameDiscoverer {

	private final ParameterNameDiscoverer discoverer = new DefaultParameterNameDiscoverer();

	private ApplicationContext applicationContext;

	@Override
	public String[] getParameterNames(Method method) {
		String[] names = discoverer.getParameterNames(method);
		if (names == null && method.getDeclaringClass().isInterface() && applicationContext != null) {
			// getBeanNamesForType lists every bean assignable to the interface, in the order the
			// context reports them.
			for (String beanName : applicationContext.getBeanNamesForType(method.getDeclaringClass())) {
				Class<?> beanType = applicationContext.getType(beanName);
				if (beanType != null) {
					// getUserClass strips a CGLIB subclass so that the declared implementation
					// method is inspected, and getMostSpecificMethod maps the interface method to
					// that method.
					names = discoverer.getParameterNames(ClassUtils.getMostSpecificMethod(method, ClassUtils.getUserClass(beanType)));
					// The first bean that yields names wins; if none does, null is returned.
					if (names != null) {
						break;
					}
				}
			}
		}
		return names;
	}

	@Override
	public String[] getParameterNames(Constructor<?> ctor) {
		return discoverer.getParameterNames(ctor);
	}

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}
}
