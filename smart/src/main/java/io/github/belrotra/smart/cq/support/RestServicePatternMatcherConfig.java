/*
 * Collects which code-type patterns belong to which service, a list of patterns to ignore, and an
 * order value used for sorting. Pattern input can be newline-separated text, Properties, or direct
 * addPattern calls, and all of these end up in addPattern. addPattern splits the pattern list and
 * maps each pattern to the service. Ignore patterns are only ever appended.
 */
package io.github.belrotra.smart.cq.support;

import io.github.belrotra.smart.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.Ordered;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 模式匹配配置
 *
 */
public class RestServicePatternMatcherConfig implements Ordered {

    private int order;
    /**
     * Maps each single pattern to its service, the reverse of the input form, which is service to
     * pattern list.
     */
    private Map<String, String> patterns = new HashMap<>();
    private List<String> ignorePatterns = new ArrayList<>(0);

    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPatternConfigString(String patternConfig) {
        if (!StringUtils.isEmpty(patternConfig)) {
            Properties props = new Properties();
            // Each non-empty line is split at its first '=': for example, "svcA=A_*,B_*" gives key
            // svcA and value "A_*,B_*". Lines without '=' are skipped.
            String[] arrays = StringUtils.tokenizeToStringArray(patternConfig, "\n");
            for (String item: arrays) {
                String[] kvs = StringUtils.split(item, "=");
                if (kvs != null && kvs.length >= 2) {
                    props.setProperty(kvs[0], kvs[1]);
                }
            }
            // Going through Properties means a repeated service name keeps only its last line.
            setProperties(props);
        }
    }

    public void setProperties(Properties patternProperties) {
        if (patternProperties != null) {
            for (Object obj : patternProperties.keySet()) {
                String name = obj.toString();
                String value = patternProperties.getProperty(name);
                addPattern(name, value);
            }
        }
    }

    /**
     * 添加编码类型模式配置<br/>
     * @param service 服务名称
     * @param codeTypePatterns 编码类型模式
     * @return 本实例引用
     */
    public RestServicePatternMatcherConfig addPattern(String service,String codeTypePatterns) {
        if (!StringUtils.isEmpty(service) && !StringUtils.isEmpty(codeTypePatterns)) {
            String[] array = ResourceUtils.tokenizeToStringArray(codeTypePatterns);
            for (String item: array) {
                // If the same pattern appears for two services, the one added later replaces the
                // earlier mapping.
                patterns.put(item, service);
            }
        }
        return this;
    }

    public RestServicePatternMatcherConfig addIgnorePattern(String codeTypePatterns) {
        // Appends to the existing ignore list instead of replacing it.
        setIgnorePatterns(codeTypePatterns);
        return this;
    }

    public void setIgnorePatterns(String ignorePatterns) {
        if (!StringUtils.isEmpty(ignorePatterns)) {
            String[] arrays = ResourceUtils.tokenizeToStringArray(ignorePatterns);
            setIgnorePatterns(Arrays.asList(arrays));
        }
    }

    public void setIgnorePatterns(List<String> ignorePatterns) {
        if (!CollectionUtils.isEmpty(ignorePatterns)) {
            // Adds to the list without removing duplicates.
            this.ignorePatterns.addAll(ignorePatterns);
        }
    }

    /**
     * Returns the live map, so changes made by the caller affect this config.
     */
    public Map<String, String> getPatterns() {
        return patterns;
    }


    public List<String> getIgnorePatterns() {
        return ignorePatterns;
    }
}
