/*
 * Static helpers built on Spring's resource support for finding classpath resources, reading them
 * as text, loading classes from them and matching Ant-style paths. Each lookup creates a fresh
 * PathMatchingResourcePatternResolver, and each match creates a fresh AntPathMatcher, so no state
 * is kept between calls. getResources(basePackages, pattern) turns package names into classpath*:
 * search paths. getClasses and getClass read the class name from the bytecode with ASM's
 * ClassReader and then load it with Class.forName.
 */
package io.github.belrotra.smart.utils;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import org.springframework.asm.ClassReader;
import org.springframework.core.io.ContextResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.PathMatcher;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;

public final class ResourceUtils {

	public static ResourcePatternResolver getResourcePatternResolver() {
		return new PathMatchingResourcePatternResolver();
	}

	/**
	 * Searches the loader of clazz first, then the thread context loader if it differs, and the
	 * system loaders only when both found nothing. Duplicate URLs are dropped with a linear
	 * contains check. A null clazz means ResourceUtils is used, and any exception is rethrown as
	 * RuntimeException.
	 */
	public static List<URL> getClassPathResources(String path, Class<?> clazz) {
		List<URL> result = new ArrayList<>();
		try {
			if (clazz == null) {
				clazz = ResourceUtils.class;
			}
			ClassLoader cl1 = clazz.getClassLoader();
			Enumeration<URL> em = cl1.getResources(path);
			while (em.hasMoreElements()) {
				URL url = em.nextElement();
				if (!result.contains(url)) {
					result.add(url);
				}
			}

			ClassLoader cl2 = Thread.currentThread().getContextClassLoader();
			if (!Objects.equals(cl1, cl2)) {
				em = cl2.getResources(path);
				while (em.hasMoreElements()) {
					URL url = em.nextElement();
					if (!result.contains(url)) {
						result.add(url);
					}
				}
			}

			if (result.isEmpty()) {
				em = ClassLoader.getSystemResources(path);
				while (em.hasMoreElements()) {
					URL url = em.nextElement();
					if (!result.contains(url)) {
						result.add(url);
					}
				}
			}

			return result;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static List<Resource> getResources(String pattern) throws IOException {
		ResourcePatternResolver resourcePatternResolver = getResourcePatternResolver();
		return Arrays.asList(resourcePatternResolver.getResources(pattern));
	}

	public static Resource getResource(String pattern) {
		ResourcePatternResolver resourcePatternResolver = getResourcePatternResolver();
		return resourcePatternResolver.getResource(pattern);
	}

	/**
	 * 扫描指定包下对应pattern的资源
	 * 
	 * @param basePackages 包名，可多个
	 * @param pattern      可以是Ant风格匹配模式，或者类名,或者文件名
	 */
	public static List<Resource> getResources(String basePackages, String pattern) {
		if (pattern == null || pattern.length() == 0) {
			pattern = "/**/*.*";
		} else if (!pattern.contains("**")) {
			pattern = "/**/".concat(pattern);
		}
		if (StringUtils.isEmpty(basePackages)) {
			try {
				return getResources("classpath*:".concat(pattern));
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
		}
		// Packages may be separated by commas, semicolons or whitespace, e.g. "com.a;com.b".
		String[] basePackagesArr = tokenizeToStringArray(basePackages);
		List<Resource> resources = new ArrayList<>();
		ResourcePatternResolver resourcePatternResolver = getResourcePatternResolver();
		for (String basePackage : basePackagesArr) {
			String searchPath = "classpath*:" + ClassUtils.convertClassNameToResourcePath(basePackage) + pattern;
			try {
				Resource[] reses = resourcePatternResolver.getResources(searchPath);
				resources.addAll(Arrays.asList(reses));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resources;
	}

	public static String getResourceAsString(String path) throws IOException {
		return getResourceAsString(path, StandardCharsets.UTF_8);
	}

	/**
	 * Resolves a single location with no wildcard expansion and decodes all of its bytes with cs;
	 * the no-charset overload uses UTF-8.
	 */
	public static String getResourceAsString(String path, Charset cs) throws IOException {
		Resource res = getResource(path);
		return StreamUtils.copyToString(res.getInputStream(), cs);
	}

	/**
	 * 获取指定包下的所有类
	 * 
	 * @param basePackages 包名，可多个
	 * @param pattern      可以是Ant风格匹配模式，或者类名
	 */
	public static List<Class<?>> getClasses(String basePackages, String pattern) {
		List<Class<?>> classes = new ArrayList<Class<?>>();

		if (pattern == null || pattern.length() == 0) {
			pattern = "*.class";
		} else {
			if (!pattern.endsWith(".class")) {
				pattern += ".class";
			}
		}

		try {
			List<Resource> resources = getResources(basePackages, pattern);
			String className = null;
			for (Resource resource : resources) {
				// The name comes from the bytecode, not the file path: the internal name "a/b/C"
				// becomes "a.b.C".
				className = new ClassReader(resource.getInputStream()).getClassName().replace('/', '.');
				Class<?> clazz = Class.forName(className);
				classes.add(clazz);
			}
		} catch (Throwable e) {
			// Any Throwable, including a class that fails to load, ends the loop; the classes
			// loaded before it are still returned.
			e.printStackTrace();
		}
		return classes;
	}

	public static Class<?> getClass(String resourcePath) {
		Assert.hasText(resourcePath, "resourcePath can't be null!");
		// A path containing '*' returns the class of the first match only, or null if nothing
		// matches; a plain path loads exactly that resource.
		if (resourcePath.indexOf('*') > -1) {
			ResourcePatternResolver resolver = getResourcePatternResolver();
			try {
				Resource[] resources = resolver.getResources(resourcePath);
				if (resources != null && resources.length > 0) {
					return getClass(resources[0]);
				}
				return null;
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
		}
		Resource resource = getResource(resourcePath);
		return getClass(resource);
	}

	public static Class<?> getClass(Resource resource) {
		try {
			String className = new ClassReader(resource.getInputStream()).getClassName().replace('/', '.');
			return Class.forName(className);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static String getResourcePath(Resource resource) throws Exception {
		if (resource instanceof ContextResource) {
			// A ContextResource yields its context-relative path with a leading '/'; any other
			// resource yields its full URL text.
			return '/' + ((ContextResource) resource).getPathWithinContext();
		} else {
			return resource.getURL().toString();
		}
	}

	public static Boolean isPattern(String pattern) {
		PathMatcher pathMatcher = new AntPathMatcher();
		return pathMatcher.isPattern(pattern);
	}

	public static Boolean isMatch(String path, String pattern) {
		PathMatcher pathMatcher = new AntPathMatcher();
		// The path comes first in this method's arguments, but AntPathMatcher.match takes the
		// pattern first, so the two are swapped here.
		return pathMatcher.match(pattern, path);
	}

	public static Boolean isMatchStart(String path, String pattern) {
		PathMatcher pathMatcher = new AntPathMatcher();
		// True when path could be the beginning of a path that pattern matches.
		return pathMatcher.matchStart(pattern, path);
	}

	/**
	 * Null or empty input gives an empty array. Otherwise the text is split on comma, semicolon,
	 * space, tab and newline, with tokens trimmed and empty ones dropped.
	 */
	public static String[] tokenizeToStringArray(String pattern) {
		if (StringUtils.isEmpty(pattern)) {
			return new String[0];
		}
		return StringUtils.tokenizeToStringArray(pattern, ",; \t\n");
	}
}
