package io.github.belrotra.smart.rabbit.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于初始化队列、消费者次数与消息类型，跟订阅绑定的消费者监听器一起使用
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RabbitConsumer {
    /**
     * 队列名称，必填
     *
     * @return 队列名称
     */
    String queue();

    /**
     * 队列是否持久化
     *
     * @return 是否持久化
     */
    boolean durable() default true;

    /**
     * 队列从属于连接，true下当连接断开时，该队列终止生命周期
     *
     * @return 是否排他
     */
    boolean exclusive() default false;

    /**
     * 自动清除，当消费后自动删除队列，慎用
     *
     * @return 是否自动删除
     */
    boolean autoDelete() default false;

    /**
     * 消息转发器名称
     *
     * @return 转发器名称
     */
    String exchange();

    /**
     * 服务编码
     *
     * @return 服务编码
     */
    String sysCode();

    /**
     * 转发器类型
     * <p>
     * direct(路由模式) - 跟routingKeys一起使用，消息跟指定routingkey的队列绑定，消息routingKeys跟队列绑定的routingKeys相匹配<br>
     * topic(主题模式) - 跟routingKeys一起使用，通配符类似@see {@link java.util.regex.Pattern}，消息跟队列routingKeys精确匹配或通配符模式<br>
     * headers() routingKeys+consumerArguments一起使用，跟队列中routingKeys+consumerArguments匹配
     *
     * @return 转发器类型
     */
    String type() default "fanout";

    /**
     * 路由
     *
     * @return 路由
     */
    String[] routingKeys() default {};

    /**
     * 消息存活时间,默认为0，表示永久，单位毫秒
     *
     * @return 消息存活时间
     */
    long ttl() default 0;

    /**
     * 队列存活时间,默认为0，表示永久,单位毫秒
     *
     * @return 队列存活时间
     */
    long expires() default 0;

    /**
     * 最大重试次数
     *
     * @return 最大重试次数
     */
    int maxConsumeCounter() default 10;
}
