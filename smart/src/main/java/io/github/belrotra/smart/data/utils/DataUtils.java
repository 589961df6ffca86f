/*
 * Static helpers for persistence code that fill audit properties on a bean through a cglib
 * BeanMap, find the @Table class in an entity's hierarchy, copy beans between types, and read or
 * write primary keys. The entity-level setId and getId first resolve the annotated class with
 * getEntityClass, then fetch its PersisterClass from Holders and work on the key columns it lists.
 */
package io.github.belrotra.smart.data.utils;

import io.github.belrotra.smart.data.object.Holders;
import io.github.belrotra.smart.data.object.PersisterClass;
import io.github.belrotra.smart.data.object.PropertyColumn;
import io.github.belrotra.smart.framework.mybatis.util.SqlUtils;
import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.model.UserBaseModel;
import io.github.belrotra.smart.utils.BeanUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.IdClass;
import javax.persistence.Table;

import org.springframework.cglib.beans.BeanMap;
import org.springframework.util.StringUtils;

public class DataUtils{
	
	/**
	 * On insert both creator and modifier are written; on update only modifier, so the stored
	 * creator is kept.
	 */
	public static void setCommonUserFieldValue(BeanMap modelBeanMap,UserBaseModel user,boolean isInsert){
		if(isInsert){
			setCommonUserFieldValue(modelBeanMap, user,CommonFields.CREATOR);
		}
		setCommonUserFieldValue(modelBeanMap, user,CommonFields.MODIFIER);
	}

	/**
	 * A string-typed property gets the user code and a numeric one gets the user id converted to
	 * its type; a missing property, any other type, or a null map or user leaves the bean
	 * untouched.
	 */
	public static void setCommonUserFieldValue(BeanMap modelBeanMap,UserBaseModel user, String field){
		if(modelBeanMap != null && user != null){
			Class<?> fieldType = modelBeanMap.getPropertyType(field);
			if(fieldType != null){
				if(CharSequence.class.isAssignableFrom(fieldType)){
					modelBeanMap.put(field, user.getUserCode());
				}else if(Number.class.isAssignableFrom(fieldType)){
					modelBeanMap.put(field, BeanUtils.convert(user.getUserId(), fieldType));
				}
			}
		}
	}

	/**
	 * One Date is shared by every field, so on insert the created and modified times are equal.
	 * Both spellings of each name are tried, and only those the bean has are set.
	 */
	public static void setCommonDateFieldValue(BeanMap modelBeanMap,boolean isInsert){
		Date date = new Date();
		if(isInsert){
			setCommonDateFieldValue(modelBeanMap, date,CommonFields.CREATEDTIME);
			setCommonDateFieldValue(modelBeanMap, date,CommonFields.CREATETIME);
		}
		setCommonDateFieldValue(modelBeanMap, date,CommonFields.MODIFIEDTIME);
		setCommonDateFieldValue(modelBeanMap, date,CommonFields.MODIFYTIME);
	}

	/**
	 * The caller must pass a non-null map. Date-typed properties take the Date itself; other types
	 * get BeanUtils.convert of it.
	 */
	private static void setCommonDateFieldValue(BeanMap modelBeanMap, Date date, String field){
		Class<?> fieldType = modelBeanMap.getPropertyType(field);
		if(fieldType != null){
			if(Date.class.isAssignableFrom(fieldType)){
				modelBeanMap.put(field, date);
			}else{
				modelBeanMap.put(field, BeanUtils.convert(date,fieldType));
			}
		}
	}
	
	@SuppressWarnings({ "unchecked" })
	public static <T> Class<T> getEntityClass(Class<T> entityClass) {
		Class<T> type = entityClass;
		while (type != null && !type.equals(Object.class)) {
			if(type.isAnnotationPresent(Table.class)){
				return type;
			}
			type = (Class<T>) type.getSuperclass();
		}
		return null;
	}
	
