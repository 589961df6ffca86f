/*
 * Converts an HTTP response into the return value of a client-side method, deciding paging from
 * the response instead of the method. The constructor records the method, its arguments and the
 * first PageInfo argument of a page-style method. extractData checks the status code, the
 * rest-errors header, raw-content return types, annotated resolver interfaces and plain non-rest
 * types before JSON-decoding the body. For rest methods an x-rest-page response header makes the
 * body decode as a paged envelope whose list is returned and whose total row count is copied into
 * that PageInfo; otherwise the envelope's data is returned.
 */
package io.github.belrotra.smart.web.client;

import io.github.belrotra.smart.exception.ErrorException;
import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.json.JSON;
import io.github.belrotra.smart.model.PageResultModel;
import io.github.belrotra.smart.utils.BeanUtils;
import io.github.belrotra.smart.utils.ParameterizedTypeImpl;
import io.github.belrotra.smart.web.rest.BaseRest;
import io.github.belrotra.smart.web.rest.support.RestPageResult;
import io.github.belrotra.smart.web.rest.support.RestResult;
import io.github.belrotra.smart.web.rest.support.RestReturnValueHandler;
import io.github.belrotra.smart.web.view.RawContentView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpHeaders;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.servlet.View;

public class GenericMethodResultExtractor implements ResponseExtractor<Object> {

    /**
     * Method whose declared return type and generic parameter types drive every conversion choice;
     * args belongs to the same call.
     */
    private Method method;
    /**
     * Chooses between decoding the body straight into the return type and unwrapping it from a
     * RestResult envelope.
     */
    private boolean isRest;
    /**
     * First PageInfo argument, captured only when RestReturnValueHandler.isPageInfo accepts the
     * method; otherwise null even if the response turns out to be paged.
     */
    private PageInfo pageInfo;
    private Object[] args;

    public GenericMethodResultExtractor(Method method, Object[] args) {
        // The rest flag defaults to whether the declaring class is BaseRest or a subtype of it.
        this(method, BaseRest.class.isAssignableFrom(method.getDeclaringClass()), args);
    }

    public GenericMethodResultExtractor(Method method, boolean isRest, Object[] args) {
        this.method = method;
        this.isRest = isRest;
        this.args = args;
        if (RestReturnValueHandler.isPageInfo(method)) {
            // With no arguments pageInfo stays null, so a paged response's total row count is not
            // written anywhere.
            if (args == null || args.length <= 0) { // 如果返回值为PageResult或RestPageResult类型，需要用到PageInfo对象
                return;
            }

            // Only the first PageInfo argument is kept; the loop stops there.
            for (Object arg : args) {
                if (arg instanceof PageInfo) {
                    this.pageInfo = (PageInfo) arg;
                    break;
                }
            }
        }
    }

    @Override
    public Object extractData(ClientHttpResponse response) {
        final Class<?> responseType = method.getReturnType();
        try {
            // The checks below run in a fixed order and the first match returns or throws, so the
            // body stream is consumed by only one of them.
            int statusCode = response.getRawStatusCode();
            // Any 4xx or 5xx code fails the call with the body text as message; the catch below
            // wraps it in another IllegalStateException.
            if (statusCode >= 400) { // 最简单的形式
                // 无论是否是RestApi，只要返回错误码，就抛异常
                throw new IllegalStateException(StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8));
            }

            // 不是用origin的形式返回，且服务端执行出错，就会在header中添加错误内容
            HttpHeaders headers = response.getHeaders();
            if (headers != null && headers.containsKey("rest-errors")) {
                String body = StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8);
                // Only a body starting with '{' is parsed as a RestResult; an empty or non-object
                // body goes to the plain IllegalStateException below.
                RestResult<?> result = body != null && !body.isEmpty() && body.charAt(0) == '{'? JSON.deSerialize(RestResult.class, body) : null;
                // A code or errors value marks a business error, thrown as ErrorException, which
                // the catch below passes through unwrapped.
                boolean isErrorEx = result != null && (result.getCode() != null || result.getErrors() != null);
                if (isErrorEx) {
                    throw new ErrorException(result.getCode(), result.getErrors());
                } else {
                    throw new IllegalStateException(body);
                }
            }

