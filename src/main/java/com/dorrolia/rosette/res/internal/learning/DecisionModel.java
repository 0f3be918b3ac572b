/*
 * Collects clustering decision examples, trains a structured linear model on them once, and then
 * scores candidate positions for new inputs. A model starts in learning mode. In that mode,
 * buildInput turns feature maps into DecisionInput objects indexed by the shared LexManager, and
 * addInstance stores each input with its gold position in two sorted multisets. learn() freezes
 * the feature index, trains an L2-loss structured SVM through a DecisionHammingLossFinder, keeps
 * the weights and drops the examples; only after that do getBestResult and getResults work.
 * Options and feature bins travel with the model through Java serialization, and printStatistics
 * summarizes the stored examples' feature values.
 */
package com.dorrolia.rosette.res.internal.learning;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.res.internal.clustering.ClustererOption;
import com.dorrolia.rosette.res.internal.clustering.FilterOption;
import com.dorrolia.rosette.res.internal.feature.FeatureFunctionName;
import com.dorrolia.rosette.res.internal.utils.FeatureBins;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.collect.SortedMultiset;
import com.google.common.collect.TreeMultiset;

import edu.illinois.cs.cogcomp.core.datastructures.Pair;
import edu.illinois.cs.cogcomp.indsup.learning.FeatureVector;
import edu.illinois.cs.cogcomp.indsup.learning.IJLISModel;
import edu.illinois.cs.cogcomp.indsup.learning.JLISModelIOManager;
import edu.illinois.cs.cogcomp.indsup.learning.JLISParameters;
import edu.illinois.cs.cogcomp.indsup.learning.L2Loss.L2LossJLISLearner;
import edu.illinois.cs.cogcomp.indsup.learning.LexManager;
import edu.illinois.cs.cogcomp.indsup.learning.StructuredProblem;
import edu.illinois.cs.cogcomp.indsup.learning.WeightVector;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model that stores the state information of the trained clustering model based on a
 * DecisionInput/DecisionOutput structuredProblem set.
 */
public class DecisionModel implements IJLISModel {

    private static final Logger LOG = LoggerFactory.getLogger(DecisionModel.class);
    private static final long serialVersionUID = 4L;
    /**
     * Maps feature names to the integer indices used in feature vectors and weights. It is
     * package-visible so TrainModel can re-map features between models. It hands out indices for
     * new names only until learn() turns that off.
     */
    final LexManager lm;
    /**
     * Inputs and gold outputs live in separate sorted multisets. learn and getExamples pair them
     * by iteration order, so the two orderings must line up example for example.
     */
    private final SortedMultiset<DecisionInput> xs = TreeMultiset.create();
    private final SortedMultiset<DecisionOutput> ys = TreeMultiset.create();
    /**
     * Null until learn() returns; holds the trained weights that inference and toString read.
     */
    private WeightVector wv;
    private JLISParameters para;
    private DecisionHammingLossFinder inference;
    /**
     * True from construction until learn() starts; addInstance, addExamples and learn need it
     * true, while getBestResult and getResults need it false.
     */
    private boolean learningMode;
    private ImmutableMap<ClustererOption, String> clustererOptions;
    private ImmutableMap<FilterOption, Integer> filterOptions;
    private ImmutableMap<String, String> featureFunctionOptions;
    /**
     * Raw bin map taken from the FeatureBins passed in; getFeatureBins wraps it in a new
     * FeatureBins on each call.
     */
    private ImmutableMap<FeatureFunctionName, ImmutableSet<Range<Double>>> rawFeatureBins;

    public DecisionModel(ImmutableMap<ClustererOption, String> clustererOptions,
            ImmutableMap<FilterOption, Integer> filterOptions,
            ImmutableMap<String, String> featureFunctionOptions,
            FeatureBins featureBins) {
        this.lm = new LexManager();
        this.inference = new DecisionHammingLossFinder();
        this.para = new JLISParameters();
        this.learningMode = true;
        // Lets features seen while building training inputs get new indices; learn() switches this
        // off.
        lm.setAllowNewFeatures(true);
        this.clustererOptions = clustererOptions;
        this.filterOptions = filterOptions;
        this.featureFunctionOptions = featureFunctionOptions;
        this.rawFeatureBins = featureBins.getBins();
    }

