package com.dorrolia.rosette.res;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.AnnotatedText;
import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.res.internal.RESService;
import com.dorrolia.rosette.res.internal.clustering.BatchIncrementalClusteringAlgorithm;
import com.dorrolia.rosette.res.internal.clustering.ClustererOption;
import com.dorrolia.rosette.res.internal.model.RESDocument;
import com.dorrolia.rosette.res.internal.score.Scores;
import com.dorrolia.util.LanguageCode;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * A configurable service for performing indocument and crossdocument coreference resolution.
 * Finds and groups together references to the same entity.
 * The service can be configured with additional custom configurations of the clustering algorithm. Optionally, the service can
 * be configured with knowledge bases of previously-resolved entities.  The service requires a valid license,
 * which the programmer specifies as either a file or a string.
 *
 * <p>Definitions:</p>
 * <ul>
 * <li>an <i>Entity</i> is an instance of a proper noun, represented by an entityID.</li>
 * <li>a <i>Document</i> is unstructured UTF-8 text.</li>
 * <li>a <i>Document Collection</i> is a set of Documents.</li>
 * <li>a <i>Corpus</i> is a linear-time stream of Document Collections.</li>
 * <li>a <i>Mention</i> is an occurrence of an Entity in a Document (also called a name, an entity name, or a surface form).</li>
 * <li><i>Indocument coreference resolution</i> associates Mentions which refer to the same entity in a Document.</li>
 * <li><i>Crossdocument coreference resolution</i> associates Mentions which refer to the same entity in a Corpus.</li>
 * </ul>
 *
 * Configuration options are provided via a fluent builder API.  Some important options are:<ul>
 *   <li>dataDirectory: used to store persisted state</li>
 *   <li>license: a valid license for the entity resolver</li>
 *   <li>clustererConfigurations: the configurations for entity clustering</li>
 *
 * </ul>
 *
 */
public final class EntityResolver implements Annotator {

    /**
     * Key for the document ID.
     */
    public static final String        DOC_ID_KEY              = "res-docid";
    /**
     * Key for the processing date.
     */
    public static final String        PROCESS_DATE_KEY        = "res-process-date";

    /**
     * The delegates of the instances not yet shut down; build() treats a non-empty set as an
     * active instance.
     */
    private static final Set<RESService> ACTIVE_SERVICES = Sets.newConcurrentHashSet();

    /**
     * Each instance keeps its own delegate, also when the singleton check is skipped.
     */
    private RESService serviceInstance;

    private EntityResolver(RESService delegate) {
        serviceInstance = delegate;
        ACTIVE_SERVICES.add(delegate);
    }

    /**
     * Returns the release version.
     * @return Release version
     */
    public static String getVersion() {
        // Static; needs no built instance.
        return RESService.getVersion();
    }

    /**
     * Returns the version information recorded in a seeded knowledge base that has been
     * configured on this EntityResolver instance.
     *
     * @param indexId the index ID string associated with a configured SeededIndex
     * @return the version, without useful formatting
     */
    public String getSeededIndexVersion(String indexId) {
        // Only indexes configured on this instance's service are known here.
        return serviceInstance.getSeededIndexVersion(indexId);
    }

    /**
     * Returns the version information recorded in a seeded knowledge base, given its
     * index root directory.
     *
     * @param indexRootDirectory the root directory of a FileSeededIndex
     * @return the version, without useful formatting
     */
    public static String getSeededIndexVersion(File indexRootDirectory) {
        // Reads the version from the directory alone, so it works with no active resolver.
        return RESService.getSeededIndexVersion(indexRootDirectory);
    }

    /**
     * Returns the maximum number of indoc chains allowed.
     * @return Max number of indoc chains
     */
    public static int getMaxIndocChains() {
        // Static limit, independent of any configured instance.
        return RESService.getMaxIndocChains();
    }

    /**
     * Gracefully shutdown the clustering server.
     *
     * @throws IOException if the service could not be shutdown
     * @throws InterruptedException if interrupted while shutting down the service
     */
    public void shutdown() throws IOException, InterruptedException {
        // If this shutdown throws, the delegate stays active and build() keeps refusing new
        // instances. After it is removed, build() may create a new instance, and later calls on
        // this object find no delegate.
        serviceInstance.shutdown();
        ACTIVE_SERVICES.remove(serviceInstance);
        serviceInstance = null;
    }