            // Only an exact View return type takes this path; the view carries the response
            // headers and the complete body bytes.
            if (View.class.equals(responseType)) { // 返回RawContentView, 表示原始内容
                RawContentView view = new RawContentView();
                view.setHttpHeaders(response.getHeaders());
                view.setContent(StreamUtils.copyToByteArray(response.getBody()));
                return view;
            }

            // Interfaces under java.util, such as List or Map, skip the resolver lookup and are
            // decoded from the body further down.
            if (responseType.isInterface() && !responseType.getName().startsWith("java.util.")) { // 接口
                ResultResolver annotation = responseType.getAnnotation(ResultResolver.class);
                if (annotation != null) {
                    // A new resolver instance is created for each response through its no-argument
                    // constructor, and it reads the response itself.
                    ClientResultResolver resolver = annotation.resolver().newInstance(); // 返回自定义结果解释器的对象
                    return resolver.resolve(response);
                }
            }

            // 非Rest抽象则不需要经过RestResult的转换
            if (!isRest) {
                if (InputStream.class.isAssignableFrom(responseType)) { // 返回InputStream, 表示原始内容
                    // The template closes the response after extraction, so the body is copied
                    // into a stream that stays readable.
                    return new ByteArrayInputStream(StreamUtils.copyToByteArray(response.getBody()));
                }

                // Only byte[] qualifies; Byte[] has a non-primitive component type and falls
                // through to JSON decoding.
                if (responseType.isArray() && responseType.getComponentType() == Byte.TYPE) {
                    return StreamUtils.copyToByteArray(response.getBody());
                }

                // The body is read as UTF-8 text; StringBuilder and StringBuffer are filled with
                // it directly, other simple types go through BeanUtils.convert.
                if (BeanUtils.isSimpleValueType(responseType)) {
                    String body = StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8);
                    if (StringBuilder.class == responseType) {
                        return new StringBuilder(body);
                    }

                    if (StringBuffer.class == responseType) {
                        return new StringBuffer(body);
                    }

                    return BeanUtils.convert(body, responseType);
                }

