/*
 * Holds the settings of a catalogue's service and builds one Z39.50 DefaultClient from their
 * connection group the first time getClient is called. search builds two listeners: one copies the
 * hit total and time into the caller's meta map, the other passes each record's stream to a
 * processor and stores the result under the record number. It then runs the query as PQF or CQL.
 * close releases the client and clears it, so a later getClient builds a new one; both methods
 * synchronize on the helper.
 */
package org.obtedex.interlibrary.z;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.obtedex.content.settings.Settings;
import org.obtedex.z3950.client.DefaultClient;
import org.obtedex.z3950.client.RecordListener;
import org.obtedex.z3950.client.SearchListener;

/**
 * The Z39.50 client of one catalogue, built from the {@code connection.*} settings of its service,
 * and shared by the catalogue's services.
 */
public class ZClientHelper implements Closeable {

    private static final Logger logger = Logger.getLogger(ZClientHelper.class.getName());

    private final Settings settings;

    private final Settings connectionParams;

    /**
     * Created lazily by getClient and reset to null by close, both under the helper's monitor.
     */
    private DefaultClient client;

    /**
     * The settings of the service; a {@code params} resource adds settings to them.
     */
    public ZClientHelper(Settings serviceSettings) {
        Settings settings = serviceSettings;
        // The params setting names a resource read by AbstractZAvailService.getMap; its entries
        // are loaded into a builder that already holds all the service settings.
        if (settings.containsSetting("params")) {
            try {
                Map<String, Object> map = AbstractZAvailService.getMap(settings.get("params"));
                if (map != null) {
                    settings = Settings.settingsBuilder().put(serviceSettings.getAsMap()).loadFromMap(map).build();
                } else {
                    // A missing resource is not fatal: the service settings are used as they are.
                    logger.log(Level.WARNING, "resource not found: " + settings.get("params"));
                }
            } catch (IOException e) {
                // A failure reading the resource aborts construction with an unchecked exception.
                throw new UncheckedIOException(e);
            }
        }
        this.settings = settings;
        this.connectionParams = settings.getAsSettings("connection");
    }

    public Settings getSettings() {
        return settings;
    }

    protected String getResolveCQL(String sourceId) {
        // With source id ab12 the query is bib.identifierLocalNumber = ab12; the id is not quoted.
        return "bib.identifierLocalNumber = " + sourceId;
    }

    /**
     * Normalizes a source id by lowercasing it, trimming whitespace at both ends, and removing all
     * dashes in the string.
     * @param sourceId the source id
     * @return the normalized source id
     */
    protected String normalizeSourceId(String sourceId) {
        return sourceId.toLowerCase(Locale.ROOT).trim().replace("-", "");
    }

    /**
     * Searches with a CQL or PQF query; each record, turned into a result, under its number.
     */
    Map<String, Object> search(boolean pqf, String query, int offset, int size, Map<String, Object> meta,
                               Function<InputStream, Object> processor) throws IOException {
        // Insertion order follows the order in which the client delivers records.
        Map<String, Object> result = new LinkedHashMap<>();
        logger.log(Level.FINE, connectionParams.get("host") + " query = '" + query + "'");
        SearchListener searchListener = (status, results, records, millis) -> {
            logger.log(Level.FINE, "results = " + results + " millis = " + millis);
            // Only the hit count and the time are stored, under total and took; the status and the
            // returned count are not recorded.
            meta.put("total", results);
            meta.put("took", millis);
        };
        RecordListener recordListener = record -> {
            logger.log(Level.FINE, "received record: " + record.getNumber());
            try (InputStream inputStream = record.asStream()) {
                // The key is the decimal record number, so record 11 goes under "11"; a later
                // record with the same number replaces the earlier one.
                result.put(Integer.toString(record.getNumber()), processor.apply(inputStream));
            } catch (IOException e) {
                // Closing the stream can throw IOException, which must be wrapped because onRecord
                // declares no checked exception.
                throw new UncheckedIOException(e);
            }
        };
        if (pqf) {
            getClient().searchPQF(query, offset, size, searchListener, recordListener);
        } else {
            getClient().searchCQL(query, offset, size, searchListener, recordListener);
        }
        return result;
    }

    @Override
    public synchronized void close() {
        if (client != null) {
            client.close();
            // Cleared so that getClient builds a fresh client instead of handing out the closed
            // one.
            this.client = null;
            logger.log(Level.FINE, "closed Z client");
        }
    }

    protected synchronized DefaultClient getClient() {
        if (client == null) {
            // Without a connection group no client is made, a warning is logged and null is
            // returned; the next call tries again.
            if (connectionParams != null) {
                // An unset port becomes -1, and database may list several names as an array.
                client = DefaultClient.builder()
                        .setUser(connectionParams.get("user"))
                        .setPass(connectionParams.get("pass"))
                        .setHost(connectionParams.get("host"))
                        .setPort(connectionParams.getAsInt("port", -1))
                        .setDatabases(Arrays.asList(connectionParams.getAsArray("database")))
                        .setResultSetName(connectionParams.get("resultsetname"))
                        .setElementSetName(connectionParams.get("elementsetname"))
                        .setPreferredRecordSyntax(connectionParams.get("preferredrecordsyntax"))
                        .setEncoding(connectionParams.get("encoding"))
                        .setFormat(connectionParams.get("format"))
                        .setType(connectionParams.get("type"))
                        .build();
                logger.log(Level.FINE, "created Z client");
            } else {
                logger.log(Level.WARNING, "no connection parameters");
            }
        }
        return client;
    }
}
