// Stand-in for the translation library's com.dorrolia.rnt.ITranslatable: a name that can be translated.
package com.dorrolia.rnt;

public interface ITranslatable {
    String getData();

    int getEntityType();
}
