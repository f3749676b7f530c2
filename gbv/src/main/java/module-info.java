/**
 * Declares the GBV catalogue module. It passes the shared Z client module on to its own readers,
 * uses java.util.logging and exports its package. It also registers this package's provider
 * classes for the avail, resolve, search, CQL and PQF service interfaces so that a ServiceLoader
 * can find them.
 */
module org.obtedex.interlibrary.z.gbv {
    requires transitive org.obtedex.interlibrary.z;
    requires java.logging;
    exports org.obtedex.interlibrary.z.gbv;
    provides org.obtedex.interlibrary.action.avail.AvailServiceProvider
            with
            org.obtedex.interlibrary.z.gbv.AvailServiceProvider;
    provides org.obtedex.interlibrary.action.resolve.ResolveServiceProvider
            with
            org.obtedex.interlibrary.z.gbv.ResolveServiceProvider;
    provides org.obtedex.interlibrary.action.search.SearchServiceProvider
            with
            org.obtedex.interlibrary.z.gbv.SearchServiceProvider;
    provides org.obtedex.interlibrary.action.search.cql.CQLServiceProvider
            with
            org.obtedex.interlibrary.z.gbv.CQLServiceProvider;
    provides org.obtedex.interlibrary.action.search.pqf.PQFServiceProvider
            with
            org.obtedex.interlibrary.z.gbv.PQFServiceProvider;
}