    /**
     * Provides an entity resolution result for the specified input document.
     * The index is updated unless the service is in read-only linking mode.
     *
     * @param inputDocument the input document to be resolved
     * @return the resolution output for the specified input document
     */
    public RESOutput resolve(RESInputDocument inputDocument) {

        // Read-only linking, as set by newLinkingOnlyBuilder, resolves without writing to the
        // index.
        final boolean updateIndex = ! this.serviceInstance.isReadOnlyLinking();
        try {
            // get() blocks until the submitted document has been processed.
            return this.serviceInstance.submit(RESDocument.create(inputDocument),
                                               updateIndex).get();
        } catch (InterruptedException | ExecutionException | IOException e) {
            // Interruption, execution failure and I/O errors all surface unchecked, wrapping the
            // original exception.
            throw new RosetteRuntimeException(e);
        }
    }

    @Override
    public AnnotatedText annotate(CharSequence input) {
        return serviceInstance.annotate(input);
    }

    @Override
    public AnnotatedText annotate(AnnotatedText input) {
        return serviceInstance.annotate(input);
    }

    /**
     * Retrieves a list of the MentionSpans matching the specified entity identifier.
     *
     * @param entityId the entity identifier
     * @return a List of the matching MentionSpans
     */
    public List<MentionSpan>     findMentions(String entityId) {
        return serviceInstance.findMentions(entityId);
    }

    /**
     * Retrieves a list of the previously-resolved entityIDs associated with the surface form (exact match)
     * regardless of entity type.
     *
     * @param surfaceForm the mention text that has been federated with entityIDs
     *
     * @return a list of relevant entityIDs (could be empty).
     *
     * @see #fuzzyMatchEntities(String, String, double)
     * @see #fuzzyMatchEntities(String, double)
     * @see #findMentions(String)
     */
    public List<String> findEntities(String surfaceForm) {
        return this.serviceInstance.findEntities(surfaceForm);
    }


    /**
     * Uses fuzzy matching as an alternative to exact string matching.
     *
     * @param surfaceForm the mention text that has been federated with entityIDs
     * @param entityType an entity type filter
     * @param threshold the matching threshold
     * @return a list of relevant entityIDs (could be empty).
     * @see #findEntities(String)
     * @see #fuzzyMatchEntities(String, double)
     * @see #findMentions(String)
     */
    public List<String> fuzzyMatchEntities(String surfaceForm, String entityType, double threshold) {
        return this.serviceInstance.fuzzyMatchEntities(surfaceForm, entityType, threshold);
    }

    /**
     * This method is the same as {@link #fuzzyMatchEntities(String, String, double)} except it does not
     * filter based on entity type.
     *
     * @param surfaceForm the mention text that has been federated with entityIDs
     * @param threshold the matching threshold
     * @return a list of relevant entityIDs (could be empty).
     * @see #findEntities(String)
     * @see #fuzzyMatchEntities(String, String, double)
     * @see #findMentions(String)
     */
    public List<String> fuzzyMatchEntities(String surfaceForm, double threshold) {
        return this.serviceInstance.fuzzyMatchEntities(surfaceForm, threshold);
    }


    /**
     * This method is the same as {@link #fuzzyMatchEntities(String, double)} with a default threshold.
     *
     * @param surfaceForm the mention text that has been federated with entityIDs
     * @return a list of relevant entityIDs (could be empty).
     * @see #findEntities(String)
     * @see #fuzzyMatchEntities(String, String, double)
     * @see #findMentions(String)
     */
    public List<String> fuzzyMatchEntities(String surfaceForm) {
        return this.serviceInstance.fuzzyMatchEntities(surfaceForm);
    }

    /**
     * Returns the entity type of the Entity associated with the entityID.
     *
     * @param entityId the entityID to be queried
     * @return entity type of the Entity associated with the entityID
     * @throws UnknownEntityException if the entityID is unknown
     * @see #deriveLabel(String, LanguageCode)
     * @see #deriveAllLabels(String)
     * @see #deriveLabel(String)
     */
    public String deriveEntityType(String entityId) throws UnknownEntityException {
        return this.serviceInstance.deriveEntityType(entityId);
    }

    /**
     * Specifies an entity in the seeded index identified by kbId.
     *
     * @param kbId the seeded index identifier
     * @param entitySpec name, entity type and supporting information for the entity
     */
    public void specifyEntity(String kbId, EntitySpec entitySpec)
        throws UnknownSeededIndexIdentifierException {

        this.serviceInstance.specifyEntity(kbId, entitySpec);
    }

    /**
     * Seeds the specified entity in the seeded index identified by kbId with a mention from the input document.
     *
     * @param kbId the seeded index identifier
     * @param entityId the entity to be seeded
     * @param inputDocument the document containing the mention
     * @param mentionSpan the mention of the entity
     * @param checkForCluster whether to check for an existing cluster
     */
    public void seed(String kbId,
                            String entityId,
                            RESInputDocument inputDocument,
                            MentionSpan mentionSpan,
                            boolean checkForCluster)
        throws UnknownEntityException, UnknownSeededIndexIdentifierException {

        // The input document is converted the same way as in resolve before seeding.
        this.serviceInstance.seed(kbId,
                                  entityId,
                                  RESDocument.create(inputDocument),
                                  mentionSpan,
                                  checkForCluster);
    }