    /**
     * Trains exactly once: a second call, or a call on a model loaded after it was trained, throws
     * UnsupportedOperationException.
     */
    public synchronized void learn() throws Exception {
        if (!learningMode) {
            throw new UnsupportedOperationException("Unable to perform learning when the model has already been trained");
        }
        // The mode flips before training starts, so an exception from the learner leaves the model
        // out of learning mode with no weights, and learn cannot be run again on it.
        learningMode = false;
        // Freezing the lexicon fixes the feature count read just below, which the learner receives
        // as the total number of features.
        lm.setAllowNewFeatures(false);
        StructuredProblem sp = new StructuredProblem();
        // The lists follow each multiset's sorted order, so the i-th input is trained against the
        // i-th output.
        sp.input_list = new ArrayList<>(xs);
        sp.output_list = new ArrayList<>(ys);
        para.total_number_features = lm.totalNumofFeature();
        para.c_struct = 1;
        para.check_inference_opt = true;

        LOG.info(String.format("Training over all data now (%d training instances)...", sp.size()));

        L2LossJLISLearner learner = new L2LossJLISLearner();
        // Training uses the same inference object that later serves getBestResult and getResults.
        wv = learner.trainStructuredSVM(inference, sp, para);

        LOG.info("Learning complete.");
        LOG.info(this.toString());
        // let the garbage collector take care of the input and output lists
        xs.clear();
        // With both sets empty, getExamples yields nothing and a saved trained model carries no
        // examples into TrainModel.concat.
        ys.clear();
    }

    /**
     * Generates a DecisionInput from the given feature vectors. The oracle feature is removed from each copy of the
     * feature vectors before it is added.
     */
    public DecisionInput buildInput(List<Map<String, Double>> featureVectors, String identifier, int newClusterPosition) {
        // Features are indexed through this model's LexManager, so an input belongs to the model
        // that built it; TrainModel re-maps indices before moving inputs between models.
        DecisionInput.Builder builder = DecisionInput.builder(lm);
        String oracleName = FeatureFunctionName.ORACLE.name();

        for (Map<String, Double> featureVector : featureVectors) {
            // Each map is copied, so the caller's map keeps its oracle entry; for example
            // {ORACLE=1.0, a=0.4} is added as {a=0.4}.
            HashMap<String, Double> fvCopy = Maps.newHashMap(featureVector);
            fvCopy.remove(oracleName);
            builder.add(fvCopy);
        }
        builder.setIdentifier(identifier);
        builder.setNewClusterPosition(newClusterPosition);

        return builder.build();
    }

    /**
     * Adds a training example to the model.
     *
     * @param input the input
     * @param goldLocation location in {@code input} of the gold
     * @throws java.lang.UnsupportedOperationException if the model has already been trained
     */
    public synchronized void addInstance(DecisionInput input, int goldLocation) {
        // goldLocation indexes the input's feature vectors; DecisionOutput reads the gold vector
        // back through that position.
        if (learningMode) {
            xs.add(input);
            ys.add(DecisionOutput.newInstance(goldLocation, input));
        } else {
            throw new UnsupportedOperationException("Unable to add example to model. Model is already trained.");
        }
    }

    /**
     * The load methods expect the file to hold a Java-serialized DecisionModel as its first
     * object.
     */
    public void save(String filename) throws IOException {
        JLISModelIOManager iom = new JLISModelIOManager();
        LOG.info("Saving model: " + filename);
        iom.saveModel(this, filename);
    }

    public static DecisionModel load(String filename) throws ClassNotFoundException, IOException {
        try (FileInputStream inputStream = new FileInputStream(filename)) {
            return load(inputStream);
        }
    }

    /**
     * Closing the ObjectInputStream also closes the stream passed in. If the first object is not a
     * DecisionModel, the cast throws ClassCastException.
     */
    public static DecisionModel load(InputStream inputStream) throws ClassNotFoundException, IOException {
        try (ObjectInputStream ios = new ObjectInputStream(new BufferedInputStream(inputStream))) {
            DecisionModel model = (DecisionModel) ios.readObject();
            LOG.debug(model.toString());
            return model;
        }
    }

    public boolean isLearning() {
        return learningMode;
    }

    public ImmutableMap<ClustererOption, String> getClustererOptions() {
        return clustererOptions;
    }

    public ImmutableMap<FilterOption, Integer> getFilterOptions() {
        return filterOptions;
    }

