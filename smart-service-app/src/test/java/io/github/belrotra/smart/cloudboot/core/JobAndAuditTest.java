/*
 * Runs the application on H2 in Oracle mode to test two things: the job execution endpoint, which
 * invokes a bean method named in a form and reports success or the exception in its JSON answer;
 * and auditing, where saving an OperationLog model through the manager takes creator and modifier
 * from the user set in Context.
 */
package io.github.belrotra.smart.cloudboot.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import com.mcbs.data.DemoManager;
import com.mcbs.job.AuditItem;
import com.mcbs.job.TestJob;

import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.context.CurrentUserDelegate;
import io.github.belrotra.smart.model.UserSessionModel;

import java.util.Arrays;

import org.apache.ibatis.mapping.DatabaseIdProvider;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@SpringBootTest(classes = BaseApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.main.allow-bean-definition-overriding=true", "spring.datasource.url=jdbc:h2:mem:audit;MODE=Oracle" })
class JobAndAuditTest {

	@LocalServerPort
	private int port;

	@Autowired
	private TestJob job;

	@Autowired
	private DemoManager manager;

	/** The DAO's SQL provider is chosen by database id: Oracle's SQL, on H2 in Oracle mode. */
	@MockBean(name = "databaseIdProvider")
	private DatabaseIdProvider databaseIdProvider;

	// Posts beanName, methodName and param as a form; a null param is still added as a form entry.
	private String exec(String bean, String method, String param) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("beanName", bean);
		form.add("methodName", method);
		form.add("param", param);
		return new TestRestTemplate().postForObject("http://localhost:" + port + "/rest/jobExecutionRest/exec", form, String.class);
	}

	@Test
	void jobsRunByNameAndFailuresComeBackInTheResult() {
		// run with no param and with p1 reach the two run overloads, which leave "run" then "p1"
		// in runs.
		assertTrue(exec("testJob", "run", null).contains("\"success\":true"));
		assertTrue(exec("testJob", "run", "p1").contains("\"success\":true"));
		assertEquals(Arrays.asList("run", "p1"), job.runs);
		assertTrue(exec("testJob", "fail", null).contains("\"success\":false,\"message\":\"java.lang.IllegalStateException: job failed\""));
		// An unknown bean or method shows up as the exception name in the response text.
		assertTrue(exec("noSuchJob", "run", null).contains("NoSuchBeanDefinitionException"));
		assertTrue(exec("testJob", "missing", null).contains("\"message\":\"java.lang.NoSuchMethodException: testJob.missing\""));
	}

	private static void login(String userCode) {
		UserSessionModel user = new UserSessionModel();
		user.setUserCode(userCode);
		// The delegate is static, so the finally block below clears it for later tests.
		Context.setCurrentUserDelegate(new CurrentUserDelegate.MockCurrentUserDelegate(user));
	}

	@Test
	void savedEntitiesGetCreatorAndModifierFromTheCurrentUser() throws Exception {
		// Answers oracle for any argument, so the DAO builds Oracle SQL, which H2 accepts in
		// Oracle mode.
		when(databaseIdProvider.getDatabaseId(any())).thenReturn("oracle");
		AuditItem item = new AuditItem();
		item.setId(1L);
		item.setTitle("a");
		try {
			login("U1");
			AuditItem added = manager.work((sql, dao) -> {
				// create table if not exists keeps the call harmless if the table is already
				// there.
				sql.executeDDL("create table if not exists t_audit_item (id bigint primary key, title varchar(20), "
						+ "creator varchar(20), modifier varchar(20), create_time timestamp, modify_time timestamp)");
				dao.save(item);
				// Reading the row back shows what was stored, not only what the item held.
				return dao.get(AuditItem.class, 1L);
			});
			assertEquals(Arrays.asList("U1", "U1"), Arrays.asList(added.getCreator(), added.getModifier()));
			login("U2");
			added.setTitle("b");
			// Saving the loaded item again under U2 updates row 1, and the returned id reads it
			// back.
			AuditItem updated = manager.work((sql, dao) -> dao.get(AuditItem.class, dao.save(added).getId()));
			// creator keeps U1 from the insert, while modifier and title change.
			assertEquals(Arrays.asList("U1", "U2", "b"), Arrays.asList(updated.getCreator(), updated.getModifier(), updated.getTitle()));
		} finally {
			Context.setCurrentUserDelegate(null);
		}
	}
}
