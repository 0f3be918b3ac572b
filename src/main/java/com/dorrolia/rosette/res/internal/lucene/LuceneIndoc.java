/*
 * Wraps a Lucene Document as an indoc, holding its named fields, plus a date and an error kept
 * outside the document. Every field accessor and mutator synchronizes on the document, so threads
 * sharing one indoc see whole field lists. Adding a value types it as a LongField for long fields
 * and otherwise normalizes it by the field's mode, and purging strips the fields marked transient.
 * Equality and hashing rest on DOC_ID and INDOC_CHAIN_ID. Serialization flattens fields into
 * name-to-string lists and rebuilds typed fields on read.
 */
package com.dorrolia.rosette.res.internal.lucene;

import com.dorrolia.rni.index.internal.RESRNIField;
import com.dorrolia.rosette.res.internal.model.Indoc;
import com.dorrolia.rosette.res.internal.utils.Normalizer;
import com.dorrolia.rosette.res.internal.utils.Normalizer.NormalizeMode;
import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.index.IndexableField;

/**
 * A lucene based implementation of Indoc.
 */
public class LuceneIndoc implements Indoc, Serializable {

    /**
     * Serves as the lock for all field access; readObject replaces it with a fresh document.
     */
    private Document document;
    private Throwable error;
    private Date date;

    public LuceneIndoc() {
        document = new Document();
    }

    public LuceneIndoc(String entityType) {
        document = new Document();
        document.add(new Field(LuceneIndocField.ENTITY_TYPE.getFieldName(),
                                entityType,
                                LuceneIndocField.ENTITY_TYPE.getFieldType()));
    }

    public LuceneIndoc(String docId, int chainId) {
        document = new Document();
        document.add(new Field(LuceneIndocField.DOC_ID.getFieldName(),
                docId,
                LuceneIndocField.DOC_ID.getFieldType()));

        document.add(new Field(LuceneIndocField.INDOC_CHAIN_ID.getFieldName(),
                Integer.toString(chainId),
                LuceneIndocField.INDOC_CHAIN_ID.getFieldType()));
    }

    /**
     * Wraps the given document itself rather than a copy, and construction fails if it has no
     * ENTITY_TYPE value.
     */
    public LuceneIndoc(Document document) {
        this.document = document;
        String entityType = document.get(LuceneIndocField.ENTITY_TYPE.getFieldName());
        if (entityType == null) {
            throw new IllegalArgumentException("document does not contain " + LuceneIndocField.ENTITY_TYPE);
        }
    }

    @Override
    public String get(LuceneIndocField fieldId) {
        synchronized (document) {
            return document.get(fieldId.getFieldName());
        }
    }

    @Override
    public void add(LuceneIndocField fieldId, String value) {
        synchronized (document) {
            // Long fields are parsed with Long.valueOf, so "42" becomes a LongField holding 42 and
            // a non-numeric value throws NumberFormatException.
            if (LuceneIndocField.LONG_FIELDS.contains(fieldId)) {
                document.add(new LongField(fieldId.getFieldName(),
                        Long.valueOf(value),
                        fieldId.getFieldType()));
            } else {
                // Values of other fields are normalized by the field's own mode unless that mode
                // is NOOP, in which case they are stored unchanged.
                document.add(new Field(fieldId.getFieldName(),
                        fieldId.getNormalizeMode() != NormalizeMode.NOOP ?
                                Normalizer.normalize(value, fieldId.getNormalizeMode()) :
                                value,
                        fieldId.getFieldType()));
            }
        }
    }

    @Override
    public ImmutableList<IndexableField> getFieldables(LuceneIndocField fieldId) {
        synchronized (document) {
            // Copying under the lock gives callers a list that later adds or purges do not alter.
            return ImmutableList.copyOf(document.getFields(fieldId.getFieldName()));
        }
    }

