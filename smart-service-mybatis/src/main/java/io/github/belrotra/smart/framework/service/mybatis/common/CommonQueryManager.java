package io.github.belrotra.smart.framework.service.mybatis.common;

import io.github.belrotra.smart.framework.service.mybatis.base.MybatisManager;
import io.github.belrotra.smart.framework.service.support.QueryData;
import io.github.belrotra.smart.framework.service.support.QueryInfo;

/**
 * 通用查询接口 <br/>
 * 【功能说明】<br/>
 * 
 *
 */
public interface CommonQueryManager extends MybatisManager {

	/**
	 * 执行查询操作<br/>
	 * 
	 * @param queryInfo
	 * @return
	 */
	QueryData query(QueryInfo queryInfo);
}