    public void commitSeeds() {
        this.serviceInstance.commitSeeds();
    }
    
    
    public void addOverride(String mention, String entityId, LanguageCode langCode) {
    	this.serviceInstance.addOverride(mention, entityId, langCode);
    }
    
    public void addOverride(String mention, String entityId) {
    	this.serviceInstance.addOverride(mention, entityId);
    }
    
    
    public void removeOverride(String mention, String entityId, LanguageCode langCode) {
    	this.serviceInstance.removeOverride(mention, entityId, langCode);
    }
    
    
    public void removeOverride(String mention, String entityId) {
    	this.serviceInstance.removeOverride(mention, entityId);
    }
    
    public void removeOverrides(String mention) {
    	this.serviceInstance.removeOverrides(mention);
    }
    
    /**
     * Derives a label associated with an Entity for the specified language.
     *
     * @param entityId the entityID to be queried
     * @param languageCode the language to be matched
     * @return a label for the entity in the requested language
     */
    public String deriveLabel(String entityId, LanguageCode languageCode)
        throws UnknownEntityException, InsufficientDataException {

        return this.serviceInstance.deriveLabel(entityId, languageCode);
    }

    /**
     * Derives a label associated with the entityID.
     *
     * @param entityId the entityID to be queried
     * @return a label for the entity
     * @see #deriveLabel(String, LanguageCode)
     */

    public String deriveLabel(String entityId)
        throws UnknownEntityException, InsufficientDataException {

        return this.serviceInstance.deriveLabel(entityId);
    }

    /**
     * Returns a map from language codes to labels associated with the entity.
     *
     * @param entityId the entityID to be queried
     * @return map from language codes to labels
     */
    public Map<LanguageCode, String> deriveAllLabels(String entityId)
        throws UnknownEntityException, InsufficientDataException {

        return this.serviceInstance.deriveAllLabels(entityId);
    }

    // limit state

    /**
     * Prunes the state in accord with the specified date filter.
     *
     * @param date {@link java.util.Date Date} prior to which the state should be pruned
     * @return number of items removed
     *
     * @see #limitStateSize(int)
     * @see #limitState(Date, int)
     */
    public int limitStateSize(final Date date) {
        return this.serviceInstance.limitStateSize(date);
    }

    /**
     * Prunes the state relative to the specified document date.
     *
     * @param documentDate {@link Date} relative to which the state should be pruned
     * @param limitDays the number of days of state to retain
     *
     * @see #limitStateSize(Date)
     * @see #limitStateSize(int)
     */
    public void limitState(final Date documentDate, final int limitDays) {
        this.serviceInstance.limitState(documentDate, limitDays);
    }

    /**
     * Prunes the state, keeping only the most recent n entries in the document map.
     *
     * @param n number of records to keep
     * @return number of items affected
     */
    public int limitStateSize(final int n) {
        return this.serviceInstance.limitStateSize(n);
    }

    /**
     * Returns a File corresponding to the current data directory underpinning the resolver.
     * (This directory is specified by the dataDirectory parameter
     * of {@link Builder#newBuilder(File)}.)
     *
     * @return a File corresponding to the current data directory underpinning the resolver
     */
	public File getDataDirectory() {
		// The service's index root, which newBuilder sets; the linking-only builder does not set
		// it.
		return this.serviceInstance.getIndexRootDirectory();
	}

	public boolean isAppendMode() {
		return this.serviceInstance.isAppendMode();
	}
	
    public int getParallelism() {
        return this.serviceInstance.getParallelism();
    }
	
	public boolean isPersistAll() {
		return this.serviceInstance.isPersistAll();
	}

    /**
     * Builder for EntityResolver instances.
     */
    public static final class Builder {

        /**
         * Each setter forwards to the service builder and returns this for chaining.
         */
        private final RESService.Builder delegate;

        private Builder(RESService.Builder delegate) {
            this.delegate = delegate;
        }

        /**
         * Create a new Builder for an EntityResolver instance configured to use the specified data directory as the working directory.
         *
         * @param dataDirectory data directory
         * @return new Builder instance
         */
        public static Builder newBuilder(File dataDirectory) {
            return new Builder(new RESService.Builder().setIndexRootDirectory(dataDirectory));
        }
        
        public static Builder newLinkingOnlyBuilder() {
            // No data directory is set, and resolve() on the built instance does not update the
            // index.
            return new Builder(new RESService.Builder().setReadOnlyLinking(true));
        }
        
