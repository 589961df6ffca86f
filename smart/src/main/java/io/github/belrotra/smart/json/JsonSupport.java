package io.github.belrotra.smart.json;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;

/**
 * json相关处理
 *
 */
public interface JsonSupport {
  
  /**
   * 对json字符串进行反序列化
   * 
   * @param type 反序列化类型
   * @param json  json字符串
   * @return 反序列化对象
   */
  <T> T deSerialize(Type type, String json);
  
  /**
   * 对json字符串进行反序列化
   * 
   * @param type 反序列化类型
   * @param json  json reader
   * @return 反序列化对象
   */
  <T> T deSerialize(Type type, Reader json);
  
  /**
   * 对json字符串进行反序列化
   * 
   * @param type 反序列化类型
   * @param json  json inputstream
   * @return 反序列化对象
   */
  <T> T deSerialize(Type type, InputStream json);
  
  /**
   * 对json字符串进行反序列化
   * 
   * @param clazz 反序列化类型
   * @param json  json字符串
   * @return 反序列化对象
   */
  <T> T deSerialize(Class<T> clazz, String json);
  
  /**
   * 对json字符串进行反序列化
   * 
   * @param clazz 反序列化类型
   * @param json  json reader
   * @return 反序列化对象
   */
  <T> T deSerialize(Class<T> clazz, Reader json);
  
  /**
   * 对json字符串进行反序列化
   * 
   * @param clazz 反序列化类型
   * @param json  json inputstream
   * @return 反序列化对象
   */
  <T> T deSerialize(Class<T> clazz, InputStream json);
  
  /**
   * 对主体对象进行序列化
   * 
   * @param object 为steady主对象
   * @return 序列化后字符串
   */
  String serialize(Object object);

  /**
   * 对主体对象进行序列化，写入输出
   * 
   * @param out 输出
   * @param object 为steady主对象
   */
  void serialize(Writer out, Object object);

  /**
   * 获取主体json对象
   * 
   * @param <T> 主体json 类型
   * @return 主体json
   */
  <T> T getNativeObject();
  
}
