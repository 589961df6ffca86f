/*
 * Decides, per table name, whether office_code filtering applies. A name is first checked against
 * two memo lists of names already decided, then against the exclude patterns, then against the
 * include patterns. Each pattern hit is remembered in the matching memo list. Exclusion wins over
 * inclusion, and a name that matches no pattern is refused without being remembered, so it is
 * matched again on every call.
 */
package io.github.belrotra.smart.data.officecode;

import io.github.belrotra.smart.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.PatternMatchUtils;
import org.springframework.util.StringUtils;

/**
 * 表 office_code 自动注入配置
 */
public class OfficeCodeInjectionConfig {
    /**
     * 需要进行 office_code 注入的模式
     */
    private String[] injectIncludePatterns = new String[0];
    /**
     * 排除 office_code 注入的模式
     */
    private String[] injectExcludePatterns = new String[0];

    /**
     * Memo lists filled by canInject; only pattern hits land here, through the synchronized add
     * methods, which skip duplicates.
     */
    private List<String> injectIncludes = new ArrayList<>();
    private List<String> injectExcludes = new ArrayList<>();

    /**
     * 根据 tableName 判断是否可进行注入
     *
     * @param tableName 表名
     * @return 可进行注入返回 true, 否则返回 false
     */
    public boolean canInject(String tableName) {
        String name = tableName;
        if (name == null) {
            return false;
        }
        // An empty string throws here, since charAt(0) has no character to read; only quoted names
        // ("name" or `name`) are lower-cased at this step.
        char quote = name.charAt(0);
        if (quote == '"' || quote == '`') {
            // 去掉首尾的引号
            int end = name.length() > 1 && name.charAt(name.length() - 1) == quote ? name.length() - 1 : name.length();
            name = name.substring(1, end).toLowerCase();
        }

        if (injectExcludes.contains(name)) {
            return false;
        }
        if (injectIncludes.contains(name)) {
            return true;
        }
        // Exact equality is tried before the '*' wildcard match. With include t_* and exclude
        // t_log*, t_log_a is refused and cached as excluded, while t_order is accepted and cached
        // as included.
        for (String pattern : injectExcludePatterns) {
            if (pattern.equals(name) || PatternMatchUtils.simpleMatch(pattern, name)) {
                addExcludes(name);
                return false;
            }
        }
        for (String pattern : injectIncludePatterns) {
            if (pattern.equals(name) || PatternMatchUtils.simpleMatch(pattern, name)) {
                addIncludes(name);
                return true;
            }
        }
        return false;
    }

    private synchronized void addExcludes(String tableName) {
        if (!injectExcludes.contains(tableName)) {
            injectExcludes.add(tableName);
        }
    }

    private synchronized void addIncludes(String tableName) {
        if (!injectIncludes.contains(tableName)) {
            injectIncludes.add(tableName);
        }
    }

    /**
     * 设置包含 office_code 的模式
     */
    public void setIncludePatterns(String includePatterns) {
        // A null or empty value keeps the previous patterns. The memo lists are not cleared, so
        // names already decided keep their earlier answer.
        if (!StringUtils.isEmpty(includePatterns)) {
            this.injectIncludePatterns = ResourceUtils.tokenizeToStringArray(includePatterns);
        }
    }

    /**
     * 设置排除 office_code 的模式
     */
    public void setExcludePatterns(String excludePatterns) {
        if (!StringUtils.isEmpty(excludePatterns)) {
            this.injectExcludePatterns = ResourceUtils.tokenizeToStringArray(excludePatterns);
        }
    }

}
