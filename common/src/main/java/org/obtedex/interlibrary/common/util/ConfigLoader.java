/*
 * Finds and parses YAML or JSON configuration in the working directory, ~/.interlibrary,
 * /etc/interlibrary and the classpath. loadSettings returns the first settings document found for
 * the given base names and applies its log level. loadNormalizer and loadRules merge several
 * documents into one map, and later sources override earlier keys. When the class loads, it first
 * replaces the JDK root logging setup with one console handler, unless a custom java.util.logging
 * manager is set. setLevel checks the same condition.
 */
package org.obtedex.interlibrary.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import org.obtedex.content.json.JsonSettingsLoader;
import org.obtedex.content.json.JsonXContent;
import org.obtedex.content.settings.Settings;
import org.obtedex.content.settings.SettingsLoader;
import org.obtedex.content.yaml.YamlSettingsLoader;
import org.obtedex.content.yaml.YamlXContent;
import org.obtedex.interlibrary.common.Interlibrary;

public class ConfigLoader {

    /**
     * Assigned in the static block only after initializeLogging has run.
     */
    private static final Logger logger;

    static {
        // Must come before any logging in this class; it runs once, when the class is initialized.
        initializeLogging();
        logger = Logger.getLogger(ConfigLoader.class.getName());
    }

    private ConfigLoader() {
    }

    /**
     * Base names are tried in order. For each name, the filesystem locations come first, then the
     * class loader of Interlibrary, then the system class loader. The first hit wins and later
     * names are never read: with only b.json on the classpath, loadSettings("a", "b") skips a and
     * returns b.
     */
    public static Settings loadSettings(String... fileNamesWithoutSuffix) throws IOException {
        for (String fileNameWithoutSuffix : fileNamesWithoutSuffix) {
            Settings settings;
            settings = createSettings(fileNameWithoutSuffix);
            if (settings == null) {
                settings = createClasspathSettings(Interlibrary.class.getClassLoader(), fileNameWithoutSuffix);
            }
            if (settings == null) {
                settings = createClasspathSettings(ClassLoader.getSystemClassLoader(), fileNameWithoutSuffix);
            }
            if (settings != null) {
                // The document may set loglevel, which defaults to INFO. Level.parse throws
                // IllegalArgumentException for an unknown name. The level applies to the whole
                // root logger.
                Level level = Level.parse(settings.get("loglevel", "INFO"));
                setLevel(level);
                return settings;
            }
        }
        // Also reached when no names were passed at all.
        throw new IllegalArgumentException("no config found for " + Arrays.asList(fileNamesWithoutSuffix));
    }