	/**
	 * Only the first element is tested: if it is null or already of the target type, the same list
	 * comes back without copying; otherwise every element is copied into a new no-arg instance.
	 * Null or empty lists are returned as given.
	 */
	public static <T> List<T> convertEntityType(List<?> list, Class<T> type) {
		if (list != null && type != null && !list.isEmpty()) {
			Object obj = list.get(0);
			if (obj != null && !type.isAssignableFrom(obj.getClass())) {
				List<T> result = new ArrayList<T>();
				try {
					for (Object model : list) {
						T item = type.newInstance();
						BeanUtils.copy(model, item);
						result.add(item);
					}
				} catch (Exception ex) {
					throw new IllegalStateException(ex);
				}
				return result;
			}
		}
		return (List<T>) list;
	}
	
	/**
	 * Returns the entity itself when it already fits the type, otherwise a new no-arg instance
	 * with its properties copied; a null entity or type yields null.
	 */
	public static <T> T convertEntityType(Object entity,Class<T> type){
		if(entity != null && type != null){
			if(type.isAssignableFrom(entity.getClass())){
				return (T)entity;
			}
			try {
				T obj = type.newInstance();
				BeanUtils.copy(entity, obj);
				return obj;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}else{
			return null;
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes"})
	public static <T> void setId(PersisterClass<T> pc, T entity, Serializable id){
		List<PropertyColumn> keys = pc.getPrimaryKeys();
		if(!keys.isEmpty()){
			BeanMap bm = TypeUtils.createBeanMap(entity, pc.getType());
			if(keys.size() ==1){
				PropertyColumn column = keys.get(0);
				bm.put(entity, column.getProperty(), BeanUtils.convert(id, column.getPropertyType()));
			}else{
				Map<String,Object> map = BeanUtils.toMap(id);
				if(map == null){
					map = new HashMap(keys.size());
				}
				for(PropertyColumn column : keys){
					bm.put(entity, column.getProperty(), BeanUtils.convert(map.get(column.getProperty()),column.getPropertyType()));
				}
			}
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes"})
	public static void setId(Object entity, Serializable id){
		Class<?> entityClass = getEntityClass(entity.getClass());
		if(entityClass != null){
			PersisterClass pc = Holders.getPersisterClass(entityClass);
			setId(pc, entity, id);
		}
	}
	
	/**
	 * For a single key the property value is returned as is, cast to Serializable.
	 */
	public static <T> Serializable getId(PersisterClass<T> pc, T entity){
		List<PropertyColumn> keys = pc.getPrimaryKeys();
		if(!keys.isEmpty()){
			BeanMap bm = TypeUtils.createBeanMap(entity,pc.getType());
			if(keys.size() ==1){
				PropertyColumn column = keys.get(0);
				return (Serializable)bm.get(entity, column.getProperty());
			}else{
				Class<?> idClass = getIdClass(pc);
				try {
					Serializable id = (Serializable)idClass.getConstructor().newInstance();
					Map<String,Object> map = BeanUtils.toMap(id);
					for(PropertyColumn column : keys){
						map.put(column.getProperty(), bm.get(entity, column.getProperty()));
					}
				} catch (Exception e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
		
		return null;
	}
	
	private static Class<?> getIdClass(PersisterClass<?> pc) {
		Class<?> clazz = pc.getType();
		Class<?> idClass;
		
		IdClass ann = null;
		
		if ((ann = clazz.getAnnotation(IdClass.class)) != null) {
			idClass = ann.value();
		}else{
			idClass = HashMap.class;
		}

		return idClass;
	}

	@SuppressWarnings({ "unchecked", "rawtypes"})
	public static Serializable getId(Object entity){
		Class<?> entityClass = getEntityClass(entity.getClass());
		if(entityClass != null){
			PersisterClass pc = Holders.getPersisterClass(entityClass);
			return getId(pc, entity);
		}
		return null;
	}
	
	public static String toColumnName(String fieldName){
		return SqlUtils.javaNameToDbName(fieldName);
	}
	
	public static String toPascalCase(String source,boolean bTitleCase){
		return SqlUtils.dbNameToJavaName(source, bTitleCase);
	}
	
	/**
	 * True only when both page size and current page are positive, so pages are numbered from 1.
	 */
	public static boolean canPage(PageInfo pageInfo){
		return pageInfo != null && pageInfo.getPageSize() > 0 && pageInfo.getCurrentPage() > 0;
	}
}
