// Stand-in for L2LossJLISLearner of the Illinois cogcomp structured-learning library (JLIS), not served by any
// registry.
package edu.illinois.cs.cogcomp.indsup.learning.L2Loss;

import edu.illinois.cs.cogcomp.core.datastructures.Pair;
import edu.illinois.cs.cogcomp.indsup.inference.AbstractLossSensitiveStructureFinder;
import edu.illinois.cs.cogcomp.indsup.inference.IStructure;
import edu.illinois.cs.cogcomp.indsup.learning.FeatureVector;
import edu.illinois.cs.cogcomp.indsup.learning.JLISParameters;
import edu.illinois.cs.cogcomp.indsup.learning.StructuredProblem;
import edu.illinois.cs.cogcomp.indsup.learning.WeightVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * L2-loss structural SVM with margin rescaling:
 * <pre>
 *   min_w 1/2 |w|^2 + C sum_i xi_i^2   s.t.   w.(phi(x_i, gold_i) - phi(x_i, y)) &gt;= loss(gold_i, y) - xi_i
 * </pre>
 * for every example i and structure y. It is solved in the dual
 * <pre>
 *   min_{alpha &gt;= 0} 1/2 |w|^2 - sum_k alpha_k loss_k + sum_i (sum_{k of i} alpha_k)^2 / (4C),   w = sum_k alpha_k d_k
 * </pre>
 * by coordinate descent over a working set of constraints: each round asks the finder for the most violated
 * structure of every example, adds it to the example's set when it is violated by more than
 * {@link #ADD_THRESHOLD}, and then optimises the dual over all sets until every projected gradient is within
 * {@link #DCD_STOP} of zero. Learning ends when a round adds nothing.
 */
public class L2LossJLISLearner {

    private static final Logger LOG = LoggerFactory.getLogger(L2LossJLISLearner.class);

    /** A structure joins the working set when its constraint is violated by more than this. */
    static final double ADD_THRESHOLD = 0.1;
    /** Coordinate descent stops when no projected gradient is further than this from zero. */
    static final double DCD_STOP = 0.01;
    /** Passes of coordinate descent per round at most. */
    static final int MAX_DCD_ITER = 1000;
    /** Rounds of finding structures and optimising at most. */
    static final int MAX_OUT_ITER = 200;

    /** One constraint: d = phi(gold) - phi(y), its loss, and its dual variable. */
    private static final class Constraint {
        final FeatureVector structure;
        final int[] idx;
        final double[] value;
        final double normSquare;
        final double loss;
        double alpha;

        Constraint(FeatureVector structure, FeatureVector gold, double loss) {
            Map<Integer, Double> diff = new TreeMap<>();
            add(diff, gold, 1);
            add(diff, structure, -1);
            diff.values().removeAll(Collections.singleton(0.0));
            this.structure = structure;
            this.idx = new int[diff.size()];
            this.value = new double[diff.size()];
            double norm = 0;
            int j = 0;
            for (Map.Entry<Integer, Double> e : diff.entrySet()) {
                idx[j] = e.getKey();
                value[j] = e.getValue();
                norm += value[j] * value[j];
                j++;
            }
            this.normSquare = norm;
            this.loss = loss;
        }

        private static void add(Map<Integer, Double> diff, FeatureVector fv, double sign) {
            for (int j = 0; j < fv.getIdx().length; j++) {
                Double old = diff.get(fv.getIdx()[j]);
                diff.put(fv.getIdx()[j], (old == null ? 0 : old) + sign * fv.getValue()[j]);
            }
        }

        int maxIdx() {
            return idx.length == 0 ? -1 : idx[idx.length - 1];
        }

        double dot(double[] w) {
            double sum = 0;
            for (int j = 0; j < idx.length; j++) {
                sum += w[idx[j]] * value[j];
            }
            return sum;
        }

        void addTo(double[] w, double scale) {
            for (int j = 0; j < idx.length; j++) {
                w[idx[j]] += scale * value[j];
            }
        }
    }

    public WeightVector trainStructuredSVM(AbstractLossSensitiveStructureFinder finder, StructuredProblem sp,
            JLISParameters para) throws Exception {
        int n = sp.size();
        double c = para.c_struct;
        double[] w = new double[Math.max(para.total_number_features, 0)];
        WeightVector wv = new WeightVector(w);
        List<List<Constraint>> workingSets = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            workingSets.add(new ArrayList<Constraint>());
        }
        double[] alphaSums = new double[n];
        Random random = new Random(0);
        int size = 0;

        for (int round = 1; round <= MAX_OUT_ITER; round++) {
            int added = 0;
            boolean unsolved = false;
            for (int i = 0; i < n; i++) {
                IStructure gold = sp.output_list.get(i);
                Pair<IStructure, Double> found = finder.getLossSensitiveBestStructure(wv, sp.input_list.get(i), gold);
                FeatureVector structure = found.getFirst().getFeatureVector();
                List<Constraint> set = workingSets.get(i);
                Constraint constraint = null;
                for (Constraint k : set) {
                    if (k.structure == structure) {
                        constraint = k;
                    }
                }
                boolean isNew = constraint == null;
                if (isNew) {
                    constraint = new Constraint(structure, gold.getFeatureVector(), found.getSecond());
                    if (constraint.maxIdx() >= w.length) {
                        w = Arrays.copyOf(w, constraint.maxIdx() + 1);
                        wv = new WeightVector(w);
                    }
                }
                double margin = constraint.loss - constraint.dot(w);
                if (para.check_inference_opt) {
                    for (Constraint k : set) {
                        if (k.loss - k.dot(w) > margin + 1e-6) {
                            throw new Exception(String.format("Inference is not optimal on example %d: the found "
                                    + "structure is less violated (%f) than a cached one (%f)", i, margin,
                                    k.loss - k.dot(w)));
                        }
                    }
                }
                double violation = margin - alphaSums[i] / (2 * c);
                if (violation > ADD_THRESHOLD) {
                    if (isNew) {
                        set.add(constraint);
                        added++;
                    } else {
                        unsolved = true;
                    }
                }
            }
            size += added;
            LOG.debug("Round {}: {} constraints added, {} in the working set", round, added, size);
            if (added == 0 && !unsolved) {
                LOG.info("Structured SVM learned in {} rounds; {} constraints in the working set", round, size);
                return wv;
            }
            int passes = solve(workingSets, alphaSums, w, c, random);
            LOG.debug("Round {}: {} passes of coordinate descent", round, passes);
        }
        LOG.warn("Structured SVM stopped after {} rounds without converging", MAX_OUT_ITER);
        return wv;
    }

    /**
     * Dual coordinate descent over the working sets; w and alphaSums are updated in place.
     *
     * @return the number of passes made
     */
    private static int solve(List<List<Constraint>> workingSets, double[] alphaSums, double[] w, double c,
            Random random) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < workingSets.size(); i++) {
            if (!workingSets.get(i).isEmpty()) {
                order.add(i);
            }
        }
        double diag = 1 / (2 * c);
        for (int pass = 1; pass <= MAX_DCD_ITER; pass++) {
            Collections.shuffle(order, random);
            L2SolverInfo info = new L2SolverInfo();
            for (int i : order) {
                for (Constraint k : workingSets.get(i)) {
                    double g = k.dot(w) - k.loss + alphaSums[i] * diag;
                    double pg = k.alpha > 0 ? g : Math.min(g, 0);
                    info.PGmax_new = Math.max(info.PGmax_new, pg);
                    info.PGmin_new = Math.min(info.PGmin_new, pg);
                    if (Math.abs(pg) > 1e-12) {
                        double alpha = Math.max(0, k.alpha - g / (k.normSquare + diag));
                        k.addTo(w, alpha - k.alpha);
                        alphaSums[i] += alpha - k.alpha;
                        k.alpha = alpha;
                    }
                }
            }
            if (info.PGmax_new <= DCD_STOP && info.PGmin_new >= -DCD_STOP) {
                return pass;
            }
        }
        return MAX_DCD_ITER;
    }
}
