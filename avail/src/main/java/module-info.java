/**
 * Module information for the avail module.
 */
module org.obtedex.interlibrary.action.avail {
    // Transitive, so every module reading this one can also read the common module's types.
    requires transitive org.obtedex.interlibrary.common;
    requires org.obtedex.interlibrary.action.resolve;
    requires java.logging;
    exports org.obtedex.interlibrary.action.avail;
    // AvailAction finds these providers with ServiceLoader during init.
    uses org.obtedex.interlibrary.action.avail.AvailServiceProvider;
    provides org.obtedex.interlibrary.api.action.Action
            with org.obtedex.interlibrary.action.avail.AvailAction;
}
