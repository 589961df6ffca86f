/*
 * Callback run with a SqlSession and a mapped statement id, returning T.
 */
package io.github.belrotra.smart.mybatis.utils;

import org.apache.ibatis.session.SqlSession;

public interface StatementFunction<T> {

	T apply(SqlSession sqlSession, String statmentId);
}
