/*
 * Routes each connection request to a target data source chosen by a name held per thread. A null
 * name falls back to the router's default target.
 */
package io.github.belrotra.smart.framework.service.support;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 多数据源切换控制
 * 
 */
public class MultiDataSource extends AbstractRoutingDataSource {

	// 当前数据源切换对象
	private static ThreadLocal<String> dataSourceNameHolder = new ThreadLocal<String>();

	/**
	 * 使用指定数据源
	 * 
	 * @param dataSourceName
	 *            指定数据源对应名称
	 */
	static void useDataSource(String dataSourceName) {
		// The name is per thread, so it must be cleared after use or later work on a pooled thread
		// keeps routing here.
		dataSourceNameHolder.set(dataSourceName);
	}

	/**
	 * 使用默认数据源
	 */
	static void useDefaultDataSource() {
		dataSourceNameHolder.set(null);
	}

	/**
	 * AbstractRoutingDataSource calls this whenever it needs a connection; null selects its
	 * default data source.
	 */
	protected Object determineCurrentLookupKey() {
		return dataSourceNameHolder.get();
	}

}