    public ImmutableMap<String, String> getFeatureFunctionOptions() {
        return featureFunctionOptions;
    }

    /**
     * Returns a new FeatureBins around the stored map on each call.
     */
    public FeatureBins getFeatureBins() {
        return new FeatureBins(rawFeatureBins);
    }

    /**
     * Find the best decision on the input.
     *
     * @param x the input
     * @return the best scored decision
     * @throws IllegalStateException if the model is still in learning mode... #learn() was not called before this
     */
    public DecisionOutput.ScoredDecisionOutput getBestResult(DecisionInput x) {
        if (learningMode) {
            throw new IllegalStateException("You should call learn before calling getBestResult");
        }
        return inference.getBestDecision(wv, x);
    }

    /**
     * Has the same trained-model precondition as getBestResult. It returns every decision the
     * inference object produces for x, not only the best one.
     */
    public List<DecisionOutput.ScoredDecisionOutput> getResults(DecisionInput x) {
        if (learningMode) {
            throw new IllegalStateException("You should call learn before calling getBestResult");
        }
        return inference.getDecisions(wv, x);
    }

    /**
     * Lazy view over the live example sets. Each iterator() call walks xs and ys from the start,
     * pairs them by position and stops at the end of the shorter set. Removal is refused.
     * TrainModel uses it to copy examples, and it is empty once learn() has cleared the sets.
     */
    protected Iterable<Pair<DecisionInput, DecisionOutput>> getExamples() {
        return new Iterable<Pair<DecisionInput, DecisionOutput>>() {
            @Override
            public Iterator<Pair<DecisionInput, DecisionOutput>> iterator() {
                return new Iterator<Pair<DecisionInput, DecisionOutput>>() {

                    final Iterator<DecisionInput> xiter = xs.iterator();
                    final Iterator<DecisionOutput> yiter = ys.iterator();

                    @Override
                    public boolean hasNext() {
                        return xiter.hasNext() && yiter.hasNext();
                    }

                    @Override
                    public Pair<DecisionInput, DecisionOutput> next() {
                        return new Pair<>(xiter.next(), yiter.next());
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException("#remove is not supported");
                    }
                };
            }
        };
    }

    /**
     * Adds examples to this model.
     * <p/>
     * <em>NOTE:</em> This only works assuming the LexManager in the source model has the same feature/int mapping as this
     * model's LexManager.
     */
    protected void addExamples(Iterable<Pair<DecisionInput, DecisionOutput>> examples) {
        // Pairs are stored exactly as given, with no feature re-mapping; TrainModel converts them
        // to this model's indices first.
        if (isLearning()) {
            for (Pair<DecisionInput, DecisionOutput> example : examples) {
                xs.add(example.getFirst());
                ys.add(example.getSecond());
            }
        } else {
            throw new UnsupportedOperationException("Unable to add examples to model. Model is already trained.");
        }
    }

