/*
 * Wraps another feature function and renames each feature it yields by prepending a prefix
 * computed from the indoc and candidate, such as their entity types, the KB flag or a language. In
 * adaptation mode the original features are returned alongside the prefixed copies; in discard
 * mode only the copies are. The static Function constants supply the prefixes, and Builder can
 * stack one prefix layer over another so names gain several prefixes.
 */
package com.dorrolia.rosette.res.internal.feature;

import com.dorrolia.rosette.res.internal.lucene.LuceneIndocField;
import com.dorrolia.rosette.res.internal.lucene.RESSearcherManager;
import com.dorrolia.rosette.res.internal.model.BasicFeatureFunction;
import com.dorrolia.rosette.res.internal.model.Cluster;
import com.dorrolia.rosette.res.internal.model.Feature;
import com.dorrolia.rosette.res.internal.model.FeatureCacheKey;
import com.dorrolia.rosette.res.internal.model.FeatureFunction;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;

import java.util.Map;

public class PrefixFeatureFunction extends BasicFeatureFunction {
    private final Function<PrefixInput, String> prefixFunction;
    private final FeatureFunction ff;
    private final boolean adaptationMode;

    PrefixFeatureFunction(Function<PrefixInput, String> prefixFunction,
                          FeatureFunction ff, boolean adaptationMode) {
        // The wrapper's identifier is the prefix function's toString, an underscore and the
        // wrapped identifier, e.g. ENTITY_TYPE_PREFIX_ followed by the inner id; ff must be
        // non-null here or getIdentifier throws.
        super(prefixFunction.toString() + "_" + ff.getIdentifier(), ff);
        this.prefixFunction = prefixFunction;
        this.ff = ff;
        this.adaptationMode = adaptationMode;
    }

    @Override
    public Iterable<Feature> generateFeature(Indoc indoc, Cluster candidate,
                                             Map<FeatureCacheKey, Iterable<Feature>> featureCache,
                                             RESSearcherManager.Searchers searchers) {
        Iterable<Feature> features = ff.getFeature(indoc, candidate, featureCache, searchers);
        // One prefix is computed per call and shared by every feature from this indoc-candidate
        // pair.
        final String prefix = prefixFunction.apply(new PrefixInput(indoc, candidate));
        // Iterables.transform is lazy: renamed Feature objects are created each time the result is
        // iterated, not once here.
        Iterable<Feature> prefixedFeatures = Iterables.transform(features, new Function<Feature, Feature>() {
            @Override
            public Feature apply(Feature feature) {
                // With prefix PERSON_PERSON a feature named x becomes PERSON_PERSON_x with the
                // same value; trace entries are copied one by one, metadata is not.
                Feature f = Feature.newInstance(String.format("%s_%s", prefix, feature.getIdentifier()),
                        feature.getValue());
                for (String key : feature.getTrace().keySet()) {
                    f.addTrace(key, feature.getTrace().get(key));
                }
                return f;
            }
        });
        // Adaptation mode yields the unprefixed features first, then the prefixed copies.
        if (adaptationMode) {
            return Iterables.concat(features, prefixedFeatures);
        } else {
            return prefixedFeatures;
        }
    }

    @Override
    public boolean appliesToNewCluster() {
        // Delegates so the wrapper reports the same new-cluster applicability as the function it
        // wraps.
        return ff.appliesToNewCluster();
    }

    /**
     * Bundles both inputs because a Guava Function takes a single argument.
     */
    static final class PrefixInput {
        private final Indoc indoc;
        private final Cluster candidate;

        public PrefixInput(Indoc indoc, Cluster candidate) {
            this.indoc = indoc;
            this.candidate = candidate;
        }

        public Indoc getIndoc() {
            return indoc;
        }

        public Cluster getCandidate() {
            return candidate;
        }
    }

    public static final Function<PrefixInput, String> ENTITY_TYPE_PREFIX_FUNCTION = new Function<PrefixInput, String>() {
        @Override
        public String apply(PrefixInput prefixInput) {
            // Uses only the candidate cluster's entity type.
            return prefixInput.getCandidate().getEntityType();
        }

        @Override
        public String toString() {
            return "ENTITY_TYPE_PREFIX";
        }
    };