        /**
         * Specify a license given as a String. See {@link #setLicense(File)} for details.
         *
         * @param xmlLicenseString license XML
         * @return this
         */
        public Builder setLicense(String xmlLicenseString) {
            delegate.setLicense(xmlLicenseString);
            return this;
        }
        
        /**
         * Specifies the license file which enables the functionality.
         * 
         * @param xmlLicenseFile license file
         * @return this
         */
        public Builder setLicense(File xmlLicenseFile) {
            delegate.setLicense(xmlLicenseFile);
            return this;
        }

        /**
         * Set mode to allow append to existing solution.
         *
         * @param appendMode if set to true, results can be appended to existing solution
         * @return this
         */
        public Builder setAppendMode(boolean appendMode) {
            delegate.setAppendMode(appendMode);
            return this;
        }

        /**
         * Set the desired number of workers allocated to performing coreference-processing activities.
         *
         * @param parallelism number of workers
         * @return this
         */
        public Builder setParallelism(int parallelism) {
            delegate.setParallelism(parallelism);
            return this;
        }

        /**
         * Enable analysis traces for the specified level of granularity.
         *
         * @param trace the trace option
         * @return this
         */
        public Builder setTrace(Scores.TraceOption trace) {
            delegate.setTrace(trace);
            return this;
        }
        
        public Builder configureWikidata(File indexRootDirectory, EnumSet<SupportedWikiLanguage> languages) {
        	delegate.configureWikidata(indexRootDirectory, languages);
        	return this;
        }

        public Builder addSeededIndex(String indexId, File indexRootDirectory, IndexOpenMode mode) {
        	delegate.addSeededIndex(indexId, indexRootDirectory, mode);
        	return this;
        }

        public Builder addSeededIndexTree(String indexId, File indexRootDirectory) {
            delegate.addSeededIndexTree(indexId, indexRootDirectory);
            return this;
        }

		public Builder setPersistAll(boolean persistAll) {
			delegate.setPersistAll(persistAll);
			return this;
		}
        
		public Builder addClustererConfiguration(ClustererConfiguration clustererConfiguration) {
			delegate.addClustererConfiguration(clustererConfiguration);
			return this;
		}
		
        /**
         * Produces and initializes a new instance of the EntityResolver.
         * <p>
         * Only one instance can be active at a time, unless the system property
         * res.skip.singleton.check is set to true.
         *
         * @return initialized entity resolver
         * @throws RESInitializationException if another instance is active or the service cannot be initialized
         */
        public EntityResolver build() throws RESInitializationException {

            // An active instance blocks a second build unless res.skip.singleton.check is "true".
            // Boolean.parseBoolean treats an absent property or any other value as false.
            if (!ACTIVE_SERVICES.isEmpty()) {
                if ( ! Boolean.parseBoolean(System.getProperty("res.skip.singleton.check"))) {
                	throw new RESInitializationException("Only one EntityResolver instance can be active.");
                }
            }
            try {
                // I/O failures while building the service become RESInitializationException, and
                // the delegate becomes active only on success.
                return new EntityResolver(delegate.build());
            } catch (IOException e) {
                throw new RESInitializationException(e);
            }
        }

        /**
         * Add default configuration.
         * <p>
         * This method sets the clusterer mode to batch-incremental clustering.
         * It also sets the target entity type to PERSON, ORGANIZATION, and LOCATION.
         *
         * @return this
         */
        public Builder addDefaultConfiguration() {
        	// A fresh base configuration each call, so repeated calls never share or modify an
        	// earlier configuration object.
        	ClustererConfiguration cc = getBaseClusterConfiguration();
        	cc.setClustererOption(ClustererOption.modelFile, "/com/dorrolia/rosette/res/res-el-config.model");
        	cc.addEntityType("PERSON");
        	cc.addEntityType("ORGANIZATION");
        	cc.addEntityType("LOCATION");
        	return addClustererConfiguration(cc);
        }

        /**
         * Add fast configuration; like {@link #addDefaultConfiguration()} but with a different model.
         *
         * @return this
         */
        public Builder addFastConfiguration() {
        	ClustererConfiguration cc = getBaseClusterConfiguration();
        	// Identical to the default configuration except for the model file.
        	cc.setClustererOption(ClustererOption.modelFile, "/com/dorrolia/rosette/res/res-el-norni-config.model");
        	cc.addEntityType("PERSON");
        	cc.addEntityType("ORGANIZATION");
        	cc.addEntityType("LOCATION");
        	return addClustererConfiguration(cc);
        }
        
        public static ClustererConfiguration getBaseClusterConfiguration() {
            // A fresh object per call with only the batch-incremental builder set. It has no
            // entity types or options, so callers add those.
            final ClustererConfiguration cc = new ClustererConfiguration();
            cc.setBuilder(new BatchIncrementalClusteringAlgorithm.Builder());
            return cc;
        }
    }
}