    /**
     * Logged after learn and after load. The options and bins print as key-tab-value lines. In
     * trained mode each weight prints on its own line next to the feature name found at the same
     * index in the LexManager.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("clustererOptions:");
        sb.append("\n");
        for (ClustererOption key : clustererOptions.keySet()) {
            sb.append(key);
            sb.append("\t");
            sb.append(clustererOptions.get(key));
            sb.append("\n");
        }

        sb.append("filterOptions:");
        sb.append("\n");
        for (FilterOption key : filterOptions.keySet()) {
            sb.append(key);
            sb.append("\t");
            sb.append(filterOptions.get(key));
            sb.append("\n");
        }

        sb.append("featureFunctionOptions:");
        sb.append("\n");
        for (String key : featureFunctionOptions.keySet()) {
            sb.append(key);
            sb.append("\t");
            sb.append(featureFunctionOptions.get(key));
            sb.append("\n");
        }

        sb.append("\n");
        sb.append("featureBins:");
        sb.append("\n");
        for (FeatureFunctionName key : rawFeatureBins.keySet()) {
            sb.append(String.format("%s\t%s\n", key, rawFeatureBins.get(key)));
        }

        sb.append("\n");
        sb.append("weights:");
        sb.append("\n");
        if (this.isLearning()) {
            sb.append("No weight vector, still in learning mode\n");
        } else {
            double[] w = wv.getWeightArray();
            for (int i = 0; i < w.length; i++) {
                sb.append(w[i]);
                sb.append("\t");
                sb.append(lm.getFeatureString(i));
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Print statistics about the examples held by this model.
     *
     * @param targetFeature pass null to print all stats, otherwise will filter to just the target feature
     * @param targetMin minimum value allowed, or null for no minimum
     * @param targetMax maximum value allowed, or null for no maximum
     * @param goldOnly {@code true} will only select the gold example in each x, otherwise will include all examples
     * @param roundTo values are rounded to multiples of {@code 1 / roundTo}; positive infinity disables rounding
     * @param sortByCount sort the value histogram by count, otherwise sort on the value
     */
    public void printStatistics(String targetFeature, Double targetMin, Double targetMax, boolean goldOnly, double roundTo, boolean sortByCount) {
        // Filter bounds are rounded by the same rule as the values, so they compare at the same
        // granularity; with roundTo 10, 0.347 becomes round(3.47)/10 = 0.3.
        if (roundTo != Double.POSITIVE_INFINITY) {
            if (targetMin != null) {
                targetMin = Math.round(targetMin * roundTo) / roundTo;
            }
            if (targetMax != null) {
                targetMax = Math.round(targetMax * roundTo) / roundTo;
            }
        }

        LinkedListMultimap<String, Double> featureMap = LinkedListMultimap.create();
        LinkedListMultimap<String, Double> indocMap = LinkedListMultimap.create();
        SortedMultiset<DecisionInput> iterSet;

        // In gold-only mode each output's gold feature vector becomes a one-vector DecisionInput
        // under the same identifier, so only gold candidates are examined.
        if (goldOnly) {
            iterSet = TreeMultiset.create();
            for (DecisionOutput y : ys) {
                iterSet.add(new DecisionInput(ImmutableList.of(y.getFeatureVector()), y.getIdentifier(), 0));
            }
        } else {
            iterSet = xs;
        }
        // Counts every feature vector visited, whether or not any of its values pass the filter;
        // it is printed as totalPairsCount under each feature.
        int indocCandidatePairCount = 0;
        for (DecisionInput decisionInput : iterSet) {
            List<FeatureVector> featureVectors = decisionInput.getFeatureVectors();
            indocCandidatePairCount += featureVectors.size();
            for (FeatureVector fv : featureVectors) {
                int[] idx = fv.getIdx();
                double[] value = fv.getValue();
                for (int i = 0; i < idx.length; ++i) {
                    // we absolutely do *not* need rounding applied to the indoc because it is almost certainly not already bucketed
                    double roundedValue = roundTo == Double.POSITIVE_INFINITY ?
                            value[i] :
                            Math.round(value[i] * roundTo) / roundTo;
                    // A value is kept when its feature name matches targetFeature (if one is
                    // given) and its rounded value lies in the inclusive range from targetMin to
                    // targetMax, either bound being optional.
                    if ((targetFeature == null || lm.getFeatureString(idx[i]).equals(targetFeature))
                            && (targetMin == null || targetMin <= roundedValue)
                            && (targetMax == null || roundedValue <= targetMax)) {
                        featureMap.put(lm.getFeatureString(idx[i]), roundedValue);
                        if (targetFeature != null) {
                            // Per-identifier values are stored unrounded, and only when a single
                            // feature is targeted.
                            indocMap.put(decisionInput.getIdentifier(), value[i]);
                        }
                    }
                }
            }
        }
        // we'll only output the indocMap data if targetFeature is specified. The reason is because the indocMap (if
        // targetFeature is not supplied) would contain the same data as in featureMap.asMap().get(xxx),
        // if xxx was actually in the data set
        if (indocMap.isEmpty()) {
            if (targetFeature != null) {
                System.err.println("No instances of the feature/value pair found");
            }
        } else {
            for (String s : indocMap.keySet()) {
                for (Double d : indocMap.get(s)) {
                    System.out.println("INDOC\t" + s + "\t" + d);
                }
            }
            System.out.println();
        }
        // For each feature the values are sorted first, which percentile and countValues rely on.
        Map<String, Collection<Double>> map = featureMap.asMap();
        // we sort the keys to make this a little easier to read
        for (String feature : Sets.newTreeSet(map.keySet())) {
            System.out.println(feature);
            ArrayList<Double> values = Lists.newArrayList(map.get(feature));
            Collections.sort(values);
            int size = values.size();
            System.out.println("valuesCount: \t" + size);
            System.out.println("totalPairsCount: \t" + indocCandidatePairCount);
            // The summary is skipped for an empty list, since percentile throws and countValues
            // needs at least one value.
            if (size != 0) {
                System.out.println("min:   \t" + values.get(0));
                System.out.println("Q1:    \t" + percentile(values, 25));
                System.out.println("median:\t" + percentile(values, 50));
                System.out.println("Q3:    \t" + percentile(values, 75));
                System.out.println("max:   \t" + values.get(size - 1));
                System.out.println("modes: \t" + modes(values));
                System.out.println("values:");
                List<Map.Entry<Double, Integer>> counts = countValues(values, sortByCount);
                for (Map.Entry<Double, Integer> entry : counts) {
                    System.out.println("  " + entry.getValue() + "\t" + entry.getKey());
                }
            }
            System.out.println();
        }
    }

