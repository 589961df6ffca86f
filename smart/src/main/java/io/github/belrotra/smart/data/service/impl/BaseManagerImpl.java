/*
 * Abstract base for data-layer managers. It adds two injected data-access objects to the root
 * manager: a native SQL DAO and a general DAO, each looked up by bean name.
 */
package io.github.belrotra.smart.data.service.impl;

import io.github.belrotra.smart.data.dao.NativeSqlDao;
import io.github.belrotra.smart.data.dao.UniversalDao;
import io.github.belrotra.smart.data.service.BaseManager;
import io.github.belrotra.smart.framework.service.base.impl.RootManagerImpl;

import javax.annotation.Resource;

public abstract class BaseManagerImpl extends RootManagerImpl implements BaseManager{
	    
   @Resource(name="cloudsmart-data.nativeSqlDao")
   protected NativeSqlDao sqlDao;

   @Resource(name="myBatisDao")
   protected UniversalDao dao;
   

}
