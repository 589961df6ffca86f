/*
 * Describes how a class maps to stored fields: its type, an optional mapping name, all property
 * columns and the primary key subset. The constructor fills the column lists through bean
 * introspection, and getPropertyColumnByProperty then searches them.
 */
package io.github.belrotra.smart.data.object;

import io.github.belrotra.smart.data.utils.TypeUtils;
import io.github.belrotra.smart.utils.BeanUtils;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

public class SimplePersisterClass<T> implements PersisterClass<T> {

    private Class<T> clazz;
    private String mappingName;

    /**
     * Both lists stay empty unless detection finds columns or keys, so these getters never return
     * null.
     */
    private List<PropertyColumn> propertyColumns = Collections.emptyList();
    private List<PropertyColumn> primaryKeys = Collections.emptyList();

    public SimplePersisterClass(Class<T> clazz) {
        this(clazz, null, null);
    }

    public SimplePersisterClass(Class<T> clazz, String mappingName, List<PropertyColumn> propertyColumns) {
        Assert.notNull(clazz, "class can't be null");
        this.clazz=clazz;
        this.mappingName = mappingName;
        detectPropertyColumns(this,clazz,propertyColumns);
    }


    private static void detectPropertyColumns(SimplePersisterClass<?> pc,Class<?> clazz,List<PropertyColumn> propertyColumns){
        if(propertyColumns!=null&&!propertyColumns.isEmpty()) pc.propertyColumns = propertyColumns;

        // Map and simple value types have no bean properties to detect and keep the lists they
        // already have.
        if(Map.class.isAssignableFrom(clazz)||BeanUtils.isSimpleValueType(clazz)) return;
        List<PropertyColumn> pcs = new ArrayList<PropertyColumn>();
        List<PropertyColumn> keys = new ArrayList<PropertyColumn>();
        try{
            // Unwraps a generated subclass to the user class and stops at Object, so Object's own
            // class property is left out.
            BeanInfo info = Introspector.getBeanInfo(ClassUtils.getUserClass(clazz),Object.class);
            PropertyColumn pcd=null;
            // Whether the class carries JPA Table or Entity is passed to TypeUtils for every
            // property.
            boolean isPersistence = clazz.isAnnotationPresent(Table.class)||clazz.isAnnotationPresent(Entity.class);
            for(PropertyDescriptor descriptor:info.getPropertyDescriptors()){
                pcd = TypeUtils.createPropertyColumn(descriptor,isPersistence);
                // Properties for which TypeUtils returns null are skipped.
                if(pcd!=null){
                    pcs.add(pcd);
                    if(pcd.isPrimaryKey()) keys.add(pcd);
                }
            }
        }catch (Exception ex){
            // Any introspection or mapping failure is rethrown unchecked, with the class named.
            throw new IllegalStateException("can't map the properties of " + clazz, ex);
        }
        pc.propertyColumns=pcs;
        if(!keys.isEmpty()) pc.primaryKeys = keys;
    }

    @Override
    public Class<T> getType() {
        return this.clazz;
    }

    @Override
    public List<PropertyColumn> getPropertyColumns() {
        return this.propertyColumns;
    }

    @Override
    public String getMappingName() {
        return this.mappingName;
    }

    @Override
    public List<PropertyColumn> getPrimaryKeys() {
        return primaryKeys;
    }

    @Override
    public PropertyColumn getPropertyColumnByProperty(String propertyName) {
        if (StringUtils.isEmpty(propertyName)) return null;
        // Linear scan that returns the first column whose property name matches exactly; the
        // result is null when none does or the name is empty.
        Optional<PropertyColumn> pc = propertyColumns.stream().filter(item -> propertyName.equals(item.getProperty())).findFirst();
        return pc.isPresent() ? pc.get() : null;
    }


}
