// Stand-in for the vendor's annotated-data-model Annotator: something that adds annotations to a text.
package com.dorrolia.rosette.dm;

public interface Annotator {
    AnnotatedText annotate(CharSequence input);

    AnnotatedText annotate(AnnotatedText input);
}
