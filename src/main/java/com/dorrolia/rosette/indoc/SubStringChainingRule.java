/*
 * Decides whether two entity mentions chain by comparing their tokens after each is normalized
 * with its own mention's language code. Two mentions chain when their normalized token lists are
 * equal in order. When both entity types are in the configured set, they also chain when every
 * candidate token occurs among the entity's tokens.
 */
package com.dorrolia.rosette.indoc;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class SubStringChainingRule
        implements ChainingRule {

    private IndocCorefTokenNormalizer normalizer;
    private final Set<String> substringChainTypes;

    public SubStringChainingRule(IndocCorefTokenNormalizer normalizer,
                               Set<String> substringChainTypes) {
        this.normalizer = normalizer;
        // The copy keeps later changes to the caller's set from altering which types use the
        // subset test.
        this.substringChainTypes = ImmutableSet.copyOf(substringChainTypes);
    }

    public SubStringChainingRule(Set<String> substringChainTypes) {
        this(new LowerCaseNormalizer(), substringChainTypes);
    }

    /**
     * Without arguments only PERSON mentions use the subset test; other types chain only on an
     * exact ordered match.
     */
    public SubStringChainingRule() {
        this(new LowerCaseNormalizer(), Sets.newHashSet("PERSON"));
    }

    @Override
    public boolean isChainable(Entity entity,
                               Entity candidate) {

        List<String> candidateNormalizedTokens = Lists.newArrayList();
        for (String token : candidate.getTokens()) {
            candidateNormalizedTokens.add(normalizer.normalize(token, candidate.getLangCode()));
        }
        List<String> entityNormalizedTokens = Lists.newArrayList();
        for (String token : entity.getTokens()) {
            entityNormalizedTokens.add(normalizer.normalize(token, entity.getLangCode()));
        }

        boolean normalizedTokensOrderedMatch = entityNormalizedTokens.equals(candidateNormalizedTokens);

        boolean chainingSubstrings = isChainingSubstrings(candidate.getEntityType()) &&
                isChainingSubstrings(entity.getEntityType());

        // The subset test is one-way: entity [john, smith] accepts candidate [smith], but entity
        // [smith] rejects candidate [john, smith]. Order and repeated tokens are ignored, and a
        // candidate with no tokens passes.
        boolean normalizedTokensUnorderedSetsMatch = Sets.newHashSet(entityNormalizedTokens).containsAll(
                Sets.newHashSet(candidateNormalizedTokens)
        );

        return normalizedTokensOrderedMatch ||
                chainingSubstrings && normalizedTokensUnorderedSetsMatch;
    }

    private boolean isChainingSubstrings(String entityType) {
        return substringChainTypes.contains(entityType);
    }
}
