package org.obtedex.interlibrary.api;

/**
 * The descriptive fields of a title; every field may be null.
 */
public interface BibliographicDescription {

    String getSource();

    String getSourceId();

    String getIssn();

    String getIsbn();

    /**
     * Year is boxed, so an absent year is null rather than 0.
     */
    Integer getYear();

    String getPart();

    String getDOI();
}
