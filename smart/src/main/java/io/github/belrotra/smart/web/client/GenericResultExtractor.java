/*
 * Turns the HTTP response of a RestTemplate call into the value a remote-service method declares
 * as its return type. Both constructors record the target type, its raw class and an optional
 * PageInfo. The second constructor finds the PageInfo among the call arguments. extractData first
 * turns error statuses and a "rest-errors" header into exceptions. A View target gets the raw
 * content; non-rest calls are read as stream, bytes, simple value or JSON. Rest calls are parsed
 * as a RestResult or RestPageResult envelope whose data is returned, and the page total is copied
 * into the caller's PageInfo.
 */
package io.github.belrotra.smart.web.client;

import io.github.belrotra.smart.exception.ErrorException;
import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.json.JSON;
import io.github.belrotra.smart.model.PageResultModel;
import io.github.belrotra.smart.utils.BeanUtils;
import io.github.belrotra.smart.utils.ParameterizedTypeImpl;
import io.github.belrotra.smart.web.rest.support.RestPageResult;
import io.github.belrotra.smart.web.rest.support.RestResult;
import io.github.belrotra.smart.web.view.RawContentView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpHeaders;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.Assert;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.servlet.View;

/**
 * 泛型结果提取器
 */
public class GenericResultExtractor implements ResponseExtractor<Object> {
    /**
     * 分页参数类，有分页查询时不为空
     */
    private PageInfo pageInfo;
    /**
     * 是否是rest请求。
     */
    private boolean isRest;
    /**
     * 目标类型
     */
    private Type returnType;
    /**
     * 目标原始类型
     */
    private Class<?> rawType;


    /**
     * @param returnType      目标类型
     * @param pageInfo        分页查询参数，可为空
     * @param isRestResult    是否是rest请求。
     */
    public GenericResultExtractor(Type returnType, PageInfo pageInfo, boolean isRestResult) {
        // The raw class must be resolvable: a Class or a ParameterizedType passes, while a
        // wildcard or type variable yields null and fails the assertion below.
        Assert.notNull(returnType, "returnType can't be null");
        this.pageInfo = pageInfo;
        this.returnType = returnType;
        this.isRest = isRestResult;
        rawType = getRawType(returnType);
        Assert.notNull(rawType, "unsupportted type " + returnType);
        
    }
    /**
     * @param returnType      目标类型
     * @param args            调用参数，可为空
     * @param isRest          是否是rest请求。
     */
    public GenericResultExtractor(Type returnType, Object[] args, boolean isRest) {
        Assert.notNull(returnType, "returnType can't be null");
        this.returnType = returnType;
        this.isRest = isRest;
        // Only the first PageInfo in the arguments is kept and any later one is ignored; null or
        // empty arguments leave pageInfo null.
        if (args != null && args.length > 0) {
            for (Object arg : args) {
                if (arg instanceof PageInfo) {
                    this.pageInfo = (PageInfo) arg;
                    break;
                }
            }
        }
        rawType = getRawType(returnType);
        Assert.notNull(rawType, "unsupportted type " + returnType);
    }

