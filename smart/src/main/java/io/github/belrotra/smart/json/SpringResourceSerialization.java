package io.github.belrotra.smart.json;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.AutowiredObjectDeserializer;
import com.alibaba.fastjson.serializer.AutowiredObjectSerializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.util.TypeUtils;

import io.github.belrotra.smart.utils.BeanUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.StringUtils;

/**
 * <p>SpringResourceSerialization class.</p>
 *
 */
public class SpringResourceSerialization implements AutowiredObjectDeserializer, AutowiredObjectSerializer {

    /* (non-Javadoc)
     * @see com.alibaba.fastjson.parser.deserializer.AutowiredObjectDeserializer#deserialze(com.alibaba.fastjson.parser.DefaultJSONParser, java.lang.reflect.Type, java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // Expects an object holding name and data, as produced by write, and turns it into a
        // resource of the type asked for (see cast); a JSON null gives null.
        SpringResourceDescriptor descriptor = parser.parseObject(SpringResourceDescriptor.class);
        return descriptor == null ? null : (T) descriptor.cast(TypeUtils.getClass(type));
    }

    /* (non-Javadoc)
     * @see com.alibaba.fastjson.parser.deserializer.AutowiredObjectDeserializer#getFastMatchToken()
     */
    /** {@inheritDoc} */
    public int getFastMatchToken() {
        // Tells fastjson that this value starts with '{', matching the descriptor object.
        return JSONToken.LBRACE;
    }

    /* (non-Javadoc)
     * @see com.alibaba.fastjson.serializer.AutowiredObjectSerializer#write(com.alibaba.fastjson.serializer.JSONSerializer, java.lang.Object, java.lang.Object, java.lang.reflect.Type, int)
     */
    @SuppressWarnings("unchecked")
    public void write(final JSONSerializer serializer, final Object object, final Object fieldName, final Type fieldType, final int features) throws IOException {
        // If the object cannot be taken as a Resource, nothing at all is written for it.
        Resource resource = BeanUtils.of(object, Resource.class);
        if (resource != null) {
            SpringResourceDescriptor descriptor = new SpringResourceDescriptor();
            descriptor.name = resource.getFilename();
            // The whole resource content is read into memory and the stream closed; a resource that
            // cannot be opened makes getInputStream throw IOException.
            descriptor.data = FileCopyUtils.copyToByteArray(resource.getInputStream());
            serializer.write(descriptor);
        }
    }

    /* (non-Javadoc)
     * @see com.alibaba.fastjson.serializer.AutowiredObjectSerializer#getAutowiredFor()
     */
    public Set<Type> getAutowiredFor() {
        // Each concrete Resource type is listed because fastjson matches on exact types; the set
        // holds ByteArrayResource only once since duplicates collapse.
        Set<Type> set = new HashSet<Type>();
        set.add(Resource.class);
        set.add(UrlResource.class);
        set.add(ClassPathResource.class);
        set.add(FileSystemResource.class);
        set.add(PathResource.class);
        set.add(ByteArrayResource.class);
        set.add(ByteArrayResource.class);
        return set;
    }

    protected static class SpringResourceDescriptor {

        private String name;
        private byte[] data;

        /**
         * <p>Getter for the field <code>name</code>.</p>
         *
         * @return a {@link java.lang.String} object.
         */
        public String getName() {
            return name;
        }

        /**
         * <p>Setter for the field <code>name</code>.</p>
         *
         * @param name a {@link java.lang.String} object.
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * <p>Getter for the field <code>data</code>.</p>
         *
         * @return an array of {@link byte} objects.
         */
        public byte[] getData() {
            return data;
        }

        /**
         * <p>Setter for the field <code>data</code>.</p>
         *
         * @param data an array of {@link byte} objects.
         */
        public void setData(byte[] data) {
            this.data = data;
        }

        /**
         * <p>cast.</p>
         *
         * @param clazz a {@link java.lang.Class} object.
         * @param <T> a T object.
         * @return a T object.
         */
        public <T> T cast(Class<T> clazz) {
            // data and name come straight from the parsed JSON; a missing data field leaves null
            // here, which is passed straight to the ByteArrayResource constructor or Files.write.
            if (clazz.isAssignableFrom(ByteArrayResource.class)) {
                return clazz.cast(new ByteArrayResource(data, name));
            }
            // A url, path, class path or file resource needs a location: the data is written to a
            // file of that name in a new temporary folder, and the resource reads that file.
            try {
                File file = new File(Files.createTempDirectory("resource").toFile(),
                        name != null ? StringUtils.getFilename(name) : "data");
                Files.write(file.toPath(), data);
                if (clazz == UrlResource.class) {
                    return clazz.cast(new UrlResource(file.toURI()));
                } else if (clazz == PathResource.class) {
                    return clazz.cast(new PathResource(file.toPath()));
                } else if (clazz == ClassPathResource.class) {
                    return clazz.cast(new ClassPathResource(file.getName(),
                            new URLClassLoader(new URL[] {file.getParentFile().toURI().toURL()}, null)));
                }
                return clazz.cast(new FileSystemResource(file));
            } catch (IOException ex) {
                throw new JSONException("can't write resource " + name, ex);
            }
        }
    }
}
