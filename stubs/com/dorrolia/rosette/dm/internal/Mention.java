// Stand-in for the vendor's annotated-data-model Mention: a view of entity mention i of a TextWrapper.
package com.dorrolia.rosette.dm.internal;

public class Mention {
    private final TextWrapper tw;
    private final int entityIndex;

    public Mention(TextWrapper tw, int entityIndex) {
        this.tw = tw;
        this.entityIndex = entityIndex;
    }

    public int getEntityIndex() {
        return entityIndex;
    }

    public int getStartTokenIndex() {
        return tw.startToken(entityIndex);
    }

    /**
     * Exclusive.
     */
    public int getEndTokenIndex() {
        return tw.endToken(entityIndex);
    }

    public int getStartCharacterOffset() {
        return tw.entityMention(entityIndex).getStartOffset();
    }

    /**
     * Exclusive.
     */
    public int getEndCharacterOffset() {
        return tw.entityMention(entityIndex).getEndOffset();
    }

    /**
     * "NONE" when the mention has no type.
     */
    public String getEntityType() {
        String type = tw.entityMention(entityIndex).getEntityType();
        return type == null ? "NONE" : type;
    }

    public int getIndocChainId() {
        return tw.chainId(entityIndex);
    }

    public boolean isChainedTo(Mention other) {
        return getIndocChainId() == other.getIndocChainId();
    }

    public Mention getHeadMentionOfChain() {
        return tw.getMention(tw.headOf(entityIndex));
    }

    public String getNormalizedText() {
        return tw.normalizedText(entityIndex);
    }
}