    /**
     * Each normalize2isil entry is a base name, resolved like a config file. Maps are merged in
     * array order, so a later resource overwrites an earlier one's keys. Without the setting, the
     * result is empty.
     */
    public static Map<String,Object> loadNormalizer(Settings settings) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        if (settings.containsSetting("normalize2isil")) {
            String[] resources = settings.getAsArray("normalize2isil");
            for (String resource : resources) {
                map.putAll(createMap(List.of(resource)));
            }
        }
        return map;
    }

    /**
     * Rule files are merged first and the inline rules setting last, so inline rules win when keys
     * clash.
     */
    public static Map<String,Object> loadRules(Settings settings) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        if (settings.containsSetting("rulefiles")) {
            String[] resources = settings.getAsArray("rulefiles");
            for (String resource : resources) {
                map.putAll(createMap(List.of(resource)));
            }
        }
        if (settings.containsSetting("rules")) {
            map.putAll(settings.getAsSettings("rules").getAsStructuredMap());
        }
        return map;
    }

    /**
     * Candidates in order: working directory, then ~/.interlibrary, then /etc/interlibrary, with
     * YAML before JSON in each. Only the first existing file is used.
     */
    private static Settings createSettings(String fileNameWithoutSuffix) throws IOException {
        return createSettingsFromFile(List.of(
                fileNameWithoutSuffix + ".yaml",
                fileNameWithoutSuffix + ".json",
                System.getProperty("user.home") + "/.interlibrary/" + fileNameWithoutSuffix + ".yaml",
                System.getProperty("user.home") + "/.interlibrary/" + fileNameWithoutSuffix + ".json",
                "/etc/interlibrary/" + fileNameWithoutSuffix + ".yaml",
                "/etc/interlibrary/" + fileNameWithoutSuffix + ".json"
        ));
    }

    /**
     * Returns null when neither resource exists, so the caller can try the next class loader. YAML
     * is preferred over JSON.
     */
    private static Settings createClasspathSettings(ClassLoader classLoader, String fileNameWithoutSuffix) throws IOException {
        InputStream inputStream = classLoader.getResourceAsStream( fileNameWithoutSuffix + ".yaml");
        if (inputStream != null) {
            logger.log(Level.INFO,"found resource: " + fileNameWithoutSuffix + ".yaml");
            return createSettingsFromStream(inputStream, "yaml");
        } else {
            logger.log(Level.FINE,"resource not found: " + fileNameWithoutSuffix + ".yaml");
        }
        inputStream = classLoader.getResourceAsStream( fileNameWithoutSuffix + ".json");
        if (inputStream != null) {
            logger.log(Level.INFO,"found resource: " + fileNameWithoutSuffix + ".json");
            return createSettingsFromStream(inputStream, "json");
        } else {
            logger.log(Level.FINE,"resource not found: " + fileNameWithoutSuffix + ".json");
        }
        return null;
    }

    private static Settings createSettingsFromFile(List<String> settingsFileNames) throws IOException {
        for (String settingsFileName : settingsFileNames) {
            int pos = settingsFileName.lastIndexOf('.');
            // The suffix is the text after the last dot, lowercased. A name with no dot, or a dot
            // only at position 0, gives an empty suffix, which parses as JSON. Example:
            // "conf/app.YAML" gives "yaml".
            String suffix = (pos > 0 ? settingsFileName.substring(pos + 1) : "").toLowerCase(Locale.ROOT);
            Path path = Paths.get(settingsFileName);
            if (Files.exists(path)) {
                logger.log(Level.INFO,"found path: " + path);
                // Stops at the first existing path. Later candidates are never merged, unlike in
                // createMapFromFile.
                return createSettingsFromStream(Files.newInputStream(path), suffix);
            }
            logger.log(Level.FINE,"path not found: " + path);
        }
        return null;
    }

    private static Settings createSettingsFromStream(InputStream inputStream, String suffix) throws IOException {
        if (inputStream == null) {
            return null;
        }
        // try-with-resources closes the stream even when parsing fails.
        try (InputStream thisInputStream = inputStream) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(thisInputStream, StandardCharsets.UTF_8));
            String content = reader.lines().collect(Collectors.joining("\n"));
            // Only "yaml" or "yml" selects the YAML loader; any other suffix, including empty, is
            // parsed as JSON.
            SettingsLoader loader = "yaml".equals(suffix) || "yml".equals(suffix) ?
                    new YamlSettingsLoader() : new JsonSettingsLoader();
            return Settings.settingsBuilder()
                    .put(loader.load(content))
                    .build();
        }
    }

    /**
     * For each name, every existing filesystem candidate is merged, not just the first. Then the
     * classpath copies of all names are merged on top, so classpath values override file values
     * for the same keys.
     */
    private static Map<String,Object> createMap(List<String> fileNamesWithoutSuffix) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String fileNameWithoutSuffix : fileNamesWithoutSuffix) {
            Map<String, Object> m = createMapFromFile(List.of(
                    fileNameWithoutSuffix + ".yaml",
                    fileNameWithoutSuffix + ".json",
                    System.getProperty("user.home") + "/.interlibrary/" + fileNameWithoutSuffix + ".yaml",
                    System.getProperty("user.home") + "/.interlibrary/" + fileNameWithoutSuffix + ".json",
                    "/etc/interlibrary/" + fileNameWithoutSuffix + ".yaml",
                    "/etc/interlibrary/" + fileNameWithoutSuffix + ".json"
            ));
            map.putAll(m);
        }
        Map<String, Object> m = createMapFromClasspath(Interlibrary.class.getClassLoader(), fileNamesWithoutSuffix);
        map.putAll(m);
        return map;
    }

    /**
     * Unlike createSettingsFromFile, this reads and merges every existing candidate in list order.
     * With the list built in createMap, /etc values override home values, which override
     * working-directory values.
     */
    private static Map<String,Object> createMapFromFile(List<String> fileNames) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String fileName : fileNames) {
            int pos = fileName.lastIndexOf('.');
            String suffix = (pos > 0 ? fileName.substring(pos + 1) : "").toLowerCase(Locale.ROOT);
            Path path = Paths.get(fileName);
            if (Files.exists(path)) {
                logger.log(Level.INFO,"found path: " + path);
                Map<String, Object> m = createMapFromStream(Files.newInputStream(path), suffix);
                if (m != null) {
                    map.putAll(m);
                }
            } else {
                logger.log(Level.FINE,"path not found: " + path);
            }
        }
        return map;
    }

    /**
     * For each name the JSON resource is merged after the YAML one and overrides its keys. A name
     * with neither resource adds nothing.
     */
    private static Map<String,Object> createMapFromClasspath(ClassLoader classLoader, List<String> resourceNamesWithoutSuffix) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String resourceNameWithoutSuffix : resourceNamesWithoutSuffix) {
            InputStream inputStream = classLoader.getResourceAsStream( resourceNameWithoutSuffix + ".yaml");
            if (inputStream != null) {
                logger.log(Level.INFO,"found resource: " + resourceNameWithoutSuffix + ".yaml");
                Map<String, Object> m = createMapFromStream(inputStream, "yaml");
                if (m != null) {
                    map.putAll(m);
                }
            } else {
                logger.log(Level.FINE,"resource not found: " + resourceNameWithoutSuffix + ".yaml");
            }
            inputStream = classLoader.getResourceAsStream( resourceNameWithoutSuffix + ".json");
            if (inputStream != null) {
                logger.log(Level.INFO,"found resource: " + resourceNameWithoutSuffix + ".json");
                Map<String, Object> m = createMapFromStream(inputStream, "json");
                if (m != null) {
                    map.putAll(m);
                }
            } else {
                logger.log(Level.FINE, "resource not found: " + resourceNameWithoutSuffix + ".json");
            }
        }
        return map;
    }

    /**
     * Returns null only for a null stream. Otherwise the whole document is parsed by the YAML or
     * JSON parser chosen from the suffix, and the stream is closed.
     */
    private static Map<String,Object> createMapFromStream(InputStream inputStream, String suffix) throws IOException {
        if (inputStream == null) {
            return null;
        }
        try (InputStream thisInputStream = inputStream) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(thisInputStream, StandardCharsets.UTF_8));
            return "yaml".equals(suffix) || "yml".equals(suffix) ?
                    YamlXContent.yamlContent().createParser(reader).mapOrderedAndClose() :
                    JsonXContent.jsonContent().createParser(reader).mapOrderedAndClose();
        }
    }

    /**
     * Acts only when the java.util.logging.manager property is unset. It resets the root logger,
     * installs one console handler with a single-line timestamped format, and opens every level
     * until loadSettings narrows them.
     */
    private static void initializeLogging() {
        String loggingManager = System.getProperty("java.util.logging.manager");
        if (loggingManager == null) {
            // if no other logging manager is running, take over logging
            Level level = Level.ALL;
            // Set before the SimpleFormatter instances below are created. Pattern: date, time with
            // milliseconds, level padded to 7 characters, source in brackets, message, then any
            // throwable.
            System.setProperty("java.util.logging.SimpleFormatter.format",
                    "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL %4$-7s [%3$s] %5$s %6$s%n");
            // reset removes the default handlers, so messages are not printed twice.
            LogManager.getLogManager().reset();
            Logger rootLogger = LogManager.getLogManager().getLogger("");
            Handler handler = new ConsoleHandler();
            handler.setFormatter(new SimpleFormatter());
            rootLogger.addHandler(handler);
            rootLogger.setLevel(level);
            // A handler filters by its own level apart from its logger, so each is opened to ALL
            // as well. After the reset, the new console handler is the only one.
            for (Handler h : rootLogger.getHandlers()) {
                handler.setFormatter(new SimpleFormatter());
                h.setLevel(level);
            }
            rootLogger.log(Level.ALL, "logging initialized");
        }
    }

    /**
     * Called once settings are loaded. The level is set on the root logger and on each handler,
     * since both filter. It is skipped under a custom logging manager, as in initializeLogging.
     */
    private static void setLevel(Level level) {
        String loggingManager = System.getProperty("java.util.logging.manager");
        if (loggingManager == null) {
            Logger rootLogger = LogManager.getLogManager().getLogger("");
            rootLogger.setLevel(level);
            for (Handler h : rootLogger.getHandlers()) {
                h.setLevel(level);
            }
        }
    }

}
