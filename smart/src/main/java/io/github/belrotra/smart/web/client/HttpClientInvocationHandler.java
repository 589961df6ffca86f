/*
 * Turns each call on a generated proxy of a REST interface into one RestTemplate request. invoke
 * packs the call into a ClientInvocationContext, asks the ClientAdapter for the URL and HTTP
 * method, and picks a request callback: RestRequestCallbackV2 when the interface extends BaseRest,
 * HttpRequestCallback otherwise. It appends the callback's query string to the URL and passes the
 * callback and a GenericMethodResultExtractor to RestTemplate.execute. Every callback first copies
 * @HeaderParam and @RequestHeader arguments into headers, then writes its own body.
 * setClientAdapter, setBeanName and setRestInterface must run before invoke, and calls declared by
 * Object are answered locally.
 */
package io.github.belrotra.smart.web.client;

import io.github.belrotra.smart.json.JSON;
import io.github.belrotra.smart.utils.BeanUtils;
import io.github.belrotra.smart.web.rest.BaseRest;
import io.github.belrotra.smart.web.rest.RestClient;
import io.github.belrotra.smart.web.rest.support.HeaderParam;
import io.github.belrotra.smart.web.utils.HttpUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.RestTemplate;

/**
 * restful请求实现
 *
 */
public class HttpClientInvocationHandler implements RestClient, BeanNameAware {

    /**
     * Supplies both the request mapping and the RestTemplate on every call, so invoke fails with a
     * NullPointerException if it was never set.
     */
    private ClientAdapter clientAdapter;


    private String beanName;
    /**
     * Set only through setRestInterface, which also derives isRest from it.
     */
    private Class<?> restInterface;
    //是否继承BaseRest,继承则为true
    private boolean isRest;


    /**
     * Interface methods become HTTP requests, and methods declared by Object are run on this
     * handler itself.
     */
    public Object invoke(Method method, Object[] args) throws Throwable {
        if (!Object.class.equals(method.getDeclaringClass())) {
            // The context gives the adapter everything it needs to resolve the mapping: interface,
            // method, bean name, arguments and the BaseRest flag.
            ClientInvocationContext context = new ClientInvocationContext();
            context.setRestInterface(restInterface);
            context.setRestMethod(method);
            context.setRestBeanName(beanName);
            context.setArguments(args);
            context.setRest(isRest);

            RequestMappingInfo requestMappingInfo = clientAdapter.getRequestMappingInfo(context);

            RestTemplate restTemplate = clientAdapter.getRestTemplate();

            HttpMethod httpMethod = method(requestMappingInfo);
            // The BaseRest flag picks the wire format: a binary argument body for BaseRest
            // interfaces, or parsed parameters, query string and body for plain HTTP ones.
            ParamsRequestCallback request = isRest ? new RestRequestCallbackV2(method, httpMethod, args)
                    : new HttpRequestCallback(method, httpMethod, args);

            // Must follow the callback's construction, because HttpRequestCallback parses the
            // arguments in its constructor and only then can report a query string.
            String url = url(requestMappingInfo, request);

            GenericMethodResultExtractor resultExtractor = new GenericMethodResultExtractor(method, isRest, args);

            // RestRequestCallbackV2 reports null path variables, so an empty map is put in their
            // place before RestTemplate expands the URL template.
            return restTemplate.execute(url, httpMethod, request, resultExtractor,
                    BeanUtils.ifnull(request.getPathVariables(), Collections.emptyMap()));
        } else {
            String methodName = method.getName();
            // toString gets a fixed description; any other Object method is looked up by name and
            // parameter types on this object's class and invoked on this handler.
            if ("toString".equals(methodName)) {
                return new StringBuilder("RestClient proxy for [")
                        .append(beanName).append("] to [")
                        .append(restInterface).append("]").toString();
            }

            Method m = getClass().getMethod(methodName, method.getParameterTypes());
            return m.invoke(this, args);
        }
    }

    /**
     * Drops one leading slash and appends the callback's query string with '?' or '&'. Example:
     * "/user/get?x=1" with query "id=5" becomes "user/get?x=1&id=5", and a null or empty query
     * leaves the URL as is.
     */
    private String url(RequestMappingInfo requestMappingInfo, ParamsRequestCallback request) {
        String url = requestMappingInfo.url();
        if (url != null && url.charAt(0) == '/') {
            url = url.substring(1);
        }
        String queryStr = request.getQueryString();
        if (!StringUtils.isEmpty(queryStr)) {
            StringBuilder builder = new StringBuilder(url);
            if (url.indexOf('?') == -1) {
                builder.append('?');
            } else {
                builder.append('&');
            }
            builder.append(queryStr);
            url = builder.toString();
        }
        return url;
    }

