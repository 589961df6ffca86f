/*
 * Base for resolvers that query through two injected DAOs, a universal DAO and a native SQL DAO,
 * and that find classes from a short or full name. Class lookups are memoised in the inherited
 * cachedMap, so each name is searched for only until a lookup succeeds.
 */
package io.github.belrotra.smart.cq.resolver;

import io.github.belrotra.smart.data.dao.NativeSqlDao;
import io.github.belrotra.smart.data.dao.UniversalDao;
import io.github.belrotra.smart.data.support.NativeSessionContext;
import io.github.belrotra.smart.utils.ResourceUtils;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;

public abstract class AbstractDaoQueryResolver extends AbstractQueryResolver implements InitializingBean {

	protected NativeSqlDao sqlDao;
	protected UniversalDao dao;

	@Autowired
	@Qualifier("myBatisDao")
	public void setDao(UniversalDao dao) {
		this.dao = dao;
	}

	@Autowired
	@Qualifier("cloudsmart-data.nativeSqlDao")
	public void setSqlDao(NativeSqlDao sqlDao) {
		this.sqlDao = sqlDao;
	}

	public NativeSessionContext<?,?> getNativeSessionContext(){
		return sqlDao.getNativeSessionContext();
	}

	@Override
	public void afterPropertiesSet() throws Exception {

	}

	/**
	 * Tries the name as a fully qualified class first, then as a simple name under the base
	 * classpath pattern. For example, name UserModel with subPkg model searches the base pattern
	 * followed by model/UserModel.class. Lookup errors are swallowed, and a miss returns null
	 * without being cached, so it is retried on the next call.
	 */
	protected Class<?> tryGetClass(String name,String subPkg){
		if(StringUtils.isEmpty(name)){
			return null;
		}
		Class<?> clazz = (Class<?>) cachedMap.get(name);
		if(clazz!=null){
			return clazz;
		}
		try{
			// 类全名
			clazz = Class.forName(name);
		}catch(Exception e){

		}
		if(clazz==null){
			final String path;
			final String base= "classpath*:com/mcbs/**/";
			// The extra 7 chars cover the '/' and ".class".
			StringBuilder sb = new StringBuilder(base.length() + subPkg.length()+name.length()+7);
			path = sb.append(base).append(subPkg).append('/').append(name).append(".class").toString();
			try{
				clazz = ResourceUtils.getClass(path);
			}catch(Exception e){
			}
		}
		if(clazz!=null){
			cachedMap.put(name, clazz);
		}
		return clazz;
	}

}
