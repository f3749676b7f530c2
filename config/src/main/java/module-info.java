/**
 * Config action module.
 */
module org.obtedex.interlibrary.action.config {
    requires transitive org.obtedex.interlibrary.common;
    requires java.logging;
    exports org.obtedex.interlibrary.action.config;
    // Lets ConfigAction find ConfigServiceProvider implementations through ServiceLoader when it
    // builds its services.
    uses org.obtedex.interlibrary.action.config.ConfigServiceProvider;
    // Publishes ConfigAction as an Action.
    provides org.obtedex.interlibrary.api.action.Action with org.obtedex.interlibrary.action.config.ConfigAction;
}
