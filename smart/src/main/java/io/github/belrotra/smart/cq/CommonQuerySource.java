/*
 * Collects the query strategy beans from the Spring context once at startup and hands them out to
 * the rest of the common-query code. Spring calls setApplicationContext before afterPropertiesSet,
 * and afterPropertiesSet reads each bean type from that context into a fresh collection.
 * Resolvers, select-code providers and both remote handler kinds are sorted by OrderComparator.
 * Common select-code updaters are keyed by their updater name, and dict updaters keep the
 * context's order. Until initialisation runs, every getter returns an empty collection rather than
 * null.
 */
package io.github.belrotra.smart.cq;

import io.github.belrotra.smart.cq.resolver.QueryResolver;
import io.github.belrotra.smart.cq.selectcode.provider.SelectCodeProvider;
import io.github.belrotra.smart.cq.selectcode.support.BaseRemoteSelectCode;
import io.github.belrotra.smart.cq.selectcode.support.RemoteSelectCodeHandler;
import io.github.belrotra.smart.cq.selectcode.updater.CommonSelectCodeUpdater;
import io.github.belrotra.smart.cq.selectcode.updater.DictSelectCodeUpdater;
import io.github.belrotra.smart.cq.support.RemoteQueryHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.OrderComparator;

public class CommonQuerySource implements InitializingBean ,ApplicationContextAware{
	/**
	 * Empty defaults keep the getters null-free before afterPropertiesSet has filled them.
	 */
	private List<SelectCodeProvider> selectCodeProviders = Collections.emptyList();
	private List<QueryResolver> queryResolvers= Collections.emptyList();
	private List<RemoteSelectCodeHandler> remoteSelectCodeHandlers = Collections.emptyList();
	private List<RemoteQueryHandler> remoteQueryHandlers = Collections.emptyList();
	/**
	 * Keyed by each updater's getUpdaterName, so lookups by name go straight to one bean.
	 */
	private Map<String,CommonSelectCodeUpdater> commonSelectCodeUpdaters = Collections.emptyMap();
	private List<DictSelectCodeUpdater> dictSelectCodeUpdaters = Collections.emptyList();

	private ApplicationContext applicationContext;

	public List<RemoteQueryHandler> getRemoteQueryHandlers() {
		return remoteQueryHandlers;
	}

	public List<QueryResolver> getQueryResolver(){
		return queryResolvers;
	}
	public List<SelectCodeProvider> getSelectCodeProviders(){
		return selectCodeProviders;
	}

	public CommonSelectCodeUpdater getCommonSelectCodeUpdater(String updater){
		return commonSelectCodeUpdaters.get(updater);
	}

	public Collection<CommonSelectCodeUpdater> getCommonSelectCodeUpdaters() {
		return commonSelectCodeUpdaters.values();
	}

	public List<DictSelectCodeUpdater> getDictSelectCodeUpdaters() {
		return dictSelectCodeUpdaters;
	}


	/**
	 * Returns the first handler, in sorted order, whose supports accepts the code, so an
	 * earlier-ordered handler shadows later ones that also match. With no match, including an
	 * empty handler list, an IllegalStateException naming the query type is thrown.
	 */
	public RemoteSelectCodeHandler getRemoteSelectCodeHandler(BaseRemoteSelectCode remoteSelectCode){
		RemoteSelectCodeHandler handler=null;
		for(RemoteSelectCodeHandler h: remoteSelectCodeHandlers){
			if(h.supports(remoteSelectCode)){
				handler = h;
				break;
			}
		}
		if(handler==null){
			throw new IllegalStateException("unkown remote select type：" + remoteSelectCode.getQueryType());
		}
		return handler;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Uses the context kept by setApplicationContext, which Spring sets before this callback.
		Collection<QueryResolver> resolvers = applicationContext.getBeansOfType(QueryResolver.class).values();
		queryResolvers = new ArrayList<>(resolvers);
		// OrderComparator ranks beans that implement Ordered by their order value, lowest first,
		// and puts beans without it last.
		OrderComparator.sort(queryResolvers);
		Collection<SelectCodeProvider> providers = applicationContext.getBeansOfType(SelectCodeProvider.class).values();
		selectCodeProviders = new ArrayList<>(providers);
		OrderComparator.sort(selectCodeProviders);
		Collection<RemoteSelectCodeHandler> handlers = applicationContext.getBeansOfType(RemoteSelectCodeHandler.class).values();
		remoteSelectCodeHandlers = new ArrayList<>(handlers);
		OrderComparator.sort(remoteSelectCodeHandlers);
		Collection<RemoteQueryHandler> remoteQueryHandlers =
				applicationContext.getBeansOfType(RemoteQueryHandler.class).values();
		this.remoteQueryHandlers = new ArrayList<>(remoteQueryHandlers);
		OrderComparator.sort(this.remoteQueryHandlers);
		Collection<CommonSelectCodeUpdater> commonUpdaters = applicationContext.getBeansOfType(CommonSelectCodeUpdater.class).values();
		// Collectors.toMap throws IllegalStateException if two updater beans report the same name,
		// so startup fails on duplicates.
		commonSelectCodeUpdaters = commonUpdaters.stream().collect(Collectors.toMap(item->item.getUpdaterName(),item->item));
		Collection<DictSelectCodeUpdater> dictUpdaters = applicationContext.getBeansOfType(DictSelectCodeUpdater.class).values();
		// Unlike the other lists, this one is not sorted.
		dictSelectCodeUpdaters = new ArrayList<>(dictUpdaters);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
}
