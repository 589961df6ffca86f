/*
 * Resolves a code type to a remote REST service by matching it against the registered
 * RestServicePatternMatcherConfig entries, and wraps the result in a RestRemoteSelectCode. The
 * configs are kept in one list, which is re-sorted with OrderComparator every time configs are
 * added. getSelectCode walks that list in sorted order and asks doGetService for each config until
 * one of them yields a non-empty service. Ignore patterns only skip the config that declares them,
 * so a later config can still claim the same code type.
 */
package io.github.belrotra.smart.cq.selectcode.support;

import io.github.belrotra.smart.cq.selectcode.provider.SelectCodeProvider;
import io.github.belrotra.smart.cq.support.RestServicePatternMatcherConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.OrderComparator;
import org.springframework.core.Ordered;
import org.springframework.util.CollectionUtils;
import org.springframework.util.PatternMatchUtils;
import org.springframework.util.StringUtils;

/**
 * {@link SelectCodeProvider} 按照模式匹配原则查找。
 * @see PatternMatchUtils
 */
public class PatternMatcherRestRemoteSelectCodeProvider implements SelectCodeProvider, Ordered {

    /**
     * Defaults to 10000. Under Spring's Ordered contract a lower value ranks earlier, so this
     * provider ranks after the slash-delimiter provider, whose default is 10.
     */
    private int order = 10000;

    private List<RestServicePatternMatcherConfig> patternMatcherConfig = new ArrayList<>(5);

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public RestRemoteSelectCode getSelectCode(String codeType) {
        if (StringUtils.isEmpty(codeType) || patternMatcherConfig.isEmpty()) {
            return null;
        }
        String service = null;
        // The first config in sorted order that returns a non-empty service wins. For example, if
        // configs with order 1 and order 2 both map user*, codeType userList takes the service
        // from the order 1 config.
        for (RestServicePatternMatcherConfig config: patternMatcherConfig) {
            service = doGetService(config, codeType);
            if (!StringUtils.isEmpty(service)) {
                break;
            }
        }
        if (StringUtils.isEmpty(service)) {
            return null;
        }
        RestRemoteSelectCode sc = new RestRemoteSelectCode();
        sc.setCodeType(codeType);
        sc.setService(service);
        return sc;
    }

    /**
     * Within one config, an exact key match is checked first and wins. Otherwise every simple
     * pattern (with * wildcards) that matches overwrites the result, so the last matching entry in
     * map iteration order decides. Returns null when the patterns are empty or the codeType is
     * ignored.
     */
    private String doGetService(RestServicePatternMatcherConfig config, String codeType) {
        Map<String, String> patterns = config.getPatterns();
        if (CollectionUtils.isEmpty(patterns) || isIgnore(config, codeType)) {
            return null;
        }
        String service = null;
        for (Map.Entry<String, String> entry: patterns.entrySet()) {
            if (codeType.equals(entry.getKey())) {
                return entry.getValue();
            }
        }
        for (Map.Entry<String, String> entry: patterns.entrySet()) {
            if (PatternMatchUtils.simpleMatch(entry.getKey(), codeType)) {
                service = entry.getValue();
            }
        }
        return service;
    }

    /**
     * Returns true when any ignore pattern of this config matches. For example, ignore pattern
     * tmp* hides tmpUser from this config's patterns only, not from other configs.
     */
    private boolean isIgnore(RestServicePatternMatcherConfig config, String codeType) {
        List<String> ignorePatterns = config.getIgnorePatterns();
        if (ignorePatterns.isEmpty()) {
            return false;
        }
        for (String pattern: ignorePatterns) {
            if (PatternMatchUtils.simpleMatch(pattern, codeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Optional injection of every config bean. The incoming list is appended rather than replacing
     * the existing one, and the result is re-sorted, so configs added earlier through
     * addRestServicePatternMatcherConfig keep their place by order.
     */
    @Autowired(required = false)
    public void setPatternMatcherConfig(List<RestServicePatternMatcherConfig> patternMatcherConfig) {
        if (patternMatcherConfig != null) {
            this.patternMatcherConfig.addAll(patternMatcherConfig);
            OrderComparator.sort(this.patternMatcherConfig);
        }
    }

    /**
     * Adds one config, re-sorts the list and returns this so calls can be chained; a null config
     * is ignored.
     */
    public PatternMatcherRestRemoteSelectCodeProvider addRestServicePatternMatcherConfig(RestServicePatternMatcherConfig config) {
        if (config != null) {
            patternMatcherConfig.add(config);
            OrderComparator.sort(patternMatcherConfig);
        }
        return this;
    }
}
