package org.obtedex.interlibrary.ldap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.obtedex.content.XContentHelper;
import org.obtedex.content.settings.Settings;
import org.obtedex.interlibrary.api.InterlibraryGroup;
import org.obtedex.interlibrary.api.InterlibraryGroupArguments;

public class LdapInterlibraryGroup implements InterlibraryGroup {

    private static final Logger logger = Logger.getLogger(LdapInterlibraryGroup.class.getName());

    private final Settings settings;

    public LdapInterlibraryGroup(InterlibraryGroupArguments arguments) {
        this.settings = Settings.settingsBuilder().loadFromMap(arguments.getSettings()).build();
    }

    @Override
    public List<String> getAllGroups() {
        return Arrays.asList(settings.getAsArray("allgroups"));
    }
    @Override
    public List<String> getMembers(String group) {
        List<String> list = new ArrayList<>();
        search(String.format(settings.get("ldap.getmembers.basedn"), group),
                SearchScope.valueOf(settings.get("ldap.getmembers.scope").toUpperCase()),
                String.format(settings.get("ldap.getmembers.filter"), escapeFilterValue(group)), results -> {
                    try {
                        while (results != null && results.hasMore()) {
                            SearchResult sr = results.next();
                            String dn = sr.getNameInNamespace();
                            Attributes attrs = sr.getAttributes();
                            NamingEnumeration<? extends Attribute> namingEnumeration = attrs.getAll();
                            Map<String, Object> map = new LinkedHashMap<>();
                            map.put("dn", dn);
                            while (namingEnumeration.hasMore()) {
                                Attribute attr = namingEnumeration.next();
                                String key = attr.getID();
                                if (attr.size() == 1) {
                                    map.put(key, attr.get());
                                } else {
                                    List<Object> values = new ArrayList<>();
                                    for (int i = 0; i < attr.size(); i++) {
                                        values.add(attr.get(i));
                                    }
                                    map.put(key, values);
                                }
                            }
                            for (Map.Entry<String, Object> entry : map.entrySet()) {
                                if ("memberUid".equals(entry.getKey())) {
                                    Object value = entry.getValue();
                                    if (value instanceof List) {
                                        list.addAll((List<String>) value);
                                    } else {
                                        list.add((String) value);
                                    }

                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.WARNING, e.getMessage(), e);
                    }
        });
        return list;
    }

    @Override
    public List<String> getGroups(String isil) {
        List<String> groups = new ArrayList<>();
        search(settings.get("ldap.getgroups.basedn"),
                SearchScope.valueOf(settings.get("ldap.getgroups.scope").toUpperCase()),
                String.format(settings.get("ldap.getgroups.filter"), escapeFilterValue(isil)), results -> {
                    try {
                        while (results != null && results.hasMore()) {
                            SearchResult sr = results.next();
                            String dn = sr.getNameInNamespace();
                            Attributes attrs = sr.getAttributes();
                            NamingEnumeration<? extends Attribute> namingEnumeration = attrs.getAll();
                            Map<String, Object> map = new LinkedHashMap<>();
                            map.put("dn", dn);
                            while (namingEnumeration.hasMore()) {
                                Attribute attr = namingEnumeration.next();
                                String key = attr.getID();
                                if (attr.size() == 1) {
                                    map.put(key, attr.get());
                                } else {
                                    List<Object> values = new ArrayList<>();
                                    for (int i = 0; i < attr.size(); i++) {
                                        values.add(attr.get(i));
                                    }
                                    map.put(key, values);
                                }
                            }
                            for (Map.Entry<String, Object> entry : map.entrySet()) {
                                if ("cn".equals(entry.getKey())) {
                                    Object value = entry.getValue();
                                    if (value instanceof List) {
                                        groups.addAll((List<String>) value);
                                    } else {
                                        groups.add((String) value);
                                    }
                                } else if ("description".equals(entry.getKey())) {
                                    Map<String, Object> description = XContentHelper.convertToMap((String) entry.getValue());
                                    if (description.containsKey("role")) {
                                        Object value = description.get("role");
                                        if (value instanceof Iterable) {
                                            for (String s : (Iterable<String>) value) {
                                                groups.add(s);
                                            }
                                        } else {
                                            groups.add((String) value);
                                        }
                                    }
                                } else if ("role".equals(entry.getKey())) {
                                    Object value = entry.getValue();
                                    if (value instanceof Iterable) {
                                        for (String s : (Iterable<String>) value) {
                                            groups.add(s);
                                        }
                                    } else {
                                        groups.add((String) value);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.WARNING, e.getMessage(), e);
                    }
                });
        return groups;
    }

    /**
     * Escapes the special characters of an LDAP search filter value (RFC 4515).
     */
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\u0000':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private void search(String base,
                        SearchScope scope,
                        String filter,
                        Consumer<NamingEnumeration<SearchResult>> consumer) {
        String url = settings.get("ldap.url");
        String bindUser = settings.get("ldap.user");
        String bindPassword = settings.get("ldap.password");
        LdapContext ctx = null;
        try {
            ctx = new InitialLdapContext(createEnvironment(url, bindUser, bindPassword), null);
            Search search = new Search(base, scope, filter);
            NamingEnumeration<SearchResult> results = ctx.search(search.getBase(), search.getFilter(),
                    null, search.getSearchControls());
            consumer.accept(results);
            results.close();
        } catch (CommunicationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (NamingException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
        } finally {
            try {
                if (ctx != null) {
                    ctx.close();
                }
            } catch (NamingException e) {
                logger.log(Level.FINEST, e.getMessage(), e);
            }
        }
    }

    private static Properties createEnvironment(String url, String bindUser, String bindPassword) {
        Properties env = new Properties();
        env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.setProperty(Context.PROVIDER_URL, url);
        if (bindUser != null) {
            env.setProperty(Context.SECURITY_PRINCIPAL, bindUser);
            env.setProperty(Context.SECURITY_CREDENTIALS, bindPassword);
        }
        return env;
    }

    @Override
    public void close() {
    }

    private static class Search {

        final static int DEFAULT_TIME_LIMIT = 5000;

        final static int DEFAULT_COUNT_LIMIT = 20000;

        private final SearchControls searchControls;

        private final String base;

        private final String filter;

        Search(String base, SearchScope scope, String filter) {
            this(base, scope, filter, DEFAULT_TIME_LIMIT, DEFAULT_COUNT_LIMIT);
        }

        Search(String base, SearchScope scope, String filter, int timeLimit, int countLimit) {
            this.base = base;
            this.filter = filter;
            this.searchControls = getSearchControls(scope, timeLimit, countLimit);
        }

        String getBase() {
            return base;
        }

        String getFilter() {
            return filter;
        }

        SearchControls getSearchControls() {
            return searchControls;
        }

        private SearchControls getSearchControls(SearchScope searchScope, int timeLimit, int countLimit) {
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(searchScope.getValue());
            searchControls.setReturningObjFlag(true);
            searchControls.setTimeLimit(timeLimit);
            searchControls.setCountLimit(countLimit);
            return searchControls;
        }
    }

    private enum SearchScope {
        BASE(SearchControls.OBJECT_SCOPE),
        ONE(SearchControls.ONELEVEL_SCOPE),
        SUB(SearchControls.SUBTREE_SCOPE);

        private final int value;

        SearchScope(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