    /**
     * Expects values sorted ascending. The position (size - 1) * percentile / 100 is used directly
     * when it is whole; otherwise its two neighbours are averaged. For 4 values and 50 the
     * position is 1.5, giving the mean of values 1 and 2; for 5 values and 25 it is 1.0, giving
     * value 1. An empty list, or a percentile outside 0 to 100, raises RosetteRuntimeException.
     */
    static double percentile(List<Double> values, int percentile) {
        int size = values.size();
        if (size == 0) {
            throw new RosetteRuntimeException("Illegal attempt to find a percentile of an empty set.");
        }
        if (percentile > 100 || percentile < 0) {
            throw new RosetteRuntimeException("Illegal percentile: " + percentile);
        }
        double index = (size - 1.0) * percentile / 100;
        if (index == (int) index) {
            return values.get((int) index);
        }
        return (values.get((int) index) + values.get(((int) index) + 1)) / 2.0;
    }

    /**
     * Returns every value that occurs most often, sorted ascending. A count starts at 0 the first
     * time a value is seen, so counts hold occurrences minus one, which keeps their ordering. For
     * [1, 2, 2] the counts are {1=0, 2=1} and the result is [2]. When all values are distinct
     * every one is returned, and an empty list gives an empty list.
     */
    static <T extends Comparable<T>> List<T> modes(List<T> values) {
        Map<T, Integer> counts = Maps.newHashMap();
        int maxCount = 0;

        for (T t : values) {
            int count = 0;
            if (counts.containsKey(t)) {
                count = counts.get(t) + 1;
            }
            if (count > maxCount) {
                maxCount = count;
            }
            counts.put(t, count);
        }

        List<T> modes = Lists.newArrayList();
        for (T t : counts.keySet()) {
            if (counts.get(t) == maxCount) {
                modes.add(t);
            }
        }

        Collections.sort(modes);

        return modes;
    }

    /**
     * Run-length count over a list sorted ascending, where equal values sit together: [1, 1, 2]
     * gives (1, 2) then (2, 1). At least one element is required, because on an empty list the
     * first next() throws NoSuchElementException.
     */
    static <T extends Comparable<T>> List<Map.Entry<T, Integer>> countValues(List<T> values, boolean sortByCount) {
        Iterator<T> iter = values.iterator();
        T curr = iter.next(); // assume at least one element
        List<Map.Entry<T, Integer>> counts = Lists.newArrayList();
        int dupCount = 1;

        do {
            // null marks the end: curr.equals(null) is false, so the last run is flushed, curr
            // becomes null and the loop stops.
            T next = iter.hasNext() ? iter.next() : null;
            if (curr.equals(next)) {
                dupCount++;
            } else {
                counts.add(new AbstractMap.SimpleEntry<>(curr, dupCount));
                curr = next;
                dupCount = 1;
            }
        } while (curr != null);

        // Without sortByCount the entries stay in ascending value order. With it they are ordered
        // by count descending, then by value descending.
        if (sortByCount) {
            Collections.sort(counts, new Comparator<Map.Entry<T, Integer>>() {
                @Override
                public int compare(Map.Entry<T, Integer> entry1, Map.Entry<T, Integer> entry2) {
                    int val = -entry1.getValue().compareTo(entry2.getValue());
                    return val != 0 ? val : -entry1.getKey().compareTo(entry2.getKey());
                }
            });
        }

        return counts;
    }
}
