/*
 * Stand-in for the maker's Z39.50 client (org.obtedex.z3950.client), which cannot be had and has no
 * counterpart on Maven Central: written here from its callers. BER over TCP: init, search with a
 * type-1 query parsed from PQF or a type-104 CQL query, present.
 */
package org.obtedex.z3950.client;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A Z39.50 client for one server and its databases. The connection is opened by the first search
 * and kept; a diagnostic of the server is thrown as an IOException.
 */
public class DefaultClient implements AutoCloseable {

    private static final String BIB1 = "1.2.840.10003.3.1";

    private static final String CQL = "1.2.840.10003.16.2";

    private static final Map<String, String> SYNTAXES = Map.of("usmarc", "1.2.840.10003.5.10",
            "marc21", "1.2.840.10003.5.10", "mab", "1.2.840.10003.5.16", "xml", "1.2.840.10003.5.109.10",
            "sutrs", "1.2.840.10003.5.101");

    private final Builder builder;

    private final Charset charset;

    private Socket socket;

    private InputStream in;

    private OutputStream out;

    private DefaultClient(Builder builder) {
        this.builder = builder;
        this.charset = builder.encoding != null ? Charset.forName(builder.encoding) : StandardCharsets.UTF_8;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Searches with a CQL query and hands the records from offset on, at most size, to the record
     * listener.
     *
     * @return the hit count
     */
    public synchronized long searchCQL(String query, int offset, int size,
                                       SearchListener searchListener, RecordListener recordListener) throws IOException {
        byte[] external = Ber.element(Ber.CONTEXT, true, 104, Ber.oid(Ber.UNIVERSAL, 6, CQL),
                Ber.element(Ber.CONTEXT, true, 0, Ber.element(Ber.UNIVERSAL, false, 27, query.getBytes(charset))));
        return search(external, offset, size, searchListener, recordListener);
    }

    /**
     * Searches with a PQF query and hands the records from offset on, at most size, to the record
     * listener.
     *
     * @return the hit count
     */
    public synchronized long searchPQF(String query, int offset, int size,
                                       SearchListener searchListener, RecordListener recordListener) throws IOException {
        byte[] rpn = Ber.sequence(1, Ber.oid(Ber.UNIVERSAL, 6, BIB1), new PQF(query).structure());
        return search(rpn, offset, size, searchListener, recordListener);
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
            socket = null;
        }
    }

