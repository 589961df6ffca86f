/*
 * Builds REST client proxies at runtime with cglib. The generator defines a public subclass of
 * HttpClientInvocationHandler that implements the REST interface. Each generated method passes its
 * reflective Method and its boxed arguments to the handler's invoke, then casts or unboxes the
 * result. The createRestClientProxy overloads choose the adapter and bean name, create the handler
 * and configure it in that order.
 */
package io.github.belrotra.smart.web.client;

import java.lang.reflect.Method;

import org.springframework.asm.ClassVisitor;
import org.springframework.asm.Type;
import org.springframework.cglib.core.AbstractClassGenerator;
import org.springframework.cglib.core.ClassEmitter;
import org.springframework.cglib.core.CodeEmitter;
import org.springframework.cglib.core.Constants;
import org.springframework.cglib.core.EmitUtils;
import org.springframework.cglib.core.MethodInfo;
import org.springframework.cglib.core.ReflectUtils;
import org.springframework.cglib.core.Signature;
import org.springframework.web.client.RestTemplate;

public class HttpClientUtils {

	/**
	 * Request header set to "1" or "2" by the handler's request callbacks.
	 */
	public static final String X_REST_CLIENT_REQUEST = "x-rest-client-request";
	
	public static final String X_REST_PAGE_RESULT = "x-rest-page";
	
	/**
	 * Lower-cases the first character and drops a trailing "Impl": "UserServiceImpl" becomes
	 * "userService", "Foo" becomes "foo". The name must be non-empty, or charAt(0) throws.
	 */
	public static String genRestClientBeanName(String name){
		StringBuilder builder = new StringBuilder(name);
		char ch = builder.charAt(0);
		builder.setCharAt(0, Character.toLowerCase(ch));
		
		if(name.endsWith("Impl")){
			builder.setLength(builder.length() - 4);
		}
		return builder.toString();
	}

	public static <T> T createRestClientProxy(Class<T> restClass, ClientAdapter clientAdapter) {
		return createRestClientProxy(restClass, clientAdapter, HttpClientUtils.genRestClientBeanName(restClass.getSimpleName()));
	}
	
	public static <T> T createRestClientProxy(
			Class<T> restClass, String serviceName, RestTemplate restTemplate) {
		// The adapter is bound to the given service name and RestTemplate.
		ClientAdapter clientAdapter = FixedRestClientAdapter.forService(serviceName, restTemplate);

		return createRestClientProxy(restClass, clientAdapter, HttpClientUtils.genRestClientBeanName(restClass.getSimpleName()));
	}
	
	public static <T> T createRestClientProxy(Class<T> restClass, ClientAdapter clientAdapter, String restBeanName) {
		RestClientProxyGenerator generator = new RestClientProxyGenerator(restClass);
		HttpClientInvocationHandler handler = generator.create();

		handler.setClientAdapter(clientAdapter);
		handler.setBeanName(restBeanName);
		handler.setRestInterface(restClass);

		// The cast succeeds because the generated class implements restClass.
		return restClass.cast(handler);
	}

	private static class RestClientProxyGenerator extends AbstractClassGenerator<HttpClientInvocationHandler> {
		/**
		 * Generated classes are keyed by the interface passed to create. setAttemptLoad lets cglib
		 * load an existing class with the generated name before defining a new one.
		 */
		private static final AbstractClassGenerator.Source SOURCE = new Source(HttpClientInvocationHandler.class.getName());
		private Class<?> restInterface;
		
		protected RestClientProxyGenerator(Class<?> restInterface) {
			super(SOURCE);
			setAttemptLoad(true);
			this.restInterface = restInterface;

			// Generated class names start with the interface's full name.
			setNamePrefix(restInterface.getName());
		}
		

		public HttpClientInvocationHandler create() {
			return (HttpClientInvocationHandler) super.create(restInterface);
		}

		public void generateClass(ClassVisitor v) throws Exception {
			new RestClientProxyClassEmitter(v, getClassName(), restInterface);
		}

		protected ClassLoader getDefaultClassLoader() {
			// The generated class is loaded in the calling thread's context class loader.
			return Thread.currentThread().getContextClassLoader();
		}

		protected Object firstInstance(Class type) throws Exception {
			// Needs the public no-argument constructor emitted below.
			return ReflectUtils.newInstance(type);
		}

		protected Object nextInstance(Object instance) throws Exception {
			// Returns the given object unchanged.
			return instance;
		}
	}

	private static class RestClientProxyClassEmitter extends ClassEmitter {

		private static final Type BASE_TYPE = Type.getType(HttpClientInvocationHandler.class);
		/**
		 * Resolved once, from the first declared method named "invoke"; if none exists, class
		 * initialization fails with IllegalArgumentException.
		 */
		private static final MethodInfo INVOKER_METHOD_INFO = getInvokeSignature();

		private static MethodInfo getInvokeSignature() {
			final Method[] methods = HttpClientInvocationHandler.class.getDeclaredMethods();
			for (Method method : methods) {
				if ("invoke".equals(method.getName())) {
					return ReflectUtils.getMethodInfo(method);
				}
			}

			throw new IllegalArgumentException("can't be found invoke method");
		}

		public RestClientProxyClassEmitter(ClassVisitor v, String className, Class<?> restInterface) {
			super(v);

			final Type type = Type.getType(restInterface);

			// Java 7 bytecode, public, extends the handler and implements only the REST interface.
			super.begin_class(Constants.V1_7, Constants.ACC_PUBLIC, className, BASE_TYPE, new Type[]{type}, Constants.SOURCE_FILE);

			// Gives the class the no-argument constructor that firstInstance uses.
			EmitUtils.null_constructor(this);

			// getMethods on an interface also returns inherited interface methods, such as those
			// of BaseRest, so each one gets a body.
			Method[] methods = restInterface.getMethods();
			for (Method method : methods) {
				Signature sig = ReflectUtils.getSignature(method);
				CodeEmitter code = super.begin_method(Constants.ACC_PUBLIC, sig, ReflectUtils.getExceptionTypes(method));

				MethodInfo methodInfo = ReflectUtils.getMethodInfo(method);

				//invoke handler's invoke method
				code.load_this();
				// Pushes this method's Method object and an Object[] of the boxed arguments, then
				// calls the handler's invoke(Method, Object[]).
				EmitUtils.load_method(code, methodInfo);
				code.create_arg_array();
				code.invoke(INVOKER_METHOD_INFO, BASE_TYPE);

				if (void.class != method.getReturnType()) {
					// The Object result is cast to the declared return type, or unboxed for a
					// primitive one.
					code.unbox(sig.getReturnType());
				}

				// Void methods return here without using invoke's result.
				code.return_value();
				code.end_method();
			}
			end_class();
		}
	}
}
