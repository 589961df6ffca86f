/*
 * Callback run with a SqlSession and a mapped statement id.
 */
package io.github.belrotra.smart.mybatis.utils;

import org.apache.ibatis.session.SqlSession;

public interface StatementAction {

	void apply(SqlSession sqlSession, String statmentId);

}
