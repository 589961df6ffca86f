package io.github.belrotra.smart.web.client;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * service (or value), url, adapter and restTemplate together decide which proxy bean an injection
 * point shares with others.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
/**
 * 阐明该字段是一个 HTTP REST Client 客户端。如果 service 为空，则 value 也判定为 service
 * 
 */
public @interface Client {

	/**
	 * 对端服务的标识
	 * 
	 */
	String service() default "";

	/**
	 * 同 {@link #service()}
	 * 
	 */
	String value() default "";

	String key() default "";

	/**
	 * 基础URL
	 * 
	 */
	String url() default "";

	/**
	 * RestTemplate Bean 的名称
	 * 
	 */
	String restTemplate() default "";

	/**
	 * HttpClientAdapter Bean 的名称
	 * 
	 */
	String adapter() default "";

}
