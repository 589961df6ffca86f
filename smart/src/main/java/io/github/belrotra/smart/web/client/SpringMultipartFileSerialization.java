/*
 * Fastjson serializer and deserializer for Spring MultipartFile values, registered for three file
 * types through getAutowiredFor. Writing reads the file's name, content type, original filename
 * and all of its bytes into a MultipartFileDescriptor and serializes that object. Reading parses
 * the same descriptor and rebuilds it as a SimpleMultipartFile returned as a MultipartFile.
 */
package io.github.belrotra.smart.web.client;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.AutowiredObjectDeserializer;
import com.alibaba.fastjson.serializer.AutowiredObjectSerializer;
import com.alibaba.fastjson.serializer.JSONSerializer;

import io.github.belrotra.smart.utils.BeanUtils;
import io.github.belrotra.smart.web.utils.SimpleMultipartFile;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

public class SpringMultipartFileSerialization implements AutowiredObjectDeserializer, AutowiredObjectSerializer {
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // Whatever target type is asked for, the result is a SimpleMultipartFile.
        MultipartFileDescriptor descriptor = parser.parseObject(MultipartFileDescriptor.class);
        return (T) descriptor.cast(MultipartFile.class);
    }

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        // When BeanUtils.of yields null, nothing at all is written for this value.
        MultipartFile multipartFile = BeanUtils.of(object, MultipartFile.class);
        if (multipartFile != null) {
            MultipartFileDescriptor descriptor = new MultipartFileDescriptor();
            descriptor.name = multipartFile.getName();
            descriptor.contentType = multipartFile.getContentType();
            descriptor.fileName = multipartFile.getOriginalFilename();
            // Copies the whole stream into memory, so the JSON size grows with the file size.
            descriptor.bytes = FileCopyUtils.copyToByteArray(multipartFile.getInputStream());

            serializer.write(descriptor);
        }
    }

    @Override
    public int getFastMatchToken() {
        // The descriptor is serialized as a JSON object, so parsing can expect a '{' token.
        return JSONToken.LBRACE;
    }

    @Override
    public Set<Type> getAutowiredFor() {
        Set<Type> types = new HashSet<>();
        types.add(MultipartFile.class);
        types.add(CommonsMultipartFile.class);
        types.add(SimpleMultipartFile.class);
        return types;
    }

    /**
     * A plain bean with getters and setters so fastjson can serialize and parse it by its
     * properties.
     */
    public static class MultipartFileDescriptor {
        private String name;
        private String fileName;
        private byte[] bytes;
        private String contentType;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public void setBytes(byte[] bytes) {
            this.bytes = bytes;
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        /**
         * Class.cast throws ClassCastException unless clazz is SimpleMultipartFile or one of its
         * supertypes, such as MultipartFile.
         */
        public <T> T cast(Class<T> clazz) {
            SimpleMultipartFile file = new SimpleMultipartFile();
            file.setBytes(bytes);
            file.setContentType(contentType);
            file.setFileName(fileName);
            file.setName(name);
            return clazz.cast(file);
        }
    }
}
