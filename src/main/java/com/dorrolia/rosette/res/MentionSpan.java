package com.dorrolia.rosette.res;

import java.io.Serializable;

/**
 * Where a mention sits: the document id, its start and end character offsets (end exclusive) and
 * its normalized surface form. Serializable because ResolvedEntity and RESOutput hold it.
 */
public final class MentionSpan implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String docId;
    private final int start;
    private final int end;
    private final String surfaceForm;

    public MentionSpan(String docId, int start, int end, String surfaceForm) {
        this.docId = docId;
        this.start = start;
        this.end = end;
        this.surfaceForm = surfaceForm;
    }

    public String getDocId() {
        return docId;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getSurfaceForm() {
        return surfaceForm;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MentionSpan{");
        sb.append("docId=").append(docId);
        sb.append(", start=").append(start);
        sb.append(", end=").append(end);
        sb.append(", surfaceForm=").append(surfaceForm);
        sb.append('}');
        return sb.toString();
    }
}