    private long search(byte[] query, int offset, int size, SearchListener searchListener,
                        RecordListener recordListener) throws IOException {
        long start = System.currentTimeMillis();
        try {
            connect();
            List<byte[]> databases = new ArrayList<>();
            for (String database : builder.databases) {
                databases.add(Ber.string(105, database, charset));
            }
            Ber.Node response = exchange(Ber.sequence(22,
                    Ber.integer(13, 0), Ber.integer(14, 1), Ber.integer(15, 0), Ber.bool(16, true),
                    Ber.string(17, builder.resultSetName, charset),
                    Ber.sequence(18, databases.toArray(new byte[0][])),
                    Ber.sequence(21, query)), 23);
            diagnostic(response);
            long total = response.child(23).integer();
            int status = response.child(22).bool() ? 0 : 1;
            int count = (int) Math.max(0, Math.min(size, total - offset));
            if (count > 0) {
                Ber.Node present = exchange(Ber.sequence(24,
                        Ber.string(31, builder.resultSetName, charset),
                        Ber.integer(30, offset + 1L),
                        Ber.integer(29, count),
                        Ber.sequence(19, Ber.string(0, builder.elementSetName, charset)),
                        Ber.oid(Ber.CONTEXT, 104, syntax())), 25);
                diagnostic(present);
                List<Ber.Node> records = new ArrayList<>();
                collect(present, records);
                searchListener.onSearch(status, total, records.size(), System.currentTimeMillis() - start);
                for (int i = 0; i < records.size(); i++) {
                    recordListener.onRecord(new Record(offset + i + 1, data(records.get(i))));
                }
            } else {
                searchListener.onSearch(status, total, 0, System.currentTimeMillis() - start);
            }
            return total;
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    private void connect() throws IOException {
        if (socket != null) {
            return;
        }
        socket = new Socket();
        socket.connect(new InetSocketAddress(builder.host, builder.port), 10000);
        socket.setSoTimeout(60000);
        in = new BufferedInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        List<byte[]> init = new ArrayList<>(List.of(Ber.bits(3, 0, 1, 2), Ber.bits(4, 0, 1),
                Ber.integer(5, 1 << 24), Ber.integer(6, 1 << 24)));
        if (builder.user != null) {
            init.add(Ber.sequence(7, Ber.element(Ber.UNIVERSAL, true, 16,
                    Ber.string(1, builder.user, charset), Ber.string(2, String.valueOf(builder.pass), charset))));
        }
        init.add(Ber.string(111, "interlibrary", charset));
        Ber.Node response = exchange(Ber.sequence(20, init.toArray(new byte[0][])), 21);
        Ber.Node result = response.child(12);
        if (result == null || !result.bool()) {
            throw new IOException("Z39.50 init refused by " + builder.host + ":" + builder.port);
        }
    }

    private Ber.Node exchange(byte[] request, int responseTag) throws IOException {
        out.write(request);
        out.flush();
        Ber.Node response = Ber.read(in);
        if (response == null || !response.is(Ber.CONTEXT, responseTag)) {
            throw new IOException("unexpected Z39.50 response: " + (response == null ? "closed" : response.tag));
        }
        return response;
    }

    /**
     * Throws the server's diagnostic (non-surrogate, or surrogate in a record) as an IOException.
     */
    private static void diagnostic(Ber.Node response) throws IOException {
        Ber.Node records = response.child(130) != null ? response.child(130) : response.child(205);
        Ber.Node surrogate = response.child(28) != null ? response.child(28).find(Ber.CONTEXT, 2) : null;
        Ber.Node diagnostic = records != null ? records : surrogate;
        if (diagnostic != null) {
            Ber.Node condition = diagnostic.find(Ber.UNIVERSAL, 2);
            Ber.Node addinfo = diagnostic.find(Ber.UNIVERSAL, 26) != null ?
                    diagnostic.find(Ber.UNIVERSAL, 26) : diagnostic.find(Ber.UNIVERSAL, 27);
            throw new IOException("Z39.50 diagnostic " + (condition != null ? condition.integer() : "?")
                    + (addinfo != null ? ": " + new String(addinfo.bytes(), StandardCharsets.UTF_8) : ""));
        }
    }

    /**
     * The retrieval records (EXTERNAL) of the response records.
     */
    private static void collect(Ber.Node response, List<Ber.Node> records) {
        Ber.Node responseRecords = response.child(28);
        if (responseRecords != null) {
            for (Ber.Node namePlusRecord : responseRecords.children) {
                Ber.Node external = namePlusRecord.find(Ber.UNIVERSAL, 8);
                if (external != null) {
                    records.add(external);
                }
            }
        }
    }

    /**
     * The record bytes of an EXTERNAL: octet-aligned, or the octet string of a single ASN.1 type.
     */
    private static byte[] data(Ber.Node external) {
        for (Ber.Node node : external.children) {
            if (node.is(Ber.CONTEXT, 1)) {
                return node.bytes();
            }
            if (node.is(Ber.CONTEXT, 0) && !node.children.isEmpty()) {
                return node.children.get(0).bytes();
            }
        }
        return new byte[0];
    }

    private String syntax() {
        String name = builder.preferredRecordSyntax != null ? builder.preferredRecordSyntax : "usmarc";
        return SYNTAXES.getOrDefault(name.toLowerCase(Locale.ROOT), name);
    }

    /**
     * A PQF query as a type-1 RPN structure: {@code @and}, {@code @or}, {@code @not},
     * {@code @attr [set] type=value}, {@code @attrset set}, quoted or plain terms.
     */
    private final class PQF {

        private final List<String> tokens = new ArrayList<>();

        private int pos;

        PQF(String query) {
            int i = 0;
            while (i < query.length()) {
                char c = query.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '"') {
                    StringBuilder sb = new StringBuilder("\"");
                    for (i++; i < query.length() && query.charAt(i) != '"'; i++) {
                        if (query.charAt(i) == '\\' && i + 1 < query.length()) {
                            i++;
                        }
                        sb.append(query.charAt(i));
                    }
                    tokens.add(sb.toString());
                    i++;
                } else {
                    int j = i;
                    while (j < query.length() && !Character.isWhitespace(query.charAt(j))) {
                        j++;
                    }
                    tokens.add(query.substring(i, j));
                    i = j;
                }
            }
        }

        byte[] structure() throws IOException {
            String token = next();
            switch (token) {
                case "@attrset":
                    next();
                    return structure();
                case "@and":
                case "@or":
                case "@not":
                    int op = "@and".equals(token) ? 0 : "@or".equals(token) ? 1 : 2;
                    return Ber.sequence(1, structure(), structure(),
                            Ber.sequence(46, Ber.element(Ber.CONTEXT, false, op)));
                default:
                    pos--;
                    return Ber.sequence(0, operand());
            }
        }

        private byte[] operand() throws IOException {
            List<byte[]> attributes = new ArrayList<>();
            while ("@attr".equals(peek())) {
                next();
                String attribute = next();
                if (!attribute.contains("=")) {
                    attribute = next();
                }
                String[] typeValue = attribute.split("=", 2);
                try {
                    attributes.add(Ber.element(Ber.UNIVERSAL, true, 16,
                            Ber.integer(120, Long.parseLong(typeValue[0])), Ber.integer(121, Long.parseLong(typeValue[1]))));
                } catch (NumberFormatException e) {
                    throw new IOException("bad PQF attribute: " + attribute, e);
                }
            }
            String term = next();
            term = term.startsWith("\"") ? term.substring(1) : term;
            return Ber.sequence(102, Ber.sequence(44, attributes.toArray(new byte[0][])),
                    Ber.string(45, term, charset));
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private String next() throws IOException {
            if (pos >= tokens.size()) {
                throw new IOException("incomplete PQF query: " + String.join(" ", tokens));
            }
            return tokens.get(pos++);
        }
    }

    public static class Builder {

        private String user;

        private String pass;

        private String host = "localhost";

        private int port = 210;

        private List<String> databases = List.of("Default");

        private String resultSetName = "default";

        private String elementSetName = "F";

        private String preferredRecordSyntax = "usmarc";

        private String encoding = "UTF-8";

        public Builder setUser(String user) {
            this.user = user;
            return this;
        }

        public Builder setPass(String pass) {
            this.pass = pass;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setDatabases(List<String> databases) {
            this.databases = databases;
            return this;
        }

        public Builder setResultSetName(String resultSetName) {
            if (resultSetName != null) {
                this.resultSetName = resultSetName;
            }
            return this;
        }

        public Builder setElementSetName(String elementSetName) {
            if (elementSetName != null) {
                this.elementSetName = elementSetName;
            }
            return this;
        }

        public Builder setPreferredRecordSyntax(String preferredRecordSyntax) {
            this.preferredRecordSyntax = preferredRecordSyntax;
            return this;
        }

        public Builder setEncoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        /**
         * The record format is the reader's concern (the services read it from their settings).
         */
        public Builder setFormat(String format) {
            return this;
        }

        /**
         * The record type is the reader's concern, as the format.
         */
        public Builder setType(String type) {
            return this;
        }

        public DefaultClient build() {
            return new DefaultClient(this);
        }
    }
}
