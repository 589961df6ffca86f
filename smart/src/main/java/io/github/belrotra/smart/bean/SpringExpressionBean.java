/*
 * Parses SpEL templates, optionally caching them by text, and hands out evaluation contexts to run
 * them against; the bean factory is optional and only affects contexts built after it is set.
 */
package io.github.belrotra.smart.bean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.Expression;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * SpEL 模板解析: 模板中 prefix 与 suffix 之间的文本是表达式, 其余文本原样输出
 */
public class SpringExpressionBean {

	private final SpelExpressionParser parser = new SpelExpressionParser();
	private final TemplateParserContext parserContext;
	private final String prefix;
	/**
	 * Parsed expressions by text, when caching was asked for.
	 */
	private final Map<String, Expression> cache;
	private BeanFactory beanFactory;

	public SpringExpressionBean(String prefix, String suffix, boolean cacheable) {
		this.prefix = prefix;
		this.parserContext = new TemplateParserContext(prefix, suffix);
		// With caching off the map is null and each parse starts from scratch.
		this.cache = cacheable ? new ConcurrentHashMap<>() : null;
	}

	public void setBeanFactory(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	public boolean isTemplate(String text) {
		// Only the prefix is looked for, so a text with the prefix but no suffix still counts as a
		// template.
		return text != null && text.contains(prefix);
	}

	public Expression parseExpression(String template) {
		if (cache == null) {
			return parser.parseExpression(template, parserContext);
		}
		// computeIfAbsent parses a given text at most once; if parsing throws, no entry is stored
		// and the next call tries again. Entries are never evicted.
		return cache.computeIfAbsent(template, t -> parser.parseExpression(t, parserContext));
	}

	/**
	 * Map roots are read by key (root.key), and @name refers to a bean of the bean factory.
	 */
	public StandardEvaluationContext getEvaluationContext() {
		// Each call builds a fresh context, so variables set during one evaluation do not carry
		// into the next.
		StandardEvaluationContext context = new StandardEvaluationContext();
		context.addPropertyAccessor(new MapAccessor());
		if (beanFactory != null) {
			context.setBeanResolver(new BeanFactoryResolver(beanFactory));
		}
		return context;
	}

}
