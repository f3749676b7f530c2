/*
 * Part of the stand-in for the maker's Z39.50 client (org.obtedex.z3950.client), which cannot be
 * had and has no counterpart on Maven Central: written here from its callers.
 */
package org.obtedex.z3950.client;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * BER (ASN.1 basic encoding rules) for the Z39.50 APDUs: writing with definite lengths, reading
 * definite and indefinite lengths.
 */
final class Ber {

    static final int UNIVERSAL = 0x00;

    static final int CONTEXT = 0x80;

    private Ber() {
    }

    /**
     * An element read: its class, whether it is constructed, its tag number, and its content or
     * children.
     */
    static final class Node {

        final int tagClass;

        final boolean constructed;

        final int tag;

        final byte[] content;

        final List<Node> children;

        Node(int tagClass, boolean constructed, int tag, byte[] content, List<Node> children) {
            this.tagClass = tagClass;
            this.constructed = constructed;
            this.tag = tag;
            this.content = content;
            this.children = children;
        }

        boolean is(int tagClass, int tag) {
            return this.tagClass == tagClass && this.tag == tag;
        }

        /**
         * The first child with this context tag, or null.
         */
        Node child(int contextTag) {
            for (Node node : children) {
                if (node.is(CONTEXT, contextTag)) {
                    return node;
                }
            }
            return null;
        }

        /**
         * The first element with this class and tag, searched depth first, or null.
         */
        Node find(int tagClass, int tag) {
            if (is(tagClass, tag)) {
                return this;
            }
            for (Node node : children) {
                Node found = node.find(tagClass, tag);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        long integer() {
            return content.length == 0 ? 0 : new BigInteger(content).longValue();
        }

        boolean bool() {
            return content.length > 0 && content[0] != 0;
        }

        /**
         * The bytes of a primitive element, or of the primitive parts of a constructed one.
         */
        byte[] bytes() {
            if (!constructed) {
                return content;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Node node : children) {
                out.writeBytes(node.bytes());
            }
            return out.toByteArray();
        }
    }

    /**
     * Reads one element, or returns null at the end of the stream before it.
     */
    static Node read(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) {
            return null;
        }
        return read(in, first);
    }

    private static Node read(InputStream in, int first) throws IOException {
        int tagClass = first & 0xC0;
        boolean constructed = (first & 0x20) != 0;
        int tag = first & 0x1F;
        if (tag == 0x1F) {
            tag = 0;
            int b;
            do {
                b = next(in);
                tag = (tag << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
        }
        int lengthByte = next(in);
        if (lengthByte == 0x80) {
            // indefinite length: children up to the end-of-contents octets
            List<Node> children = new ArrayList<>();
            while (true) {
                int b = next(in);
                if (b == 0) {
                    next(in);
                    break;
                }
                children.add(read(in, b));
            }
            return new Node(tagClass, true, tag, new byte[0], children);
        }
        int length = lengthByte;
        if ((lengthByte & 0x80) != 0) {
            length = 0;
            for (int i = 0; i < (lengthByte & 0x7F); i++) {
                length = (length << 8) | next(in);
            }
        }
        byte[] content = in.readNBytes(length);
        if (content.length < length) {
            throw new EOFException("truncated BER element");
        }
        List<Node> children = new ArrayList<>();
        if (constructed) {
            InputStream contentStream = new java.io.ByteArrayInputStream(content);
            Node child;
            while ((child = read(contentStream)) != null) {
                children.add(child);
            }
        }
        return new Node(tagClass, constructed, tag, content, children);
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("end of stream inside a BER element");
        }
        return b;
    }

    /**
     * Writes an element with a definite length.
     */
    static byte[] element(int tagClass, boolean constructed, int tag, byte[]... contents) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int first = tagClass | (constructed ? 0x20 : 0);
        if (tag < 0x1F) {
            out.write(first | tag);
        } else {
            out.write(first | 0x1F);
            int shift = 28;
            while (shift > 0 && (tag >> shift) == 0) {
                shift -= 7;
            }
            for (; shift > 0; shift -= 7) {
                out.write(0x80 | ((tag >> shift) & 0x7F));
            }
            out.write(tag & 0x7F);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] content : contents) {
            body.writeBytes(content);
        }
        int length = body.size();
        if (length < 0x80) {
            out.write(length);
        } else {
            byte[] bytes = BigInteger.valueOf(length).toByteArray();
            int start = bytes[0] == 0 ? 1 : 0;
            out.write(0x80 | (bytes.length - start));
            out.write(bytes, start, bytes.length - start);
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    static byte[] sequence(int tag, byte[]... contents) {
        return element(CONTEXT, true, tag, contents);
    }

    static byte[] integer(int tag, long value) {
        return element(CONTEXT, false, tag, BigInteger.valueOf(value).toByteArray());
    }

    static byte[] bool(int tag, boolean value) {
        return element(CONTEXT, false, tag, new byte[] { (byte) (value ? 0xFF : 0x00) });
    }

    static byte[] string(int tag, String value, Charset charset) {
        return element(CONTEXT, false, tag, value.getBytes(charset));
    }

    static byte[] bits(int tag, int... set) {
        byte[] bytes = new byte[3];
        bytes[0] = 0;
        for (int bit : set) {
            bytes[1 + bit / 8] |= (byte) (0x80 >> (bit % 8));
        }
        return element(CONTEXT, false, tag, bytes);
    }

    /**
     * An object identifier in dotted form, such as "1.2.840.10003.3.1".
     */
    static byte[] oid(int tagClass, int tag, String dotted) {
        String[] parts = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
        for (int i = 2; i < parts.length; i++) {
            long value = Long.parseLong(parts[i]);
            int shift = 63 - Long.numberOfLeadingZeros(Math.max(value, 1));
            shift -= shift % 7;
            for (; shift > 0; shift -= 7) {
                out.write((int) (0x80 | ((value >> shift) & 0x7F)));
            }
            out.write((int) (value & 0x7F));
        }
        return element(tagClass, false, tag, out.toByteArray());
    }
}
