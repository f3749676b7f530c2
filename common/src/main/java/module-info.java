/**
 * Exports the base, predicate and util packages, passes the api and yaml modules on to readers,
 * and looks up group providers and actions as services.
 */
module org.obtedex.interlibrary.common {
    exports org.obtedex.interlibrary.common;
    exports org.obtedex.interlibrary.common.predicate;
    exports org.obtedex.interlibrary.common.util;
    requires transitive org.obtedex.interlibrary.api;
    requires transitive org.obtedex.content.yaml;
    requires java.logging;
    uses org.obtedex.interlibrary.api.InterlibraryGroupProvider;
    uses org.obtedex.interlibrary.api.action.Action;
}
