/**
 * interlibrary-z-hbz.
 */
module org.obtedex.interlibrary.z.hbz {
    // Readers of this module also read the z module, whose ZClientHelper and AbstractZAvailService
    // appear in this module's public types.
    requires transitive org.obtedex.interlibrary.z;
    // Needed for the java.util.logging Logger that AvailService uses.
    requires java.logging;
    exports org.obtedex.interlibrary.z.hbz;
    // Each provides clause registers one HBZ provider under the interface it implements, so
    // ServiceLoader lookups for that interface find this catalogue.
    provides org.obtedex.interlibrary.action.avail.AvailServiceProvider
            with org.obtedex.interlibrary.z.hbz.AvailServiceProvider;
    provides org.obtedex.interlibrary.action.resolve.ResolveServiceProvider
            with org.obtedex.interlibrary.z.hbz.ResolveServiceProvider;
    provides org.obtedex.interlibrary.action.search.SearchServiceProvider
            with org.obtedex.interlibrary.z.hbz.SearchServiceProvider;
    provides org.obtedex.interlibrary.action.search.cql.CQLServiceProvider
            with org.obtedex.interlibrary.z.hbz.CQLServiceProvider;
    provides org.obtedex.interlibrary.action.search.pqf.PQFServiceProvider
            with org.obtedex.interlibrary.z.hbz.PQFServiceProvider;
}
