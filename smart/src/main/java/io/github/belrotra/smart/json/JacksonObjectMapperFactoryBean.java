/*
 * Builds and configures a single Jackson ObjectMapper for a Spring context. Some setters change
 * the mapper at once: features, naming, inclusion, mix-ins and modules. Others store settings that
 * init applies when Spring calls afterPropertiesSet: the date format, omitted field names, filter
 * classes, and extra serializers and deserializers. init installs a property filter that hides a
 * fixed set of row names plus configured ones from the filter classes, writes dates as text, and
 * registers one SimpleModule. That module holds the nested date, Serializable and MultipartFile
 * handlers, a BaseModel serializer when that class loads, and the stored custom ones; getObject
 * hands out that same mapper as a singleton.
 */
package io.github.belrotra.smart.json;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.JsonTokenId;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import io.github.belrotra.smart.data.object.Holders;
import io.github.belrotra.smart.data.object.PersisterClass;
import io.github.belrotra.smart.data.utils.DataUtils;
import io.github.belrotra.smart.framework.orm.model.BaseModel;
import io.github.belrotra.smart.utils.BeanUtils;
import io.github.belrotra.smart.utils.DateUtils;
import io.github.belrotra.smart.web.utils.SimpleMultipartFile;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * jackson工厂类
 */
public class JacksonObjectMapperFactoryBean implements FactoryBean<ObjectMapper>, InitializingBean {


  /**
   * Filter id shared by the FilterMix annotation and the filter registered in init; both must use
   * this same constant for the omitted names to apply.
   */
  private static final String OMIT_FIELD_FILTER = "omitFieldFilter";
  /**
   * Final and checked non-null in the constructor, so every setter, init and getObject work on one
   * instance.
   */
  private final ObjectMapper objectMapper;
  /**
   * Stays null unless set; init then falls back to a default pattern.
   */
  private DateFormat dateFormat;
  private List<String> omitFields;
  private List<Class<?>> filterClasses;

  /**
   * Keyed by handled type, with LinkedHashMap keeping insertion order; init copies the entries
   * into its module and then sets this field to null.
   */
  private Map<Class<?>, JsonSerializer<?>> serializers;
  private Map<Class<?>, JsonDeserializer<?>> deserializers;

  /**
   * Delegates to the other constructor, then turns on getter, setter and is-getter detection on
   * the new mapper.
   */
  public JacksonObjectMapperFactoryBean() {
    this(new ObjectMapper());
    setAutoDetectGettersSetters(true);
  }

  public JacksonObjectMapperFactoryBean(ObjectMapper objectMapper) {
    Assert.notNull(objectMapper, "object mapper can't be null");
    this.objectMapper = objectMapper;
  }


  /**
   * A null argument is ignored, leaving any earlier format in place.
   */
  public void setDateFormat(final DateFormat dateFormat) {
    if (dateFormat != null) {
      this.dateFormat = dateFormat;
    }
  }

  /**
   * Writes the same field as setDateFormat, so whichever of the two runs last decides the format.
   */
  public void setSimpleDateFormat(final String format) {
    this.dateFormat = new SimpleDateFormat(format);
  }

  /**
   * Like the other pass-through setters here, this applies to the mapper at once and ignores null.
   */
  public void setAnnotationIntrospector(final AnnotationIntrospector annotationIntrospector) {
    if (annotationIntrospector != null) {
      objectMapper.setAnnotationIntrospector(annotationIntrospector);
    }
  }

  public void setPropertyNamingStrategy(final PropertyNamingStrategy propertyNamingStrategy) {
    if (propertyNamingStrategy != null) {
      objectMapper.setPropertyNamingStrategy(propertyNamingStrategy);
    }
  }

  public void setSerializationInclusion(final JsonInclude.Include serializationInclusion) {
    if (serializationInclusion != null) {
      objectMapper.setSerializationInclusion(serializationInclusion);
    }
  }


  /**
   * Each deserializer is keyed by its own handledType, and one reporting null or Object is
   * rejected, so a generic one needs setDeserializersByType with an explicit key. A later
   * deserializer for the same type replaces an earlier one. Repeated calls add to the map rather
   * than resetting it.
   */
  public void setDeserializers(final JsonDeserializer<?>... deserializers) {
    if (deserializers != null && deserializers.length > 0) {
      if (this.deserializers == null) {
        this.deserializers = new LinkedHashMap<Class<?>, JsonDeserializer<?>>();
      }
      for (final JsonDeserializer<?> deserializer : deserializers) {
        final Class<?> handledType = deserializer.handledType();
        if (handledType == null || handledType == Object.class) {
          throw new IllegalArgumentException("Unknown handled type in " +
              deserializer.getClass().getName());
        }
        this.deserializers.put(deserializer.handledType(), deserializer);
      }
    }
  }

