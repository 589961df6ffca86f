/*
 * Manager bean that passes its inherited sqlDao and dao to a caller's function and returns
 * whatever that function returns, so a test can run DAO work in one manager call.
 */
package com.mcbs.data;

import io.github.belrotra.smart.data.dao.NativeSqlDao;
import io.github.belrotra.smart.data.dao.UniversalDao;
import io.github.belrotra.smart.data.service.impl.BaseManagerImpl;

import java.util.function.BiFunction;

import org.springframework.stereotype.Service;

@Service
public class DemoManagerImpl extends BaseManagerImpl implements DemoManager {

	@Override
	public <T> T work(BiFunction<NativeSqlDao, UniversalDao, T> work) {
		return work.apply(sqlDao, dao);
	}
}
