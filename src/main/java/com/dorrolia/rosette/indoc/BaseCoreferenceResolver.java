package com.dorrolia.rosette.indoc;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * In-document coreference by chaining rules. The mentions of a document are taken in text order;
 * each joins the first earlier chain holding a member that one of the rules accepts it against
 * (rules tried in list order), and otherwise starts a chain of its own.
 */
public abstract class BaseCoreferenceResolver {

    private final List<ChainingRule> rules;

    protected BaseCoreferenceResolver(List<? extends ChainingRule> rules) {
        this.rules = ImmutableList.copyOf(rules);
    }

    /**
     * @param mentions the mentions of one document, in text order
     * @return the chain id of each mention, in the same order; a chain's id is the index of its
     *         first mention
     */
    public List<Integer> resolve(List<? extends Entity> mentions) {
        List<List<Entity>> chains = Lists.newArrayList();
        List<Integer> chainHeads = Lists.newArrayList();
        List<Integer> chainIds = Lists.newArrayListWithCapacity(mentions.size());
        for (int i = 0; i < mentions.size(); i++) {
            Entity mention = mentions.get(i);
            int chain = findChain(chains, mention);
            if (chain < 0) {
                chain = chains.size();
                chains.add(Lists.<Entity>newArrayList());
                chainHeads.add(i);
            }
            chains.get(chain).add(mention);
            chainIds.add(chainHeads.get(chain));
        }
        return chainIds;
    }

    private int findChain(List<List<Entity>> chains, Entity mention) {
        for (int c = 0; c < chains.size(); c++) {
            for (Entity member : chains.get(c)) {
                for (ChainingRule rule : rules) {
                    if (rule.isChainable(member, mention)) {
                        return c;
                    }
                }
            }
        }
        return -1;
    }
}