  /**
   * Same rules as setDeserializers: keyed by handledType, null or Object rejected, and a later
   * entry for a type replaces an earlier one.
   */
  public void setSerializers(final JsonSerializer<?>... serializers) {
    if (serializers != null && serializers.length > 0) {
      if (this.serializers == null) {
        this.serializers = new LinkedHashMap<Class<?>, JsonSerializer<?>>();
      }
      for (final JsonSerializer<?> serializer : serializers) {
        final Class<?> handledType = serializer.handledType();
        if (handledType == null || handledType == Object.class) {
          throw new IllegalArgumentException("Unknown handled type in " +
              serializer.getClass().getName());
        }
        this.serializers.put(handledType, serializer);
      }
    }
  }

  /**
   * Takes the keys as given, with no handled-type check, and merges them into whatever
   * setSerializers already stored.
   */
  public void setSerializersByType(final Map<Class<?>, JsonSerializer<?>> serializers) {
    if (serializers != null) {
      if (this.serializers == null) {
        this.serializers = new LinkedHashMap<Class<?>, JsonSerializer<?>>();
      }
      this.serializers.putAll(serializers);
    }
  }

  public void setDeserializersByType(final Map<Class<?>, JsonDeserializer<?>> deserializers) {
    if (deserializers != null) {
      if (this.deserializers == null) {
        this.deserializers = new LinkedHashMap<Class<?>, JsonDeserializer<?>>(deserializers.size());
      }
      this.deserializers.putAll(deserializers);
    }
  }


  /**
   * Applied to the mapper right away; init later adds FilterMix as the mix-in for each filter
   * class.
   */
  public void setMixIns(final Map<Class<?>, Class<?>> mixIns) {
    if (mixIns != null) {
      for (final Map.Entry<Class<?>, Class<?>> entry : mixIns.entrySet()) {
        objectMapper.addMixIn(entry.getKey(), entry.getValue());
      }
    }
  }

  public void setAutoDetectFields(final boolean autoDetectFields) {
    configureFeature(objectMapper, MapperFeature.AUTO_DETECT_FIELDS,
        autoDetectFields);
  }


  public void setAutoDetectGettersSetters(final boolean autoDetectGettersSetters) {
    configureFeature(objectMapper, MapperFeature.AUTO_DETECT_GETTERS,
        autoDetectGettersSetters);
    configureFeature(objectMapper, MapperFeature.AUTO_DETECT_SETTERS,
        autoDetectGettersSetters);
    configureFeature(objectMapper, MapperFeature.AUTO_DETECT_IS_GETTERS,
        autoDetectGettersSetters);
  }


  public void setDefaultViewInclusion(final boolean defaultViewInclusion) {
    configureFeature(objectMapper, MapperFeature.DEFAULT_VIEW_INCLUSION,
        defaultViewInclusion);
  }


  public void setFailOnUnknownProperties(final boolean failOnUnknownProperties) {
    configureFeature(objectMapper, DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
        failOnUnknownProperties);
  }


  public void setFailOnEmptyBeans(final boolean failOnEmptyBeans) {
    configureFeature(objectMapper, SerializationFeature.FAIL_ON_EMPTY_BEANS,
        failOnEmptyBeans);
  }

  public void setIndentOutput(final boolean indentOutput) {
    configureFeature(objectMapper, SerializationFeature.INDENT_OUTPUT, indentOutput);
  }

  /**
   * Each element may be any of the five feature enum types that configureFeature accepts; a null
   * array does nothing.
   */
  public void setFeaturesToEnable(final Object... featuresToEnable) {
    if (featuresToEnable != null) {
      for (final Object feat : featuresToEnable) {
        configureFeature(objectMapper, feat, true);
      }
    }
  }

  public void setFeaturesToDisable(final Object... featuresToDisable) {
    if (featuresToDisable != null) {
      for (final Object feat : featuresToDisable) {
        configureFeature(objectMapper, feat, false);
      }
    }
  }


  public void setModules(final List<com.fasterxml.jackson.databind.Module> modules) {
    if (modules != null) {
      for (final com.fasterxml.jackson.databind.Module module : modules) {
        objectMapper.registerModule(module);
      }
    }
  }

