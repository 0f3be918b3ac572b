package com.dorrolia.rosette.indoc;

/**
 * Decides whether a mention may join the chain of an earlier mention.
 */
public interface ChainingRule {

    /**
     * @param entity an earlier mention, already in a chain
     * @param candidate the mention being placed
     * @return true if the candidate may join the entity's chain; not necessarily symmetric
     */
    boolean isChainable(Entity entity, Entity candidate);
}
