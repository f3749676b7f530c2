/**
 * Declares the search module: it passes the common module on to its readers, exports its three
 * packages, looks up search, CQL and PQF service providers through ServiceLoader, and registers
 * SearchAction as an Action.
 */
module org.obtedex.interlibrary.action.search {
    requires transitive org.obtedex.interlibrary.common;
    requires java.logging;
    exports org.obtedex.interlibrary.action.search;
    exports org.obtedex.interlibrary.action.search.cql;
    exports org.obtedex.interlibrary.action.search.pqf;
    uses org.obtedex.interlibrary.action.search.SearchServiceProvider;
    uses org.obtedex.interlibrary.action.search.cql.CQLServiceProvider;
    uses org.obtedex.interlibrary.action.search.pqf.PQFServiceProvider;
    provides org.obtedex.interlibrary.api.action.Action
            with org.obtedex.interlibrary.action.search.SearchAction;
}
