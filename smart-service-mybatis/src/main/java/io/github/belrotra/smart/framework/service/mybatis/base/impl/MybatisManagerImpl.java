/*
 * Base class that gives MyBatis-backed managers a shared data access object, injected by Spring
 * and used directly by subclasses.
 */
package io.github.belrotra.smart.framework.service.mybatis.base.impl;

import io.github.belrotra.smart.framework.mybatis.dao.MyBatisDao;
import io.github.belrotra.smart.framework.service.base.impl.RootManagerImpl;
import io.github.belrotra.smart.framework.service.mybatis.base.MybatisManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * MybatisManager的实现类<br/>
 * 【功能说明】<br/>
 * 
 *
 */
public class MybatisManagerImpl extends RootManagerImpl implements MybatisManager {
	/**
	 * Injected by bean name, so the context must define a MyBatisDao bean named exactly
	 * myBatisDao.
	 */
	@Autowired
	@Qualifier("myBatisDao")
	protected MyBatisDao myBatisDao;

}