    public static final Function<PrefixInput, String> ENTITY_TYPE_AGREEMENT_PREFIX_FUNCTION =
            new Function<PrefixInput, String>() {
        @Override
        public String apply(PrefixInput prefixInput) {
            // Joins indoc and candidate entity types, e.g. PERSON and PERSON give PERSON_PERSON.
            return String.format("%s_%s", prefixInput.getIndoc().getEntityType(),
                    prefixInput.getCandidate().getEntityType());
        }

        @Override
        public String toString() {
            return "ENTITY_TYPE_AGREEMENT_PREFIX";
        }
    };

    public static final Function<PrefixInput, String> ENTITY_TYPE_AGREEMENT_KB_PREFIX_FUNCTION =
            new Function<PrefixInput, String>() {
        @Override
        public String apply(PrefixInput prefixInput) {
            // Adds a third part, KB when the candidate is preseeded and NOKB otherwise, e.g.
            // PERSON_PERSON_KB.
            String kb = "NOKB";
            if (prefixInput.getCandidate().isPreseeded()) {
                kb = "KB";
            }
            return String.format("%s_%s_%s", prefixInput.getIndoc().getEntityType(),
                    prefixInput.getCandidate().getEntityType(), kb);
        }

        @Override
        public String toString() {
            return "ENTITY_TYPE_AGREEMENT_PREFIX_KB";
        }
    };

    public static final Function<PrefixInput, String> DOC_LANGUAGE_PREFIX_FUNCTION = new Function<PrefixInput, String>() {
        @Override
        public String apply(PrefixInput prefixInput) {
            Indoc indoc = prefixInput.getIndoc();
            // Reads the document-level language field, whereas INDOC_LANGUAGE_PREFIX_FUNCTION
            // below reads the indoc's own language field.
            return indoc.get(LuceneIndocField.DOC_LANGUAGE);
        }

        @Override
        public String toString() {
            return "DOC_LANGUAGE_PREFIX";
        }
    };

    public static final Function<PrefixInput, String> INDOC_LANGUAGE_PREFIX_FUNCTION =
            new Function<PrefixInput, String>() {
        @Override
        public String apply(PrefixInput prefixInput) {
            Indoc indoc = prefixInput.getIndoc();
            return indoc.get(LuceneIndocField.LANGUAGE);
        }

        @Override
        public String toString() {
            return "INDOC_LANGUAGE_PREFIX";
        }
    };


    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("prefix-function", prefixFunction)
                .add("adaptationMode", adaptationMode)
                .add("features", ff)
                .toString();
    }

    /**
     * Configures a PrefixFeatureFunction; adaptationMode starts false and ff must be set before
     * build.
     */
    public static class Builder implements com.dorrolia.rosette.res.internal.model.Builder<PrefixFeatureFunction> {
        private final Function<PrefixInput, String> prefixGenerator;
        private boolean adaptationMode;
        private FeatureFunction ff;
        private Builder otherBuilder;

        public Builder(Function<PrefixInput, String> prefixGenerator) {
            this.prefixGenerator = prefixGenerator;
        }

        public Builder setFeatureFunction(FeatureFunction ff) {
            this.ff = ff;
            return this;
        }

        /**
         * Records an outer builder whose prefix is applied on top of this one's when build runs.
         */
        public Builder concat(Builder otherBuilder) {
            this.otherBuilder = otherBuilder;
            return this;
        }

        public Builder noConcat() {
            this.otherBuilder = null;
            return this;
        }

        public Builder adaptationMode() {
            this.adaptationMode = true;
            return this;
        }

        public Builder discardMode() {
            this.adaptationMode = false;
            return this;
        }

        @Override
        public PrefixFeatureFunction build() {
            // With a chained builder, this layer is built first and installed as the outer
            // builder's feature function, replacing any it held; names then read outer_inner_id,
            // and the outer builder's own mode and chain govern the result.
            if (otherBuilder != null) {
                return otherBuilder.setFeatureFunction(new PrefixFeatureFunction(prefixGenerator, ff, adaptationMode))
                                .build();
            } else {
                return new PrefixFeatureFunction(prefixGenerator, ff, adaptationMode);
            }
        }
    }
}
