package com.mcbs.data;

import io.github.belrotra.smart.data.dao.NativeSqlDao;
import io.github.belrotra.smart.data.dao.UniversalDao;
import io.github.belrotra.smart.data.service.BaseManager;

import java.util.function.BiFunction;

/**
 * Tests reach the DAOs only through this interface, so each work call runs in the manager's
 * transaction.
 */
public interface DemoManager extends BaseManager {

	/**
	 * Runs the work with the manager's DAOs; no annotation, the manager interface makes it
	 * transactional.
	 */
	<T> T work(BiFunction<NativeSqlDao, UniversalDao, T> work);
}
