/*
 * Runs a named bean's method synchronously in the given context and reports the outcome as an
 * ExecutionResult. exec looks up the bean and picks the overload taking one String when the
 * parameter has text, else the no-argument method, then invokes it and discards any return value.
 * Lookup, reflection and task failures all end in a result with success false and a message. Start
 * and end times are always set.
 */
package io.github.belrotra.smart.scheduling;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * 在服务的ApplicationContext中执行任务：调用指定bean的方法（无参数，或一个字符串参数），返回执行结果。
 */
public class SchedulerExecutionSupport {

	private final ApplicationContext applicationContext;

	public SchedulerExecutionSupport(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * 同步执行任务；任务抛出的异常记入结果，不向外抛出
	 */
	public ExecutionResult exec(ExecutionInfo info) {
		ExecutionResult result = new ExecutionResult();
		result.setStartTime(System.currentTimeMillis());
		try {
			Object bean = applicationContext.getBean(info.getBeanName());
			// A blank parameter counts as none, so " " selects the no-argument method.
			boolean hasParam = StringUtils.hasText(info.getParam());
			// findMethod also searches superclasses of the bean's runtime class.
			Method method = hasParam ? ReflectionUtils.findMethod(bean.getClass(), info.getMethodName(), String.class)
					: ReflectionUtils.findMethod(bean.getClass(), info.getMethodName());
			if (method == null) {
				throw new NoSuchMethodException(info.getBeanName() + "." + info.getMethodName());
			}
			// Lets non-public methods be invoked as well.
			ReflectionUtils.makeAccessible(method);
			if (hasParam) {
				method.invoke(bean, info.getParam());
			} else {
				method.invoke(bean);
			}
			result.setSuccess(true);
		} catch (Throwable ex) {
			// invoke wraps what the task throws in InvocationTargetException, so it is unwrapped.
			// A task throwing IllegalStateException("x") is reported as
			// "java.lang.IllegalStateException: x", and a null message reads as "null".
			Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
			result.setMessage(cause.getClass().getName() + ": " + cause.getMessage());
		}
		result.setEndTime(System.currentTimeMillis());
		return result;
	}

	/**
	 * 要执行的任务：bean名称、方法名称和可选的字符串参数
	 */
	public static class ExecutionInfo {
		private String beanName;
		private String methodName;
		private String param;

		public String getBeanName() {
			return beanName;
		}

		public void setBeanName(String beanName) {
			this.beanName = beanName;
		}

		public String getMethodName() {
			return methodName;
		}

		public void setMethodName(String methodName) {
			this.methodName = methodName;
		}

		public String getParam() {
			return param;
		}

		public void setParam(String param) {
			this.param = param;
		}
	}

	/**
	 * 执行结果：是否成功、失败原因、开始和结束时间（毫秒）
	 */
	public static class ExecutionResult {
		/**
		 * Stays false unless invoke returned normally.
		 */
		private boolean success;
		/**
		 * Null when the task succeeded.
		 */
		private String message;
		private long startTime;
		private long endTime;

		public boolean isSuccess() {
			return success;
		}

		public void setSuccess(boolean success) {
			this.success = success;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public long getStartTime() {
			return startTime;
		}

		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}

		public long getEndTime() {
			return endTime;
		}

		public void setEndTime(long endTime) {
			this.endTime = endTime;
		}
	}
}
