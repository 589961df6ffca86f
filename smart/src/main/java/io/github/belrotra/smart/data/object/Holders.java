/*
 * Gives out PersisterClass mappings: Map and simple value types get a fresh SimplePersisterClass
 * on each call, while other classes are built once through TypeUtils and cached by class name.
 */
package io.github.belrotra.smart.data.object;

import io.github.belrotra.smart.data.utils.TypeUtils;
import io.github.belrotra.smart.utils.BeanUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.util.Assert;

public class Holders {

    /**
     * Access-ordered map: when a put brings it to 30 entries, the least recently used entry is
     * dropped, so at most 29 stay.
     */
    private static final Map<String, PersisterClass<?>> PERSISTER_CACHE = Collections.synchronizedMap(new LinkedHashMap<String, PersisterClass<?>>(5, 0.75F, true) {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, PersisterClass<?>> eldest) {
            return size() == 30;
        }
    });

    private Holders() {

    }


    public static <T> PersisterClass<T> getPersisterClass(Class<T> clazz) {
        Assert.notNull(clazz, "clazz can't be null");
        if (BeanUtils.isSimpleValueType(clazz) || Map.class.isAssignableFrom(clazz)) {
            return new SimplePersisterClass<>(clazz);
        }
        String name = clazz.getName();
        PersisterClass<T> pc = (PersisterClass<T>) PERSISTER_CACHE.get(name);
        if (pc == null) {
            pc = TypeUtils.createPersisterClass(clazz);
            PERSISTER_CACHE.put(name, pc);
        }
        return pc;
    }
}
