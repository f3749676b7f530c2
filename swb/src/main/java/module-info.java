/**
 * Declares a module that exports its one package, reads the z module transitively along with
 * java.logging, and registers five service implementations for lookup through
 * java.util.ServiceLoader.
 */
module org.obtedex.interlibrary.z.swb {
    exports org.obtedex.interlibrary.z.swb;

    // Transitive, so modules reading this one also read org.obtedex.interlibrary.z without declaring
    // it themselves.
    requires transitive org.obtedex.interlibrary.z;
    requires java.logging;

    // Each provides clause binds an action interface to the class of the same simple name in this
    // package; only the qualified names tell them apart.
    provides org.obtedex.interlibrary.action.avail.AvailServiceProvider with
            org.obtedex.interlibrary.z.swb.AvailServiceProvider;
    provides org.obtedex.interlibrary.action.resolve.ResolveServiceProvider with
            org.obtedex.interlibrary.z.swb.ResolveServiceProvider;
    provides org.obtedex.interlibrary.action.search.SearchServiceProvider with
            org.obtedex.interlibrary.z.swb.SearchServiceProvider;
    provides org.obtedex.interlibrary.action.search.cql.CQLServiceProvider with
            org.obtedex.interlibrary.z.swb.CQLServiceProvider;
    provides org.obtedex.interlibrary.action.search.pqf.PQFServiceProvider with
            org.obtedex.interlibrary.z.swb.PQFServiceProvider;
}