    private HttpMethod method(RequestMappingInfo requestMappingInfo) {
        return requestMappingInfo.method();
    }

    public ClientAdapter getClientAdapter() {
        return clientAdapter;
    }

    public void setClientAdapter(ClientAdapter clientAdapter) {
        this.clientAdapter = clientAdapter;
    }


    public String getBeanName() {
        return beanName;
    }

    /**
     * Keeps the first non-empty name, so the name given by createRestClientProxy is not
     * overwritten by a later setBeanName call.
     */
    @Override
    public void setBeanName(String beanName) {
        if (StringUtils.isEmpty(this.beanName)) {
            this.beanName = beanName;
        }
    }

    /**
     * Shared header handling for all callbacks; subclasses call super.doWithRequest before setting
     * their own headers or writing a body.
     */
    private static abstract class BaseParamsRequestCallback implements ParamsRequestCallback {

        protected Object[] args;
        protected Method method;

        public BaseParamsRequestCallback(Method method, Object[] args) {
            this.args = args;
            this.method = method;
        }

        @Override
        public void doWithRequest(ClientHttpRequest request) throws IOException {
            // SimpleRestClient passes no method, so there are no annotated parameters to read.
            if (args == null || args.length == 0 || method == null)
                return;

            // Parameter annotations are indexed like args, so annsArray[i] describes args[i].
            Annotation[][] annsArray = method.getParameterAnnotations();
            if (annsArray == null || annsArray.length == 0)
                return;

            HttpHeaders headers = request.getHeaders();
            for (int i = 0; i < annsArray.length; i++) {
                Annotation[] anns = annsArray[i];
                if (anns == null || anns.length <= 0)
                    continue;
                // Null or empty-string arguments add no header.
                if (StringUtils.isEmpty(args[i]))
                    continue;
                for (int j = 0; j < anns.length; j++) {
                    Annotation ann = anns[j];
                    if (ann instanceof HeaderParam) {
                        String name = ((HeaderParam) ann).value();
                        if (!StringUtils.isEmpty(name))
                            headers.set(name, args[i].toString());
                    } else if (ann instanceof RequestHeader) {
                        // A @RequestHeader's name goes through BeanUtils.ifnull with value() as
                        // the alternative; an empty result adds no header.
                        String name = BeanUtils.ifnull(((RequestHeader) ann).name(), ((RequestHeader) ann).value());
                        if (!StringUtils.isEmpty(name))
                            headers.set(name, args[i].toString());
                    }
                }
            }
        }

    }

    /**
     * Parses the arguments once, in the constructor, with ParameterParser: parseGet for GET,
     * parsePost for every other method. Path variables, query string, content type and body are
     * then all read from that parser.
     */
    private static class HttpRequestCallback extends BaseParamsRequestCallback implements ParamsRequestCallback {

        private ParameterParser parser;
        private HttpMethod httpMethod;

        public HttpRequestCallback(Method method, HttpMethod httpMethod, Object[] args) {
            super(method, args);
            this.httpMethod = httpMethod;

            parser = new ParameterParser(method, args);
            if (HttpMethod.GET.equals(httpMethod))
                parser.parseGet();
            else
                parser.parsePost();
        }

        @Override
        public Map<String, ?> getPathVariables() {
            return parser.getPathVars();
        }

        @Override
        public String getQueryString() {
            return parser.buildUriVars();
        }

        @Override
        public void doWithRequest(ClientHttpRequest request) throws IOException {
            // Annotation headers and Content-Type are set before getBody is touched, because some
            // ClientHttpRequest implementations send the headers as soon as the body stream is
            // opened.
            super.doWithRequest(request);
            String contentType = parser.getContentType();
            if (!StringUtils.isEmpty(contentType))
                request.getHeaders().set("Content-Type", contentType);
            if (!HttpMethod.GET.equals(httpMethod)) {
                byte[] body = parser.getBody();
                if (body != null && body.length > 0) {
                    request.getBody().write(body);
                }
            }
        }
    }

    /**
     * Writes the arguments as a binary body; a GET request carries no body, so its arguments are
     * not sent.
     */
    public static class RestRequestCallbackV2 extends BaseParamsRequestCallback implements ParamsRequestCallback {

        /**
         * Only used to skip the body for GET.
         */
        private HttpMethod httpMethod;

        public RestRequestCallbackV2(Method method, HttpMethod httpMethod, Object[] args) {
            super(method, args);
            this.httpMethod = httpMethod;
        }

