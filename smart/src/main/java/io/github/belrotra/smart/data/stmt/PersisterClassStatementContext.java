/*
 * Statement context that also carries the persister class of a mapped type and a boolean update
 * flag, which defaults to false. The Class constructor resolves the persister class through
 * Holders. The no-argument constructor leaves it null until it is set.
 */
package io.github.belrotra.smart.data.stmt;

import io.github.belrotra.smart.data.object.Holders;
import io.github.belrotra.smart.data.object.PersisterClass;

public class PersisterClassStatementContext extends StatementContext{

	
	private PersisterClass<?> persisterClass;
	private boolean isForUpdate;
	
	public PersisterClassStatementContext() {
		
	}
	
	public PersisterClassStatementContext(Class<?> clazz) {
		this(Holders.getPersisterClass(clazz));
	}
	
	public PersisterClassStatementContext(PersisterClass<?> persisterClass) {
		this.persisterClass = persisterClass;
	}
	

	public PersisterClass<?> getPersisterClass() {
		return persisterClass;
	}

	public void setPersisterClass(PersisterClass<?> persisterClass) {
		this.persisterClass = persisterClass;
	}

	public boolean isForUpdate() {
		return isForUpdate;
	}

	public void setForUpdate(boolean forUpdate) {
		this.isForUpdate = forUpdate;
	}

	
}