  /**
   * Each class is created through its no-argument constructor. A failure is wrapped in
   * IllegalStateException, and modules registered earlier in the same call stay on the mapper.
   */
  public void setModulesToInstall(
      final Class<? extends com.fasterxml.jackson.databind.Module>... modules) {
    if (modules != null) {
      for (final Class<?> clazz : modules) {
        try {
          final Module module =
              Module.class.cast(clazz.newInstance());
          objectMapper.registerModule(module);
        } catch (final Exception ex) {
          throw new IllegalStateException(ex);
        }
      }
    }
  }

  /**
   * False does nothing; true registers every module that Jackson's ServiceLoader lookup finds
   * through this class's class loader.
   */
  public void setFindModulesViaServiceLoader(final boolean findModules) {
    if (findModules) {
      ObjectMapper objectMapper = this.objectMapper;
      objectMapper.registerModules(
          objectMapper.findModules(this.getClass().getClassLoader()));
    }
  }

  /**
   * 设置 omit的字段
   * The list is copied, so init clears only this copy and never the caller's list.
   * 
   * @param omitFields
   */
  public void setOmitFields(List<String> omitFields) {
    this.omitFields = omitFields != null ? new ArrayList<>(omitFields) : null;
  }

  public void setFilterClasses(List<Class<?>> filterClasses) {
    this.filterClasses = filterClasses;
  }