    @Override
    public Object extractData(ClientHttpResponse response) {
        try {
            // Any 4xx or 5xx status surfaces the body text as the exception message, before
            // headers are looked at.
            int statusCode = response.getRawStatusCode();
            if (statusCode >= 400) {
                // 客户端或是服务端错误。
                throw new IllegalStateException(StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8));
            }
            HttpHeaders headers = response.getHeaders();
            if (headers != null && headers.containsKey("rest-errors")) {
                // 响应头带有rest-errors时表示服务端出现异常。
                String body = StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8);
                // The body is parsed as an envelope only when it starts with '{'; any other body
                // is reported as plain text below.
                RestResult<?> result = body != null && body.charAt(0) == '{' ? JSON.deSerialize(RestResult.class, body) : null;
                // An envelope that has neither a code nor errors is not a business error and is
                // reported as plain text.
                boolean isErrorEx = result != null && (result.getCode() != null || result.getErrors() != null);
                if (isErrorEx) {
                    throw new ErrorException(result.getCode(), result.getErrors());
                } else {
                    throw new IllegalStateException(body);
                }
            }
            // The declared type itself is compared, so only a method declared exactly as View gets
            // the raw headers and bytes.
            if (View.class.equals(returnType)) {
                // 直接返回响应结果。
                RawContentView view = new RawContentView();
                view.setHttpHeaders(response.getHeaders());
                view.setContent(StreamUtils.copyToByteArray(response.getBody()));
                return view;
            } else if (!isRest) {
                // 普通请求，不需要带rest特征的返回值。
                if (InputStream.class.isAssignableFrom(rawType)) {
                    // The template closes the response after extraction, so the body is copied
                    // into a stream that stays readable.
                    return new ByteArrayInputStream(StreamUtils.copyToByteArray(response.getBody()));
                } else if (rawType.isArray() && rawType.getComponentType() == byte.class) {
                    // A byte[] return gets the body bytes unchanged, with no charset decoding.
                    return StreamUtils.copyToByteArray(response.getBody());
                } else if (BeanUtils.isSimpleValueType(rawType)) {
                    String body = StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8);
                    if (StringBuilder.class == rawType) {
                        return new StringBuilder(body);
                    } else if (StringBuffer.class == rawType) {
                        return new StringBuffer(body);
                    } else {
                        // Other simple types are converted from the UTF-8 text; for example, an
                        // Integer return with body "42" yields 42.
                        return BeanUtils.convert(body, rawType);
                    }
                } else if (Void.class.equals(rawType) || void.class.equals(rawType)) {
                    // A void or Void return yields null without reading the body; any type not
                    // matched above falls through to JSON parsing.
                    return null;
                }
            }
            // This point is reached by all rest calls and by non-rest calls whose type is none of
            // the special cases above.
            String body = StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8);
            if (!isRest) {
                // 普通请求，不需要带rest措施的返回值。
                return JSON.deSerialize(returnType, body);
            } else {
                // 带rest特征的返回值。
                RestResult<?> result = doConvertRestResult(headers.containsKey("x-rest-page"), body);
                // A non-empty errors field is a business error even though the HTTP status was
                // below 400.
                if (!StringUtils.isEmpty(result.getErrors())) {
                    // 业务异常
                    throw new ErrorException(result.getCode(), result.getErrors());
                }

                // A RestPageResult is produced only when the response carries the "x-rest-page"
                // header; the caller receives the bare data list.
                if (result instanceof RestPageResult) {
                    RestPageResult<?> pageResult = (RestPageResult<?>) result;
                    PageResultModel<?> prm = pageResult.getData();
                    if (prm != null) {
                        PageInfo pi = prm.getPageInfo();
                        // 给调用时传入的pageInfo设置总记录数。
                        if (pi != null && this.pageInfo != null) {
                            // Writing the total into the caller's own PageInfo is how the total
                            // row count reaches the caller, since only the list is returned.
                            this.pageInfo.setTotalRows(pi.getTotalRows());
                        }
                        return prm.getDataList();
                    } else {
                        return null;
                    }
                } else {
                    return result.getData();
                }
            }
        } catch (ErrorException e) {
            // Business errors are rethrown unchanged so their code and errors survive; every other
            // failure is wrapped below.
            throw e;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Builds the envelope's generic type for the JSON reader. For example, List<User> with the
     * page header gives RestPageResult<User>, and without it gives RestResult<List<User>>. A void
     * return gives RestResult<Object>, and a plain Class stays as the data type even for a page.
     */
    private RestResult<?> doConvertRestResult(boolean isPageResult, String body) {
        Type returnValueType = returnType;
        if (void.class.equals(returnType)) {
            returnValueType = Object.class;
        } else if (returnType instanceof ParameterizedType) {
            ParameterizedType pType = (ParameterizedType) returnType;
            if (isPageResult) {
                returnValueType = pType.getActualTypeArguments()[0];
            }
        }

        Type resultType = ParameterizedTypeImpl.create(isPageResult ? RestPageResult.class : RestResult.class, returnValueType);
        return JSON.deSerialize(resultType, body);
    }


    /**
     * 获取Type的原始类型
     *
     * @param type 可为 {@link ParameterizedType} or {@link Class}.
     * @return Type的原始类型，如果没有原始类型则返回空。
     */
    private static Class<?> getRawType(Type type) {
        // A ParameterizedType is unwrapped recursively to its raw type; any other Type kind
        // returns null.
        if (type instanceof Class) {
            return (Class<?>) type;
        } else {
            if (type instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) type;
                return getRawType(pt.getRawType());
            }
        }
        return null;
    }
}
