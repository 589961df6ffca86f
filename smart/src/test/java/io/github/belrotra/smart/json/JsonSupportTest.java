/*
 * Covers the project's JSON support. fastjson writes Spring resources as a name plus encoded
 * content and reads them back into resource-typed fields. Jackson object mappers are configured
 * through the container to omit fields. A stream is read through the static JSON class. The
 * Jackson test publishes its context through Context and clears it in finally, so no other test
 * sees it.
 */
package io.github.belrotra.smart.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.belrotra.smart.context.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.util.StreamUtils;

class JsonSupportTest {

	@Test
	void fastJsonWritesResourcesClosingTheirStreamsAndReadsThemBackAsTheFieldTypes() throws Exception {
		AtomicBoolean closed = new AtomicBoolean();
		// A class loader with no parent that answers every name with an in-memory stream; the
		// close override records whether the serializer closed the stream it read.
		ClassLoader loader = new ClassLoader(null) {
			@Override
			public InputStream getResourceAsStream(String name) {
				return new ByteArrayInputStream("hi".getBytes(StandardCharsets.UTF_8)) {
					@Override
					public void close() {
						closed.set(true);
					}
				};
			}
		};
		FastJsonSupport json = new FastJsonSupport();
		// The output holds the file name and the content as encoded bytes in data; the next
		// assertion shows the stream was closed after reading.
		assertEquals("{\"data\":\"aGk=\",\"name\":\"a.txt\"}", json.serialize(new ClassPathResource("a.txt", loader)));
		assertTrue(closed.get());

		// Each resource field is rebuilt from its name and data in the type the field declares,
		// and the null field stays null.
		Holder holder = json.deSerialize(Holder.class,
				"{\"file\":{\"name\":\"a.txt\",\"data\":\"aGk=\"},\"url\":{\"name\":\"b.txt\",\"data\":\"aGk=\"},\"other\":null}");
		assertEquals("a.txt", holder.getFile().getFilename());
		assertEquals("hi", StreamUtils.copyToString(holder.getFile().getInputStream(), StandardCharsets.UTF_8));
		assertEquals("hi", StreamUtils.copyToString(holder.getUrl().getInputStream(), StandardCharsets.UTF_8));
		assertNull(holder.getOther());
	}

	@Test
	void omitFieldsMayBeAnUnmodifiableOrSharedListAndStayForTheContainerMapper() {
		List<String> shared = new ArrayList<>(Collections.singletonList("secret"));
		// The same settings run once with an unmodifiable view and once with the plain list, so
		// the factory must not change the list it is given; the final assertion checks that the
		// shared list is unchanged.
		for (List<String> omitFields : Arrays.asList(Collections.unmodifiableList(shared), shared)) {
			GenericApplicationContext context = new GenericApplicationContext();
			// With omitFields holding secret and Account listed as a filtered class, the mapper
			// registered as objectMapper leaves only name in the serialized Account.
			context.registerBean("objectMapper", JacksonObjectMapperFactoryBean.class, () -> {
				JacksonObjectMapperFactoryBean fact = new JacksonObjectMapperFactoryBean();
				fact.setOmitFields(omitFields);
				fact.setFilterClasses(Collections.singletonList(Account.class));
				return fact;
			});
			context.refresh();
			Context.setApplicationContext(context);
			try {
				assertEquals("{\"name\":\"alice\"}", new JacksonJsonSupport().serialize(new Account()));
			} finally {
				Context.setApplicationContext(null);
				context.close();
			}
		}
		assertEquals(Collections.singletonList("secret"), shared);
	}

	@Test
	void streamsAreReadIntoAClassThroughTheStaticUtility() {
		// A JSON number read into a raw Map comes back as Integer 1, as the equality with
		// singletonMap("a", 1) requires.
		Map<?, ?> map = JSON.deSerialize(Map.class, new ByteArrayInputStream("{\"a\":1}".getBytes(StandardCharsets.UTF_8)));
		assertEquals(Collections.singletonMap("a", 1), map);
	}

	/**
	 * The setters let the deserializer fill the resource fields by property name.
	 */
	public static class Holder {
		private FileSystemResource file;
		private UrlResource url;
		private Resource other;

		public FileSystemResource getFile() {
			return file;
		}

		public void setFile(FileSystemResource file) {
			this.file = file;
		}

		public UrlResource getUrl() {
			return url;
		}

		public void setUrl(UrlResource url) {
			this.url = url;
		}

		public Resource getOther() {
			return other;
		}

		public void setOther(Resource other) {
			this.other = other;
		}
	}

	/**
	 * Has getters only, so its JSON properties are name and secret; the Jackson test filters
	 * secret out.
	 */
	public static class Account {
		public String getName() {
			return "alice";
		}

		public String getSecret() {
			return "s3";
		}
	}
}