                // A void non-rest method returns null without reading the body; a void rest method
                // still has its body decoded below.
                if (Void.class.equals(responseType) || void.class.equals(responseType)) { // 无返回内容
                    return null;
                }
            }

            String body = StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8);
            // 非Rest方法
            if (!isRest) {
                return this.doConvertGenericResult(responseType, body);
            }

            // Paging is decided per response by the presence of this header, whatever the method
            // declares.
            boolean isPageResult = headers.containsKey("x-rest-page");

            // 解析成RestResult
            RestResult<?> result = this.doConvertRestResult(isPageResult, body);
            // Errors reported inside a successful response also become an ErrorException carrying
            // the server's code.
            if (!StringUtils.isEmpty(result.getErrors())) { // 抛出异常
                throw new ErrorException(result.getCode(), result.getErrors());
            }
            
            // 分页的情况
            if (result instanceof RestPageResult) {
                RestPageResult<?> pageResult = (RestPageResult<?>) result;
                PageResultModel<?> prm = pageResult.getData();
                if (prm != null) {
                    PageInfo pi = prm.getPageInfo();
                    // The caller's PageInfo argument is updated in place; nothing is written when
                    // either side is null.
                    if (pi != null && this.pageInfo != null) {
                        this.pageInfo.setTotalRows(pi.getTotalRows());
                    }
                    return prm.getDataList();
                } else {
                    return null;
                }
            }
            return result.getData();
        } catch (ErrorException ex) {
            // Rethrown as is so callers can read the server's code and errors; this catch must
            // stay before the general one.
            throw ex;
        } catch (Exception ex) {
            // Everything else, including the IllegalStateExceptions thrown above, reflection
            // errors from creating a resolver and I/O errors, leaves wrapped in an
            // IllegalStateException.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Resolves a type variable from the call's arguments: the first parameter declared as the
     * variable, or whose first type argument is the variable, supplies the argument at its index,
     * used directly if it is a Type and otherwise through its runtime class. For <T> T
     * load(Class<T> type) called with Order.class, T resolves to Order.class. Null comes back when
     * there are no arguments or no parameter matches.
     */
    private Type getActualArgumentTypeFromParams(TypeVariable<?> tv) {
        if (args == null || args.length == 0) {
            return null;
        }

        Type[] genericTypes = method.getGenericParameterTypes();
        for (int k = 0; k < genericTypes.length; k++) {
            Type genericType = genericTypes[k];
            if (genericType instanceof ParameterizedType) {
                Type[] genericTypeArguments = ((ParameterizedType) genericType).getActualTypeArguments();
                // Only the first type argument of a parameterized parameter is compared.
                if (genericTypeArguments != null && genericTypeArguments.length != 0 && isTypeVariable(genericTypeArguments[0], tv)) {
                    return args[k] instanceof Type? (Type) args[k] : args[k].getClass();
                }
            } else {
                if (isTypeVariable(genericType, tv)) {
                    return args[k] instanceof Type? (Type) args[k] : args[k].getClass();
                }
            }
        }
        return null;
    }

    private static boolean isTypeVariable(Type genericType, TypeVariable<?> tv) {
        // Matches by name only; a variable named "?" matches any type variable.
        return genericType instanceof TypeVariable && (tv.getName().equals(((TypeVariable<?>) genericType).getName()) || "?".equals(tv.getName()));
    }

    /**
     * Copies a parameterized type with each type-variable argument replaced by the type found in
     * the call's arguments; non-variable or unresolved arguments stay as declared. For List<T>
     * with a Class<T> parameter given User.class, the result is List<User>. Only top-level
     * arguments are replaced.
     */
    private ParameterizedType getActualParameterizedType(ParameterizedType pt) {
        Type[] typeArguments = pt.getActualTypeArguments();
        if (typeArguments == null || typeArguments.length == 0) {
            return pt;
        }

        Type[] actualArguements = null;
        int len = typeArguments.length;
        for (int i = 0; i < len; i++) {
            Type t = typeArguments[i];
            if (t instanceof TypeVariable) {
                TypeVariable<?> tv = (TypeVariable<?>) t;
                if (actualArguements == null) {
                    actualArguements = new Type[len];
                }
                actualArguements[i] = this.getActualArgumentTypeFromParams(tv);
            }
        }
        // No argument was a type variable, so the original type object is returned.
        if (actualArguements == null) {
            return pt;
        }

        // Unresolved slots fall back to the declared argument, leaving the variable in place.
        for (int i = 0; i < len; i++) {
            if (actualArguements[i] == null) {
                actualArguements[i] = typeArguments[i];
            }
        }
        return ParameterizedTypeImpl.create(pt.getRawType(), actualArguements);
    }

    private Object doConvertGenericResult(Class<?> responseType, String body) {
        Type genericType = method.getGenericReturnType();
        if (genericType instanceof ParameterizedType) { // 如果返回值为参数化类型，需要对类型变量进行解析
            genericType = this.getActualParameterizedType((ParameterizedType) genericType);
        }
        return JSON.deSerialize(genericType, body);
    }

    /**
     * Picks the envelope's type argument from the return type, using the header-derived paging
     * flag: void maps to Object, a paged parameterized type contributes its first type argument,
     * other parameterized types get their variables resolved, and a bare variable is resolved from
     * the arguments. With the header present, List<User> decodes as RestPageResult<User>; without
     * it, as RestResult<List<User>>.
     */
    private RestResult<?> doConvertRestResult(boolean isPageResult, String body) {
        Type returnType = method.getGenericReturnType();
        if (void.class.equals(returnType)) {
            returnType = Object.class;
        } else if (returnType instanceof ParameterizedType) {
            ParameterizedType pType = (ParameterizedType) returnType;
            if (isPageResult) { // PageResult<T>或RestPageResult<T>, 取T
                returnType = pType.getActualTypeArguments()[0];
                if (returnType instanceof TypeVariable) { // 有可能是<T>或<T extends xxx>的形式
                    TypeVariable<?> tv = (TypeVariable<?>) returnType;
                    Type actType = this.getActualArgumentTypeFromParams(tv);
                    if (actType != null) {
                        returnType = actType;
                    }
                }
            } else { // 如果返回值为参数化类型，需要对类型变量进行解析
                returnType = this.getActualParameterizedType(pType);
            }
        } else if (returnType instanceof TypeVariable) { // T or T extends xxx
            // The result is null when no parameter supplies this variable.
            returnType = this.getActualArgumentTypeFromParams((TypeVariable<?>) returnType);
        }
        
        Type resultType = ParameterizedTypeImpl.create(isPageResult? RestPageResult.class : RestResult.class, returnType);
        return JSON.deSerialize(resultType, body);
    }

}