        @Override
        public void doWithRequest(ClientHttpRequest request) throws IOException {
            super.doWithRequest(request);

            HttpHeaders headers = request.getHeaders();
            // Marks the binary format as version "2"; RestRequestCallback sends "1" in the same
            // header.
            headers.set(HttpClientUtils.X_REST_CLIENT_REQUEST, "2");

            if (HttpMethod.GET.equals(httpMethod)) {
                //无需操作
            } else {
                if (args != null && args.length > 0) {
                    DataOutputStream dataStream = new DataOutputStream(request.getBody());
                    BinaryRestParameterWriter writer = new BinaryRestParameterWriter();
                    // Each argument is written with its own index, so skipping a null does not
                    // shift the positions of later arguments.
                    for (int i = 0; i < args.length; i++) {
                        Object arg = args[i];
                        if (arg == null) {
                            continue;
                        }
                        // The server reads a parameter declared as Object (or a type variable)
                        // as JSON, so its value is sent as JSON text.
                        writer.serialize(dataStream, method != null && method.getParameterTypes()[i] == Object.class ? JSON.serialize(arg) : arg, i);
                    }
                }
            }
        }

        @Override
        public Map<String, ?> getPathVariables() {
            // invoke replaces this null with an empty map.
            return null;
        }

        @Override
        public String getQueryString() {
            // A null query string makes url() append nothing.
            return null;
        }
    }

    /**
     * Encodes each non-null argument as a string keyed by its index: a Class by its name, a simple
     * value by conversion, anything else as JSON. Example: args (5, null, "a b") give {"0"="5",
     * "2"="a b"}.
     */
    private static class RestRequestCallback extends BaseParamsRequestCallback implements ParamsRequestCallback {

        private HttpMethod httpMethod;
        private Map<String, String> vars;

        public RestRequestCallback(Method method, HttpMethod httpMethod, Object[] args) {
            super(method, args);

            if (args != null) {
                vars = new HashMap<>();
                final int len = args.length;
                for (int i = 0; i < len; i++) {
                    Object obj = args[i];
                    if (obj != null) {
                        String value;
                        if (obj instanceof Class) {
                            value = ((Class) obj).getName();
                        } else if (BeanUtils.isSimpleValueType(obj.getClass())) {
                            //基础类型
                            value = BeanUtils.convert(obj, String.class);
                        } else {
                            value = JSON.serialize(obj);
                        }
                        vars.put(i + "", value);
                    }
                }
            }

            this.httpMethod = httpMethod;
        }

        @Override
        public void doWithRequest(ClientHttpRequest request) throws IOException {
            super.doWithRequest(request);

            HttpHeaders headers = request.getHeaders();
            headers.set(HttpClientUtils.X_REST_CLIENT_REQUEST, "1");

            // A GET request or null args get no body; for GET the same vars go into the query
            // string instead.
            if (HttpMethod.GET.equals(httpMethod) || vars == null) {
                //无需操作
            } else {
                OutputStream os = request.getBody();
                headers.set("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                // Builds "key=value&..." with URL-encoded values, so the example above gives a
                // body such as "0=5&2=a+b" or "0=5&2=a%20b", depending on HttpUtils.encodeUrl;
                // HashMap iteration order is not index order.
                Iterator<Map.Entry<String, String>> it = vars.entrySet().iterator();
                StringBuilder builder = new StringBuilder();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    builder.append(entry.getKey()).append('=').append(HttpUtils.encodeUrl(entry.getValue()));
                    if (it.hasNext()) {
                        builder.append('&');
                    }
                }
                os.write(builder.toString().getBytes(StandardCharsets.UTF_8));
            }
        }

        @Override
        public Map<String, ?> getPathVariables() {
            return Collections.emptyMap();
        }

        @Override
        public String getQueryString() {
            // Non-GET requests carry their vars in the form body, so the query string is empty.
            return HttpMethod.GET.equals(httpMethod) ? HttpUtils.toQueryString(vars, true, true) : "";
        }
    }

    /**
     * A RestTemplate callback that can also report path variables and a query string; invoke reads
     * both before execute runs it.
     */
    private interface ParamsRequestCallback extends RequestCallback {

        Map<String, ?> getPathVariables();

        String getQueryString();
    }

    public void setRestInterface(Class<?> restInterface) {
        this.restInterface = restInterface;
        // isRest is true when the interface is BaseRest or extends it; this picks the callback and
        // is passed to the result extractor. A null interface throws a NullPointerException here.
        isRest = BaseRest.class.isAssignableFrom(restInterface);
    }
}
