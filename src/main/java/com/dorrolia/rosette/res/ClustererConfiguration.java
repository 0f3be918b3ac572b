/*
 * Mutable holder for one clusterer setup: the entity types it handles, clusterer, filter and
 * feature-function options, the algorithm builder and a config directory. Callers fill it through
 * setters before passing it to EntityResolver.Builder.addClustererConfiguration, as
 * addDefaultConfiguration does. Collection getters return immutable snapshots, so later setter
 * calls do not change a set or map already returned.
 */
package com.dorrolia.rosette.res;

import com.dorrolia.rosette.res.internal.clustering.ClustererOption;
import com.dorrolia.rosette.res.internal.clustering.FilterOption;
import com.dorrolia.rosette.res.internal.feature.FeatureFunctionName;
import com.dorrolia.rosette.res.internal.model.ClusteringAlgorithmBuilder;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * Specification of a clusterer configuration.  The default configuration can be retrieved using {@link EntityResolver.Builder#getBaseClusterConfiguration()}.
 */
public class ClustererConfiguration {

	private Set<String> entityTypes = Sets.newHashSet();
	private Map<ClustererOption, String> clustererOptions;
	private Map<FilterOption, Integer> filterOptions = Maps.newHashMap();
	private Map<String, String> featureFunctionOptions = Maps.newHashMap();
	private ClusteringAlgorithmBuilder builder;
	private File configDir;

	public ClustererConfiguration() {
		clustererOptions = Maps.newHashMap();
	}
	
	public void setBuilder(ClusteringAlgorithmBuilder builder) {
		this.builder = builder;
	}
	
	public ClusteringAlgorithmBuilder getBuilder() {
		return builder;
	}

	public ImmutableSet<String> getEntityTypes() {
		return ImmutableSet.copyOf(entityTypes);
	}
	
	/**
	 * Adding a type that is already present has no effect, because the backing store is a set.
	 */
	public void addEntityType(String entityType) {
		entityTypes.add(entityType);
	}

	public ImmutableMap<ClustererOption, String> getClustererOptions() {
		return ImmutableMap.copyOf(clustererOptions);
	}
	
	public void setClustererOption(ClustererOption option, String value) {
		clustererOptions.put(option, value);
	}

	public ImmutableMap<FilterOption, Integer> getFilterOptions() {
		return ImmutableMap.copyOf(filterOptions);
	}
	
	public void setFilterOption(FilterOption option, int value) {
		filterOptions.put(option, value);
	}

	public ImmutableMap<String, String> getFeatureFunctionOptions() {
		return ImmutableMap.copyOf(featureFunctionOptions);
	}
	
	public void setConfigDir(File configDir) {
		this.configDir = configDir;
	}

	public File getConfigDir() {
		return configDir;
	}

	public void setFeatureFunctionOption(String option, String value) {
		featureFunctionOptions.put(option, value);
	}
	
	/**
	 * The enum's name() is used as the key, so this overload and the String overload write the
	 * same entry. Setting X by enum and then "X" as text leaves the text value.
	 */
	public void setFeatureFunctionOption(FeatureFunctionName option, String value) {
		featureFunctionOptions.put(option.name(), value);
	}
	
	/**
	 * The builder is left out of the text; only the collections and the config directory are
	 * shown.
	 */
	@Override
	public String toString() {
	    return Objects.toStringHelper(this)
		        .add("entityTypes", entityTypes)
				.add("clustererOptions", clustererOptions)
				.add("filterOptions", filterOptions)
				.add("featureFunctionOptions", featureFunctionOptions)
				.add("configDir", configDir)
				.toString();
	}

}
