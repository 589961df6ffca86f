/*
 * Finds named SQL queries on the classpath on first request, turns them into QueryDefinition
 * objects and keeps them in a list. It then hands out per-call definitions with their templates
 * filled in. A name is searched in each configured base package and then with a null package,
 * trying the .sql, .hbm.xml and .xml extensions in that order. A sibling _COUNT file supplies the
 * count query, and the text is prepared for SpEL with #{ } templates. getQuery evaluates those
 * templates against the caller's parameters and the current user, then trims the result.
 */
package io.github.belrotra.smart.data.query;

import io.github.belrotra.smart.bean.SpringExpressionBean;
import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.data.utils.QueryUtils;
import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.utils.BeanUtils;
import io.github.belrotra.smart.utils.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class QueryLoaderImplementor implements QueryLoader, BeanFactoryAware, EnvironmentAware {
    protected static final Log LOG = LogFactory.getLog(QueryLoader.class);

    /**
     * 已经加载的 SQL 语句定义列表
     */
    private List<QueryDefinition> queryDefinitions = new CopyOnWriteArrayList<>();
    /**
     * sql 文件 base package
     */
    private String[] basePackages = new String[0];


    private BeanFactory beanFactory;
    private SpringExpressionBean expressionBean;

    /**
     * When true, getQuery passes the raw query and the parameters to
     * QueryUtils.processOfficeCodeQuery before evaluating templates.
     */
    private boolean enableOfficeCodeCheck = true;

    private boolean loaded(String name) {
        QueryDefinition qd = new QueryDefinition();
        qd.setName(name);
        return queryDefinitions.indexOf(qd) > -1;
    }

    @Override
    public boolean exists(String queryName) {
        // A miss loads from the classpath and caches the result on success. A name that is not
        // found is not remembered, so each call searches again.
        if (!loaded(queryName)) {
            QueryDefinition definition = loadQueryDefinition(queryName);
            return definition != null;
        }
        return true;
    }

    @Override
    @NonNull
    public QueryDefinition getRawQuery(String queryName) {
        if (!exists(queryName)) {
            throw new IllegalArgumentException("No query be found for " + queryName);
        }
        QueryDefinition qd = new QueryDefinition();
        qd.setName(queryName);
        int idx = queryDefinitions.indexOf(qd);
        // getQuery overwrites the name, query and count query on the object returned here, so it
        // works on the value of copy() rather than on the cached entry.
        return queryDefinitions.get(idx).copy();
    }

    @Override
    public QueryDefinition getQuery(Object condition) {
        Assert.notNull(condition, "condition object can't be null");

        String queryName = getQueryName(condition.getClass());
        return getQuery(queryName, BeanUtils.toMap(condition));
    }

    @Override
    public QueryDefinition getQuery(String queryName, Map<String, Object> parameters) {
        QueryDefinition raw = getRawQuery(queryName);
        String query = raw.getQuery();
        String countQuery = raw.getCountQuery();

        // The check sees the unevaluated query text, before any template is filled in.
        if (enableOfficeCodeCheck) {
            QueryUtils.processOfficeCodeQuery(query, parameters);
        }

        // Without expressions, the stored strings are returned as loaded. Results that evaluate to
        // null stay null rather than being trimmed.
        if (raw.queryExpression != null || raw.countQueryExpression != null) {
            Map<String, Object> params = getParameter(parameters);
            // expressionBean is non-null here: a definition only gets an expression after
            // getExpressionBean has created the bean during loading.
            StandardEvaluationContext ctx = expressionBean.getEvaluationContext();
            if (raw.queryExpression != null) {
                query = raw.queryExpression.getValue(ctx, params, String.class);
                if (query != null) {
                    query = QueryUtils.trimLine(query);
                }
            }
            if (raw.countQueryExpression != null) {
                countQuery = raw.countQueryExpression.getValue(ctx, params, String.class);
                if (countQuery != null) {
                    countQuery = QueryUtils.trimLine(countQuery);
                }
            }
        }

        raw.setName(queryName);
        raw.setQuery(query);
        raw.setCountQuery(countQuery);

        return raw;
    }

    private Map<String, Object> getParameter(Map<String, Object> parameters) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("arg", parameters);
        Object user = Context.getCurrentUser();
        // An empty UserSessionModel is used when there is no current user, so templates always see
        // a non-null user entry.
        if (user == null) {
            user = new UserSessionModel();
        }
        params.put("user", user);
        return params;
    }

    @Override
    public String getQueryName(Class<?> conditionClass) {
        return QueryUtils.getSqlQueryName(conditionClass);
    }

    protected QueryDefinition loadQueryDefinition(String queryName) {
        QueryDefinition definition = null;
        // The first package that yields a definition wins; the null-package search runs only when
        // none did.
        if (basePackages != null && basePackages.length > 0) {
            for (String pkg : basePackages) {
                definition = loadQueryDefinition(pkg, queryName);
                if (definition != null) {
                    break;
                }
            }
        }

        if (definition == null) {
            definition = loadQueryDefinition((String) null, queryName);
        }

        // Added at most once per equal definition. The list is copy-on-write, so concurrent
        // readers see either the old list or the new one.
        if (definition != null && !queryDefinitions.contains(definition)) {
            queryDefinitions.add(definition);
        }

        return definition;
    }

    protected QueryDefinition loadQueryDefinition(String packageName, String queryName) {
        List<Resource> resources = ResourceUtils.getResources(packageName, queryName.concat(".sql"));

        if (resources.isEmpty()) {
            resources = ResourceUtils.getResources(packageName, queryName.concat(".hbm.xml"));
        }

        if (resources.isEmpty()) {
            resources = ResourceUtils.getResources(packageName, queryName.concat(".xml"));
        }

        if (resources.isEmpty()) {
            return null;
        }

        // More than one match counts as ambiguous: the paths are logged and an
        // IllegalArgumentException is raised. A path that can't be resolved is left out of the
        // message.
        if (resources.size() > 1) {
            StringBuilder msgBuilder = new StringBuilder("Duplicate query names:\n");
            for (Resource res : resources) {
                try {
                    msgBuilder.append(ResourceUtils.getResourcePath(res)).append('\n');
                } catch (Exception ignored) {
                }
            }
            LOG.error(msgBuilder);
            throw new IllegalArgumentException(msgBuilder.toString());
        }

        return loadQueryDefinition(resources.get(0), queryName);
    }

    protected QueryDefinition loadQueryDefinition(Resource res, String queryName) {
        // The Item and Condition classes are derived from the resource URL and are null when no
        // such class loads.
        Class<?> itemClass = getResourceClass(res, "Item");
        Class<?> conditionClass = getResourceClass(res, "Condition");

        QueryDefinition definition = new QueryDefinition();
        String query = readContent(res);

        // The count query gets the same conversion. Each text becomes a parsed expression only
        // when isTemplate accepts it.
        query = QueryUtils.parseNameSqlForSPEL(query);

        String countQuery = getCountQuery(res);
        SpringExpressionBean expressionBean = getExpressionBean();

        if (!StringUtils.isEmpty(countQuery)) {
            countQuery = QueryUtils.parseNameSqlForSPEL(countQuery);
            definition.setCountQuery(countQuery);
            if (expressionBean.isTemplate(countQuery)) {
                definition.countQueryExpression = expressionBean.parseExpression(countQuery);
            }
        }

        definition.setName(queryName);
        definition.setQuery(query);

        if (expressionBean.isTemplate(query)) {
            definition.queryExpression = expressionBean.parseExpression(query);
        }
        if (conditionClass != null) {
            definition.setConditionClass(conditionClass.getName());
        }

        if (itemClass != null) {
            definition.setItemClass(itemClass.getName());
        }

        return definition;
    }

    private String readContent(Resource res) {
        try {
            // Lower-casing lets .XML files take the XML branch too, as .hbm.xml files do. A
            // missing file name becomes empty and is read as plain text. Any failure becomes an
            // IllegalArgumentException.
            String filename = res.getFilename();
            if (filename != null) {
                filename = filename.toLowerCase();
            } else {
                filename = "";
            }
            return readContent(res.getInputStream(), filename);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private String readContent(InputStream is, String filename) throws Exception {
        String query = null;
        try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            if (filename.endsWith(".xml")) {
                DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder();
                // The resolver returns an empty source for every external entity, so DOCTYPE
                // references are not fetched.
                docBuilder.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                        return new InputSource(new StringReader(""));
                    }
                });
                Document doc = docBuilder.parse(new InputSource(reader));
                Element root = doc.getDocumentElement();
                NodeList nodes = root.getElementsByTagName("sql-query");
                // Only the first sql-query element's text is used; a document without one yields
                // null.
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        query = DomUtils.getTextValue((Element) node);
                        break;
                    }
                }
            } else {
                query = readToString(reader);
            }
        }
        return query;
    }

    private String getCountQuery(Resource res) {
        try {
            // The text after the last dot of the URL is replaced: OrderQuery.sql becomes
            // OrderQuery_COUNT.sql, and OrderQuery.hbm.xml becomes OrderQuery.hbm_COUNT.xml. A
            // missing file or any other error gives null, meaning no count query.
            String str = res.getURL().toExternalForm();
            String filename = BeanUtils.ifnull(res.getFilename(), "").toLowerCase();
            int idx = str.lastIndexOf('.');
            str = str.substring(0, idx)
                    + (filename.endsWith(".xml") ? "_COUNT.xml" : "_COUNT.sql");
            URL url = new URL(str);
            return readContent(url.openStream(), filename);
        } catch (Exception ex) {
            return null;
        }
    }

    private Class<?> getResourceClass(Resource res, String suffix) {
        try {
            String str = res.getURL().toExternalForm();
            String clsName = pathToClassName(str, suffix);
            if (clsName == null) {
                return null;
            }
            return Class.forName(clsName);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 将 sql 文件路径转换为对应的java class名称
     *
     * @param path   查找位置
     * @param suffix 添加后缀
     * @return 将路径名称替换为类名称
     */
    private static String pathToClassName(String path, String suffix) {
        // Example: .../classes/com/mcbs/order/OrderQuery.sql with suffix Item gives
        // com.mcbs.order.OrderQueryItem. The leading slash is skipped, and the cut keeps the five
        // letters of Query. Paths without /com/mcbs or Query. give null.
        int idx = path.indexOf("/com/mcbs");
        if (idx == -1) {
            return null;
        }
        idx++;
        // 类名截止到 "Query" 结尾
        int end = path.indexOf("Query.");
        if (end == -1) {
            return null;
        }
        end += 5;

        String cls = path.substring(idx, end);
        int len1 = cls.length();
        int len2 = suffix.length();
        char[] buffer = new char[cls.length() + suffix.length()];
        for (int i = 0; i < len1; i++) {
            char ch = cls.charAt(i);
            buffer[i] = ch == '/' ? '.' : ch;
        }
        for (int i = 0; i < len2; i++) {
            buffer[i + len1] = suffix.charAt(i);
        }

        return new String(buffer);
    }

    private String readToString(Reader reader) throws IOException {
        // Reads in 1024-character chunks until the reader reports the end of the stream.
        char[] buffer = new char[1024];
        StringBuilder out = new StringBuilder();
        int bytesRead = -1;

        while ((bytesRead = reader.read(buffer)) != -1) {
            out.append(buffer, 0, bytesRead);
        }

        return out.toString();
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    public SpringExpressionBean getExpressionBean() {
        // Created lazily with the bean factory present at that moment; a later setBeanFactory does
        // not reach a bean that already exists.
        if (expressionBean == null) {
            expressionBean = new SpringExpressionBean("#{", "}", false);
            expressionBean.setBeanFactory(beanFactory);
        }
        return expressionBean;
    }

    @Override
    public void setEnvironment(Environment environment) {
        // sys.basePackage is a comma-separated list; an empty or missing value keeps the current
        // packages.
        String pkgs = environment.getProperty("sys.basePackage");
        if (!StringUtils.isEmpty(pkgs)) {
            this.basePackages = StringUtils.tokenizeToStringArray(pkgs, ",");
        }
    }

    /**
     * Null is accepted: loadQueryDefinition then searches only with a null package.
     */
    public void setBasePackages(String[] basePackages) {
        this.basePackages = basePackages;
    }

    public boolean isEnableOfficeCodeCheck() {
        return enableOfficeCodeCheck;
    }

    public void setEnableOfficeCodeCheck(boolean enableOfficeCodeCheck) {
        this.enableOfficeCodeCheck = enableOfficeCodeCheck;
    }

}
