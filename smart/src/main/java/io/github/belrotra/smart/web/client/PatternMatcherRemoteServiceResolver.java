/*
 * Maps a client interface's fully qualified name to a remote service name using configured
 * patterns, unless one of the ignore patterns matches that name. Matching tries an exact name
 * first, then the longest key that is a plain prefix of the name, then the longest key that
 * matches as a PatternMatchUtils wildcard. Patterns come from setPatternConfigString,
 * setProperties or addServicePatterns, all of which end in addServicePatterns, and it returns null
 * when nothing matches.
 */
package io.github.belrotra.smart.web.client;

import io.github.belrotra.smart.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.Ordered;
import org.springframework.util.CollectionUtils;
import org.springframework.util.PatternMatchUtils;
import org.springframework.util.StringUtils;

public class PatternMatcherRemoteServiceResolver implements RemoteServiceResolver {
    /**
     * Keyed by pattern, with the service name as value; adding the same pattern again for another
     * service replaces the earlier service.
     */
    private Map<String, String> patterns = new HashMap<>();
    private List<String> ignorePatterns = new ArrayList<>(0);

    @Override
    public int getOrder() {
        // The lowest precedence, so any resolver with a smaller order value is placed before it.
        return Ordered.LOWEST_PRECEDENCE;
    }

    @Override
    public String resolve(ClientInvocationContext context) {
        if (patterns.isEmpty() || isIgnore(context)) {
            return null;
        }

        String restInterface = context.getRestInterface().getName();
        // An exact name wins, then the longest matching prefix, then the longest matching pattern.
        String matched = null;
        for (Map.Entry<String, String> entry : this.patterns.entrySet()) {
            if (restInterface.equals(entry.getKey())) {
                return entry.getValue();
            }
            // For example, with keys "com.a" mapped to svcA and "com.a.b" mapped to svcB, the
            // interface com.a.b.Foo resolves to svcB because the longer prefix wins.
            if (restInterface.startsWith(entry.getKey()) && (matched == null || entry.getKey().length() > matched.length())) {
                matched = entry.getKey();
            }
        }
        if (matched != null) {
            return this.patterns.get(matched);
        }
        // Reached only when no prefix matched, so matched is null at the start; keys containing
        // "*" are tried as wildcards against the full name.
        for (Map.Entry<String, String> entry : this.patterns.entrySet()) {
            if (PatternMatchUtils.simpleMatch(entry.getKey(), restInterface) && (matched == null || entry.getKey().length() > matched.length())) {
                matched = entry.getKey();
            }
        }
        return matched == null ? null : this.patterns.get(matched);
    }

    private boolean isIgnore(ClientInvocationContext context) {
        if (ignorePatterns.isEmpty()) {
            return false;
        }

        String restInterface = context.getRestInterface().getName();
        for (String pattern : ignorePatterns) {
            if (PatternMatchUtils.simpleMatch(pattern, restInterface)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each line has the form "service=patterns"; lines without '=' are skipped because
     * StringUtils.split returns null for them, and only the text after the first '=' is used as
     * the value.
     */
    public void setPatternConfigString(String patternConfig) {
        if (!StringUtils.isEmpty(patternConfig)) {
            Properties props = new Properties();
            String[] arrays = StringUtils.tokenizeToStringArray(patternConfig, "\n");
            if (arrays != null) {
                // Expect array of "key=val" strings.
                for (String item : arrays) {
                    String[] kvs = StringUtils.split(item, "=");
                    if (kvs != null) {
                        props.setProperty(kvs[0], kvs[1]);
                    }
                }
            }
            setProperties(props);
        }
    }

    /**
     * Each property name is a service, and its value is the list of patterns for that service.
     */
    public void setProperties(Properties patternProperties) {
        if (patternProperties != null) {
            for (Object obj : patternProperties.keySet()) {
                String name = obj.toString();
                String value = patternProperties.getProperty(name);
                addServicePatterns(name, value);
            }
        }
    }

    /**
     * The patterns string is split by ResourceUtils.tokenizeToStringArray, and each token is
     * mapped to the service. The call does nothing if either argument is empty, and returns this
     * so calls can be chained.
     */
    public PatternMatcherRemoteServiceResolver addServicePatterns(String service, String patterns) {
        if (!StringUtils.isEmpty(service) && !StringUtils.isEmpty(patterns)) {
            String[] array = ResourceUtils.tokenizeToStringArray(patterns);
            for (String item : array) {
                this.patterns.put(item, service);
            }
        }
        return this;
    }

    public void setIgnorePatterns(String ignorePatterns) {
        if (!StringUtils.isEmpty(ignorePatterns)) {
            String[] arrays = ResourceUtils.tokenizeToStringArray(ignorePatterns);
            setIgnorePatterns(Arrays.asList(arrays));
        }
    }

    /**
     * Adds to the existing ignore list rather than replacing it.
     */
    public void setIgnorePatterns(List<String> ignorePatterns) {
        if (!CollectionUtils.isEmpty(ignorePatterns)) {
            this.ignorePatterns.addAll(ignorePatterns);
        }
    }
}
