/*
 * Holds, in final fields, an entity description passed to EntityResolver.specifyEntity. It stores
 * the entity's ID, its type, a metadata context, a list of resolved-entity context strings, and
 * alias data that maps each string key to AliasMeta per AliasSource.
 */
package com.dorrolia.rosette.res;

import java.util.List;
import java.util.Map;

public class EntitySpec {
	
	private final String entityId;
	private final String entityType;
	private final String metadataContext;
	private final List<String> resolvedEntityContext;
	private final Map<String, Map<AliasSource, AliasMeta>> aliasData;
	
	public EntitySpec(
			String entityId, 
			String entityType, 
			String metadataContext,
			List<String> resolvedEntityContext,
			Map<String, Map<AliasSource, AliasMeta>> aliasData) {
		super();
		this.entityId = entityId;
		this.entityType = entityType;
		this.metadataContext = metadataContext;
		// The list and map are stored as given, not copied, so changes the caller makes afterwards
		// show through the getters.
		this.resolvedEntityContext = resolvedEntityContext;
		this.aliasData = aliasData;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getEntityType() {
		return entityType;
	}

	public String getMetadataContext() {
		return metadataContext;
	}

	public Map<String, Map<AliasSource, AliasMeta>> getAliasData() {
		return aliasData;
	}
	
	public List<String> getResolvedEntityContext() { return resolvedEntityContext; }
}
