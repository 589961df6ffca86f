/*
 * Exposes Spring beans of a configured base type as HTTP endpoints without controller annotations.
 * Once the context is set, afterPropertiesSet finds a RequestMappingHandlerMapping and, by
 * reflection, its registerMapping method and builder configuration, then walks every qualifying
 * bean name. For each bean it finds one interface extending the base type and registers each
 * public method of it. The URL is either generated, such as /rest/userService/getUser, or taken
 * from the method's own @RequestMapping. Registered patterns are collected in mappedRestUrl.
 */
package io.github.belrotra.smart.web.rest.support;

import io.github.belrotra.smart.utils.BeanUtils;
import io.github.belrotra.smart.web.rest.BaseRest;
import io.github.belrotra.smart.web.rest.RestClient;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Controller;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.AbstractHandlerMethodMapping;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public class RestServiceRegistration implements ApplicationContextAware, InitializingBean {

  protected static final Log LOG = LogFactory.getLog(RestServiceRegistration.class);
  public static final String URL_PREFIX = "/rest";
  public static final String URL_SUFFIX = "";

  protected ApplicationContext applicationContext;

  /**
   * Beans are collected by this type; afterPropertiesSet does nothing unless it is BaseRest or a
   * subtype of it.
   */
  private Class<?> baseClass = BaseRest.class;

  private String urlPrefix = URL_PREFIX;

  private String urlSuffix = URL_SUFFIX;

  /**
   * When true, bean and method names become hyphenated lower case in URLs; otherwise only their
   * first letter is lowered.
   */
  private boolean useSnakeCase = false;

  /**
   * Every path pattern registered so far, in registration order, duplicates included.
   */
  protected List<String> mappedRestUrl = new ArrayList<>();
  
  /**
   * Both fields hold values only while afterPropertiesSet runs doRegistryRestServices and are null
   * before and after, so the doRegistry methods and createRequestMappingInfo rely on being called
   * from there.
   */
  private RequestMappingInfo.BuilderConfiguration config;
  private Method registerMappingMethod;

  /**
   * Returns early with a warning, registering nothing, when baseClass is unusable or no handler
   * mapping bean exists.
   */
  @Override
  public void afterPropertiesSet() throws Exception {
    if (baseClass == null || !BaseRest.class.isAssignableFrom(baseClass)) {
      LOG.warn("baseClass must be assignable from " + BaseRest.class.getSimpleName());
      return;
    }
    Map<String, RequestMappingHandlerMapping> requestMappingHandlers =
        applicationContext.getBeansOfType(RequestMappingHandlerMapping.class);
    // Prefers the mapping bean named by the class's fully qualified name, then falls back to the
    // first bean the map yields.
    RequestMappingHandlerMapping requestMappingHandler =
        requestMappingHandlers.get(RequestMappingHandlerMapping.class.getName());
    if(requestMappingHandler == null && !requestMappingHandlers.isEmpty()) {
      requestMappingHandler = requestMappingHandlers.values().iterator().next();
    }
    if (requestMappingHandler == null) {
      LOG.warn("No " + RequestMappingHandlerMapping.class.getSimpleName()
          + " bean found,please enable annotation-driven!");
      return;
    }
    // registerMapping is looked up with its erased parameter types, and the handler's config field
    // is read so generated mappings are built with the same options the handler itself uses.
    registerMappingMethod = AbstractHandlerMethodMapping.class.getDeclaredMethod("registerMapping", Object.class, Object.class, Method.class);
    registerMappingMethod.setAccessible(true);
    final Field requestMappingInfoConfigField = RequestMappingHandlerMapping.class.getDeclaredField("config");
    requestMappingInfoConfigField.setAccessible(true);
    config = (RequestMappingInfo.BuilderConfiguration)requestMappingInfoConfigField.get(requestMappingHandler);
    
    doRegistryRestServices(requestMappingHandler);
    
    // Cleared after registration, so these fields are null outside this method.
    config = null;
    registerMappingMethod = null;
  }

  /**
   * Covers beans of baseClass in this context and its ancestors. Names starting or ending with '$'
   * or containing '-' or '.' are skipped, as are types isHandled accepts; getUserClass unwraps
   * CGLIB subclasses so interfaces and annotations are read from the user's class.
   */
  protected void doRegistryRestServices(RequestMappingHandlerMapping requestMappingHandler)
      throws Exception {
    String[] beanNames =
        BeanFactoryUtils.beanNamesForTypeIncludingAncestors(applicationContext, baseClass);
    for (String beanName : beanNames) {
      boolean isNoneAcceptName = beanName.charAt(0) == '$'
          || beanName.charAt(beanName.length() - 1) == '$' || beanName.indexOf('-') > -1
          || beanName.indexOf('.') > -1;
      if (isNoneAcceptName) {
        continue;
      }
      Class<?> beanType = applicationContext.getType(beanName);
      if (beanType != null) {
        beanType = ClassUtils.getUserClass(beanType);
      }
      if (!isHandled(beanType)) {
        doRegistryRestService(requestMappingHandler, beanName, beanType);
      }
    }
  }

  /**
   * Registers every public method of the bean's rest interface; a bean with no such interface
   * registers nothing.
   */
  protected void doRegistryRestService(RequestMappingHandlerMapping requestMappingHandler,
      String beanName, Class<?> beanType) throws Exception {
    Method[] methods = getRestMethods(beanType, baseClass);
    for (Method method : methods) {
      doRegistryRestServiceMethod(requestMappingHandler, beanName, beanType, method);
    }
  }


  /**
   * The handler is passed as the bean name, so the registered handler method resolves the bean by
   * that name from the context.
   */
  protected void doRegistryRestServiceMethod(RequestMappingHandlerMapping requestMappingHandler,
                                             String beanName,
                                             Class<?> beanType,
                                             Method method) throws Exception {
    RequestMapping requestMapping =
        AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
    String url = genExposeUrl(beanName, method, Optional.empty());
    RequestMappingInfo mappingInfo;
    if(requestMapping != null) {
      mappingInfo = createRequestMappingInfo(url,requestMapping);
    }else {
      mappingInfo = createRequestMappingInfo(url, method);
    }

    registerMappingMethod.invoke(requestMappingHandler, mappingInfo, beanName, method);
    mappedRestUrl.addAll(mappingInfo.getPatternsCondition().getPatterns());
  }
  
  /**
   * True when any parameter carries an annotation of the given type; only annotations placed
   * directly on parameters are checked.
   */
  private boolean isAnnotatedParameter(Method method,Class<?> annoClass) {
    Annotation[][] arrays = method.getParameterAnnotations();
    for (Annotation[] anns : arrays) {
      for (Annotation ann : anns) {
        if(annoClass.isInstance(ann)) {
          return true;
        }
      }
    }
    return false;
  }

  protected RequestMappingInfo createRequestMappingInfo(String url,Method method) {
    RequestMappingInfo.Builder builder = RequestMappingInfo.paths(url).options(config);
    if(isAnnotatedParameter(method, RequestBody.class)) {
      builder.methods(RequestMethod.POST);
    }
    return builder.build();
  }

  /**
   * Explicit paths replace the generated URL entirely, so urlPrefix, bean name and urlSuffix do
   * not apply; path wins over value, and the generated URL is used only when both are empty.
   * Method, params, headers, consumes, produces and name are copied from the annotation.
   */
  protected RequestMappingInfo createRequestMappingInfo(String url, RequestMapping requestMapping) {
    String[] paths =
        requestMapping.path() == null || requestMapping.path().length == 0 ? requestMapping.value()
            : requestMapping.path();
    paths = paths == null || paths.length == 0 ? new String[] {url} : paths;
    return RequestMappingInfo.paths(paths).methods(requestMapping.method())
        .params(requestMapping.params()).headers(requestMapping.headers())
        .consumes(requestMapping.consumes()).produces(requestMapping.produces())
        .mappingName(requestMapping.name()).options(config).build();
  }

  /**
   * Example: prefix /rest, empty suffix, bean userService and method getUser give
   * /rest/userService/getUser; with useSnakeCase the same inputs give /rest/user-service/get-user.
   */
  protected String genExposeUrl(String beanName, Method method, Optional<String> version) {
    StringBuilder sb = new StringBuilder();
    sb.append(urlPrefix).append('/');
    if (version.isPresent()) {
      sb.append('/').append(version.get()).append('/');
    }
    sb.append(formatCase(beanName)).append('/').append(formatCase(method.getName()))
        .append(urlSuffix);

    return sb.toString();
  }

  protected String formatCase(String source) {
    return this.useSnakeCase ? toSnakeCase(source) : toCamelCase(source);
  }

  /**
   * Puts a hyphen before each upper-case ASCII letter, lowers everything and drops a leading
   * hyphen: UserService becomes user-service.
   */
  private String toSnakeCase(String str) {
    return str.replaceAll("([A-Z])", "-$1").toLowerCase().replaceAll("^-", "");
  }

  /**
   * Lowers only the first character, so GetUser becomes getUser; empty, blank or already
   * lower-case input is returned unchanged.
   */
  private String toCamelCase(String str) {
    if (StringUtils.hasText(str) && !Character.isLowerCase(str.charAt(0))) {
      char[] buff = str.toCharArray();
      buff[0] = Character.toLowerCase(buff[0]);
      return new String(buff);
    } else {
      return str;
    }
  }

  protected boolean isHandled(Class<?> beanType) {
    return RestClient.class.isAssignableFrom(beanType) || 
        beanType.isAnnotationPresent(Controller.class) ||
        beanType.isAnnotationPresent(RequestMapping.class);
  }

  @Override
  public void setApplicationContext(@NonNull ApplicationContext applicationContext)
      throws BeansException {
    this.applicationContext = applicationContext;

  }

  public void setBaseClass(Class<?> baseClass) {
    this.baseClass = baseClass;
  }

  public String getUrlPrefix() {
    return urlPrefix;
  }

  /**
   * Normalises to a leading slash and no trailing slash: api/ becomes /api, an empty string is
   * kept, and null leaves the current prefix.
   */
  public void setUrlPrefix(String urlPrefix) {
    if (urlPrefix != null) {
      if (urlPrefix.length() > 0) {
        if (urlPrefix.charAt(0) != '/') {
          urlPrefix = '/' + urlPrefix;
        }
        if (urlPrefix.charAt(urlPrefix.length() - 1) == '/') {
          urlPrefix = urlPrefix.substring(0, urlPrefix.length() - 1);
        }
      }
      this.urlPrefix = urlPrefix;
    }
  }

  public String getUrlSuffix() {
    return urlSuffix;
  }

  public void setUrlSuffix(String urlSuffix) {
    if (urlSuffix != null) {
      this.urlSuffix = urlSuffix;
    }
  }

  /**
   * Read-only view over the live list, so it also shows registrations made after the call.
   */
  public List<String> getMappedRestUrl() {
    return Collections.unmodifiableList(mappedRestUrl);
  }

  public void setUseSnakeCase(boolean useSnakeCase) {
    this.useSnakeCase = useSnakeCase;
  }

  /**
   * 是否是restful的handler
   */
  public static boolean isRestHandler(Method handlerMethod) {
    // Checks against BaseRest itself, not the configured baseClass.
    return handlerMethod != null && BaseRest.class.isAssignableFrom(handlerMethod.getDeclaringClass());

  }
  
  public static boolean isRestHandler(Class<?> handlerType) {
    return handlerType != null && BaseRest.class.isAssignableFrom(handlerType);

  }

  /**
   * 是否是restful的handler
   */
  public static boolean isRestHandler(Object handler) {
    // True only when BeanUtils.of yields a HandlerMethod; the check then uses its bean type rather
    // than the method's declaring class.
    HandlerMethod handlerMethod = BeanUtils.of(handler, HandlerMethod.class);

    return handlerMethod != null && BaseRest.class.isAssignableFrom(handlerMethod.getBeanType());
  }

  /**
   * Returns an empty array when no rest interface is found; getMethods includes public methods
   * inherited from super-interfaces.
   */
  private static Method[] getRestMethods(Class<?> beanType, Class<?> serviceType) {
    Class<?> restInterface = getRestInterface(beanType, serviceType);
    return restInterface == null ? new Method[0] : restInterface.getMethods();
  }

  /**
   * An interface bean type extending serviceType is its own rest interface, even serviceType
   * itself. For a class, walks up the superclass chain while it stays assignable to serviceType
   * and returns the first directly declared interface that extends serviceType without being it,
   * or null when there is none.
   */
  private static Class<?> getRestInterface(Class<?> beanType, Class<?> serviceType) {
    if (beanType.isInterface() && serviceType.isAssignableFrom(beanType)) {
      return beanType;
    }
    Class<?> restInterface = null;
    while (serviceType.isAssignableFrom(beanType)) {
      Class<?>[] interfaces = beanType.getInterfaces();
      for (Class<?> interfaceClass : interfaces) {
        if (serviceType.isAssignableFrom(interfaceClass) && serviceType != interfaceClass) {
          restInterface = interfaceClass;
          break;
        }
      }
      if (restInterface != null) {
        return restInterface;
      }
      beanType = beanType.getSuperclass();
    }
    return restInterface;
  }
}