  @Override
  public void afterPropertiesSet() {
    // Runs after Spring has called the setters, so the stored settings are in place. init consumes
    // them and nulls several fields, so a second call would register only the defaults.
    init(objectMapper, this);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void init(final ObjectMapper objectMapper, JacksonObjectMapperFactoryBean fact) {
    Set<String> sets = new HashSet<>();
    if (fact != null && fact.omitFields != null && fact.omitFields.size() > 0) {
      sets.addAll(fact.omitFields);
      fact.omitFields.clear();
      fact.omitFields = null;
    }
    // These names are always excluded on top of any configured ones; a configured duplicate is
    // absorbed by the set.
    sets.add("rowState");
    sets.add("rowUUUId");
    sets.add("currentRow");
    sets.add("inputStream");

    SimpleFilterProvider filterProvider = new SimpleFilterProvider();
    // The filter acts on classes whose filter id is OMIT_FIELD_FILTER, such as the filter classes
    // given FilterMix below. For example, with omitFields [password] a filter class drops
    // password, rowState, rowUUUId, currentRow and inputStream.
    filterProvider.addFilter(OMIT_FIELD_FILTER, SimpleBeanPropertyFilter.serializeAllExcept(sets));
    objectMapper.setFilterProvider(filterProvider);
    if (fact != null && fact.filterClasses != null && fact.filterClasses.size() > 0) {
      for (Class<?> clazz : fact.filterClasses) {
        objectMapper.addMixIn(clazz, FilterMix.class);
      }
    }

    // 设置 日期转换
    configureFeature(objectMapper, SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    // Forced off after all setters have run, so setFailOnEmptyBeans(true), or a feature list
    // enabling it, does not survive init.
    configureFeature(objectMapper, SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    // The stored format is used as is; otherwise a new yyyy-MM-dd HH:mm:ss format applies, so a
    // Date is written as text in that pattern rather than as a millisecond count.
    DateFormat df = fact != null ? fact.getDateFormat() : null;
    if (df == null) {
      df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
    objectMapper.setDateFormat(df);

    SimpleModule module = new SimpleModule();
    // Dates read from JSON go through DateDeseralizer, not through the mapper's date format set
    // above, which governs writing.
    module.addDeserializer(java.util.Date.class, new DateDeseralizer());
    module.addDeserializer(Serializable.class, new SerializableDeseralizer());
    module.addDeserializer(MultipartFile.class, new MultipartFileDeseralizer());
    module.addSerializer(MultipartFile.class, new MultipartFileSerializer());
    // Registered only when BaseModel can be loaded by the default class loader.
    if (ClassUtils.isPresent("io.github.belrotra.smart.framework.orm.model.BaseModel",
        ClassUtils.getDefaultClassLoader())) {
      module.addSerializer(BaseModel.class, new BaseModelSerializer());
    }
    // Custom serializers go into the same module after the built-ins, so one for MultipartFile or
    // BaseModel takes the built-in one's place.
    if (fact != null && fact.serializers != null) {
      for (Map.Entry<Class<?>, JsonSerializer<?>> entry : fact.serializers.entrySet()) {
        module.addSerializer(entry.getKey(), (JsonSerializer) entry.getValue());
      }
      fact.serializers = null;
    }

    if (fact != null && fact.deserializers != null) {
      for (Map.Entry<Class<?>, JsonDeserializer<?>> entry : fact.deserializers.entrySet()) {
        module.addDeserializer(entry.getKey(), (JsonDeserializer) entry.getValue());
      }
      fact.deserializers = null;
    }

    objectMapper.registerModule(module);

  }

  @Override
  public ObjectMapper getObject() {
    return this.objectMapper;
  }

  @Override
  public Class<?> getObjectType() {
    // The constructor rejects a null mapper, so this returns the runtime class, which may be a
    // subclass of ObjectMapper passed in.
    return (this.objectMapper != null ? this.objectMapper.getClass() : null);
  }

  @Override
  public boolean isSingleton() {
    return true;
  }

  /**
   * Dispatches on the runtime type of the feature to the matching configure overload; any other
   * object, such as a feature name given as a String, ends in FatalBeanException.
   */
  private static void configureFeature(final ObjectMapper objectMapper, final Object feature,
      final boolean enabled) {
    if (feature instanceof JsonParser.Feature) {
      objectMapper.configure((JsonParser.Feature) feature, enabled);
    } else if (feature instanceof JsonGenerator.Feature) {
      objectMapper.configure((JsonGenerator.Feature) feature, enabled);
    } else if (feature instanceof SerializationFeature) {
      objectMapper.configure((SerializationFeature) feature, enabled);
    } else if (feature instanceof DeserializationFeature) {
      objectMapper.configure((DeserializationFeature) feature, enabled);
    } else if (feature instanceof MapperFeature) {
      objectMapper.configure((MapperFeature) feature, enabled);
    } else {
      throw new FatalBeanException("Unknown feature class: " + feature.getClass().getName());
    }
  }

  private DateFormat getDateFormat() {
    return this.dateFormat;
  }

  /**
   * Empty mix-in whose only role is to attach the OMIT_FIELD_FILTER id to each filter class.
   */
  @JsonFilter(OMIT_FIELD_FILTER)
  static class FilterMix {

  }
  

  /**
   * Writes a modified BaseModel with only its changed persisted properties, and any other
   * BaseModel as its full bean map.
   */
  private static class BaseModelSerializer extends StdSerializer<BaseModel> {

    protected BaseModelSerializer() {
      super(BaseModel.class);
    }

    @Override
    public void serialize(BaseModel value, JsonGenerator gen, SerializerProvider provider)
        throws IOException {
      // Only a row whose state is Modified and whose validFields list is non-empty is written
      // partially; any other value becomes a bean map and is written whole.
      if (value != null && !CollectionUtils.isEmpty(value.validFields())
          && "Modified".equals(value.getRowState())) {
        Class<?> valueClass = value.getClass();
        Class<?> modelClass = DataUtils.getEntityClass(valueClass);
        List<String> fields = value.validFields();
        Map<String, Object> map = BeanUtils.toMap(value);
        // When the runtime class is the entity class itself, exactly the validFields are written,
        // in that list's order; a name missing from the bean map comes out as null.
        if (modelClass.equals(valueClass)) {
          gen.writeStartObject();

          for (String field : fields) {
            gen.writeObjectField(field, map.get(field));
          }

          gen.writeEndObject();
          return ;
        }
        
        // For a subclass of the entity, persisted properties are kept only if listed in
        // validFields, while properties the subclass adds are always written. Example: with entity
        // columns id, name and age, validFields [name], and a subclass adding label, the output
        // holds name and label, in bean-map order.
        PersisterClass<?> pcs = Holders.getPersisterClass(modelClass);
        List<String> props = pcs.getPropertyColumns().stream().map(col -> col.getProperty())
            .collect(Collectors.toList());
        gen.writeStartObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
          String prop = entry.getKey();
          if (props.contains(prop)) {
            if (fields.contains(prop)) {
              gen.writeObjectField(prop, entry.getValue());
            }
          } else {
            gen.writeObjectField(prop, entry.getValue());
          }
        }
        gen.writeEndObject();
      } else {
        // map 对象
        Map<String, Object> map = BeanUtils.toMap(value);
        gen.writeObject(map);
      }

    }

  }

  /**
   * Only a JSON object becomes a SimpleMultipartFile; any other token, including a string or
   * array, yields null, and an array is skipped up to its end.
   */
  private static class MultipartFileDeseralizer extends StdDeserializer<MultipartFile> {


    protected MultipartFileDeseralizer() {
      super(MultipartFile.class);
    }

    @Override
    public MultipartFile deserialize(JsonParser p, DeserializationContext ctxt)
        throws IOException, JsonProcessingException {

      final JsonToken t = p.getCurrentToken();
      if (t == JsonToken.START_OBJECT) {
        return p.readValueAs(SimpleMultipartFile.class);
      }
      p.skipChildren();
      return null;
    }

  }

  /**
   * Writes name, contentType and the original file name twice, under originalFilename and
   * fileName, with the content as base64 text from writeBinary. getBytes reads the whole file into
   * memory.
   */
  private static class MultipartFileSerializer extends StdSerializer<MultipartFile> {

    protected MultipartFileSerializer() {
      super(MultipartFile.class);
    }

    @Override
    public void serialize(MultipartFile value, JsonGenerator gen, SerializerProvider provider)
        throws IOException {

      gen.writeStartObject();
      gen.writeFieldName("name");
      gen.writeString(value.getName());
      gen.writeFieldName("originalFilename");
      gen.writeString(value.getOriginalFilename());
      gen.writeFieldName("fileName");
      gen.writeString(value.getOriginalFilename());
      gen.writeFieldName("contentType");
      gen.writeString(value.getContentType());
      gen.writeFieldName("bytes");
      gen.writeBinary(value.getBytes());
      gen.writeEndObject();
    }

  }

  /**
   * Used where the declared type is Serializable: strings stay strings, numbers stay numbers, and
   * a single-element array can be unwrapped.
   */
  private static class SerializableDeseralizer extends StdDeserializer<Serializable> {

    private static final long serialVersionUID = 1L;

    protected SerializableDeseralizer() {
      super(Serializable.class);
    }

    @Override
    public Serializable deserialize(JsonParser p, DeserializationContext ctxt)
        throws IOException, JsonProcessingException {
      // Usually should just get string value:
      if (p.hasToken(JsonToken.VALUE_STRING)) {
        return p.getText();
      }

      // ... but let's also allow coercing from arrays
      JsonToken t = p.getCurrentToken();
      int id = p.getCurrentTokenId();

      if (t == JsonToken.START_ARRAY && ctxt.isEnabled(
          DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS)) {
        // Example with UNWRAP_SINGLE_VALUE_ARRAYS on: ["a"] gives "a", while a second element
        // leads to handleMissingEndArrayForSingle.
        p.nextToken();
        final String parsed = _parseString(p, ctxt);
        if (p.nextToken() != JsonToken.END_ARRAY) {
          handleMissingEndArrayForSingle(p, ctxt);
        }
        return parsed;
      }
      // need to gracefully handle byte[] data, as base64
      if (t != JsonToken.NOT_AVAILABLE && id != JsonTokenId.ID_NULL) {
        // Embedded byte[]?
        if (t == JsonToken.VALUE_EMBEDDED_OBJECT) {
          Object ob = p.getEmbeddedObject();
          if (ob == null) {
            return null;
          }
          if (!(ob instanceof Serializable)) {
            if (ob instanceof byte[]) {
              return ctxt.getBase64Variant().encode((byte[]) ob, false);
            }
            return ob.toString();
          }
          return (Serializable) ob;
        }

        // A number such as 12 comes back as a Number rather than the text "12"; the parser picks
        // the concrete Number class.
        if (id == JsonTokenId.ID_NUMBER_FLOAT || id == JsonTokenId.ID_NUMBER_INT) {
          return p.getNumberValue();
        }

        // and default just natively equals text value; an object or array has none, gives null
        // and is skipped up to its end:
        p.skipChildren();
        // A boolean such as true comes back as the text "true".
        return p.getValueAsString();

      }
      // A JSON null, or no current token, gives null.
      return null;
    }
  }

  /**
   * 日期反序列化类
   */
  private static class DateDeseralizer extends StdDeserializer<Date> {

    private static final long serialVersionUID = 1L;

    public DateDeseralizer() {
      super(Date.class);
    }

    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt)
        throws IOException, JsonProcessingException {
      JsonToken t = jp.getCurrentToken();
      // The string is trimmed first, so "   " counts as empty and yields getEmptyValue, which this
      // class does not override.
      if (t == JsonToken.VALUE_STRING) {
        String value = jp.getText();
        value = value.trim();
        if (value.length() == 0) {
          return (Date) this.getEmptyValue(ctxt);
        }

        try {
          // Parsing is left to DateUtils.parse; its ParseException is wrapped in IOException to
          // fit the declared throws clause.
          return DateUtils.parse(value);
        } catch (ParseException e) {
          throw new IOException(e);
        }
      } else {
        // Other tokens use StdDeserializer's handling, where an integer is read as milliseconds
        // since the epoch; for example, 86400000 is one day after it.
        return super._parseDate(jp, ctxt);
      }
    }
  }



}
