// Part of the stand-in zone server (see ZoneServer): builds the files the zone server sends to the
// app - SQLite databases from schema.sql and rows, gzip and zip archives - and reads multipart
// uploads.
package zoneserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ZoneFiles {

    /** A column of a zone table; pk is its position in the primary key, 0 when not part of it. */
    static final class Column {
        final String name;
        final String type;
        final int pk;

        Column(String name, String type, int pk) {
            this.name = name;
            this.type = type;
            this.pk = pk;
        }
    }

    /** The statements that create the zone database: schema.sql plus the applied schema updates. */
    final List<String> ddl;
    /** Tables of the zone database with their columns in order, read back from SQLite. */
    final Map<String, List<Column>> tables = new LinkedHashMap<>();

    ZoneFiles(List<String> ddl) throws SQLException {
        this.ddl = ddl;
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement st = c.createStatement()) {
            for (String sql : ddl) {
                st.execute(sql);
            }
            List<String> names = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("SELECT name FROM sqlite_master WHERE type='table' ORDER BY rowid")) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
            for (String name : names) {
                List<Column> cols = new ArrayList<>();
                try (ResultSet rs = st.executeQuery("PRAGMA table_info(\"" + name + "\")")) {
                    while (rs.next()) {
                        cols.add(new Column(rs.getString("name"), rs.getString("type"), rs.getInt("pk")));
                    }
                }
                tables.put(name.toLowerCase(), cols);
            }
        }
    }

    /** Splits SQL text into statements at semicolons that end a line; "--" lines are dropped. */
    static List<String> statements(String sql) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String line : sql.split("\r?\n")) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("--")) {
                continue;
            }
            cur.append(line).append('\n');
            if (t.endsWith(";")) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            }
        }
        if (cur.toString().trim().length() > 0) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    /**
     * Builds a SQLite file with the zone schema, the extra statements and the rows, and returns its
     * bytes. Rows are keyed by table name; only columns the table has are written.
     */
    byte[] buildDatabase(List<String> extraDdl, Map<String, List<Map<String, Object>>> rows) throws IOException, SQLException {
        List<String> all = new ArrayList<>(ddl);
        all.addAll(extraDdl);
        return buildDatabaseFrom(all, rows);
    }

    /** Builds a SQLite file from the given statements only (no zone schema) and the rows. */
    static byte[] buildDatabaseFrom(List<String> statements, Map<String, List<Map<String, Object>>> rows) throws IOException, SQLException {
        Path file = Files.createTempFile("zoneserver", ".db");
        try {
            Files.delete(file);
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file)) {
                try (Statement st = c.createStatement()) {
                    for (String sql : statements) {
                        st.execute(sql);
                    }
                }
                c.setAutoCommit(false);
                for (Map.Entry<String, List<Map<String, Object>>> e : rows.entrySet()) {
                    insertRows(c, e.getKey(), e.getValue());
                }
                c.commit();
            }
            return Files.readAllBytes(file);
        } finally {
            Files.deleteIfExists(file);
        }
    }

    private static void insertRows(Connection c, String table, List<Map<String, Object>> rows) throws SQLException {
        List<String> have = new ArrayList<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(\"" + table + "\")")) {
            while (rs.next()) {
                have.add(rs.getString("name"));
            }
        }
        for (Map<String, Object> row : rows) {
            List<String> cols = new ArrayList<>();
            List<Object> vals = new ArrayList<>();
            for (String col : have) {
                for (Map.Entry<String, Object> v : row.entrySet()) {
                    if (v.getKey().equalsIgnoreCase(col)) {
                        cols.add("\"" + col + "\"");
                        vals.add(v.getValue());
                        break;
                    }
                }
            }
            if (cols.isEmpty()) {
                continue;
            }
            String sql = "INSERT OR REPLACE INTO \"" + table + "\" (" + String.join(",", cols) + ") VALUES ("
                    + String.join(",", java.util.Collections.nCopies(cols.size(), "?")) + ")";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; i < vals.size(); i++) {
                    ps.setObject(i + 1, vals.get(i));
                }
                ps.executeUpdate();
            }
        }
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    /** A zip archive of the entries, by path inside the archive. */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** A file part of a multipart/form-data body. */
    static final class Part {
        final String name;
        final String fileName;
        final byte[] data;

        Part(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }
    }

    /** The parts of a multipart/form-data body with the boundary from its Content-Type. */
    static List<Part> multipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = contentType.substring(b + 9).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delim, headerEnd + 4);
            int end = next < 0 ? body.length : next;
            // the data ends before the CRLF that precedes the next delimiter
            if (end - 2 >= headerEnd + 4 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(end, headerEnd + 4));
            parts.add(new Part(headerValue(headers, "name"), headerValue(headers, "filename"), data));
            pos = next;
        }
        return parts;
    }

    private static String headerValue(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