    @Override
    public ImmutableList<String> getValues(LuceneIndocField fieldId) {
        synchronized (document) {
            return ImmutableList.copyOf(document.getValues(fieldId.getFieldName()));
        }
    }

    @Override
    public String getEntityType() {
        return get(LuceneIndocField.ENTITY_TYPE);
    }

    @Override
    public boolean isSeed() {
        String isSeed = get(LuceneIndocField.IS_SEED);
        // Only the exact string "true" marks a seed; a missing field or any other value gives
        // false.
        return isSeed != null && "true".equals(isSeed);
    }

    @Override
    public void purgeTransientFields() {
        synchronized (document) {
            // Names are gathered in one pass and removed in a second, so the document is not
            // changed while its iterator is open; removeFields drops every value of a name, and
            // names unknown to LuceneIndocField are kept.
            Set<String> transientFields = Sets.newHashSet();
            Iterator<IndexableField> iter = document.iterator();
            while (iter.hasNext()) {
                LuceneIndocField f = LuceneIndocField.fieldForName(iter.next().name());
                if (f != null && f.isTransient()) {
                    transientFields.add(f.getFieldName());
                }
            }

            for (String f : transientFields) {
                document.removeFields(f);
            }
        }
    }

    @Override
    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public void setError(Throwable error) {
        this.error = error;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    /**
     * Hands out the live document, so changes made through it do not go through the lock the
     * accessors take.
     */
    public Document getDocument() {
        return document;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).
                add("error", error).
                add("document", document).
                add("date", date).
                toString();
    }

    @Override
    public int hashCode() {
        // Equality and hashing use DOC_ID and INDOC_CHAIN_ID. An indoc built without them, such as
        // one from the entity-type constructor, compares and hashes them as null.
        return Objects.hashCode(get(LuceneIndocField.DOC_ID), get(LuceneIndocField.INDOC_CHAIN_ID));
    }

    @Override
    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!(other instanceof LuceneIndoc)) {
            return false;
        }
        LuceneIndoc otherIndoc = (LuceneIndoc)other;
        // Each side's get returns only the first value of a field, so further values of DOC_ID or
        // INDOC_CHAIN_ID do not affect equality.
        return Objects.equal(otherIndoc.get(LuceneIndocField.DOC_ID), get(LuceneIndocField.DOC_ID)) &&
               Objects.equal(otherIndoc.get(LuceneIndocField.INDOC_CHAIN_ID), get(LuceneIndocField.INDOC_CHAIN_ID));
    }

    /**
     * Only field names, string values and the date are written. The error is not written, and
     * field types are rebuilt on read. The fields are read under the document lock, as in every
     * accessor.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The multimap keeps each name's values in document order and keeps duplicates, so
        // repeated fields survive the round trip.
        ListMultimap<String, String> map = ArrayListMultimap.create();
        synchronized (document) {
            Iterator<IndexableField> iter = document.iterator();
            while (iter.hasNext()) {
                IndexableField field = iter.next();
                map.put(field.name(), field.stringValue());
            }
        }
        out.writeObject(map);
        out.writeObject(date);
    }

    /**
     * The error is not restored and stays null after reading.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        document = new Document();
        ListMultimap<String, String> map = (ListMultimap<String, String>) in.readObject();
        for (String key : map.keySet()) {
            // Names known to LuceneIndocField go back through add, which rebuilds LongFields and
            // normalizes string values again; any other name is looked up as an RNI field and
            // takes its field type from there.
            LuceneIndocField field = LuceneIndocField.fieldForName(key);
            if (field != null) {
                for (String value : map.get(key)) {
                    add(LuceneIndocField.fieldForName(key), value);
                }
            } else {
                RESRNIField rniField = RESRNIField.fieldForName(key);
                for (String value : map.get(key)) {
                    document.add(new Field(rniField.fieldName(),
                            value,
                            rniField.fieldType()));
                }

            }
        }
        // The date is read after the field map, in the same order writeObject wrote them.
        date = (Date) in.readObject();
    }
}
