package net.renvezo.galaxyservicepanel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Service Mode's lines as rows: menu entries, label and value pairs, and the radio section each
 * line belongs to.
 */
public final class DiagnosticDocument {
    public enum Section { SELECTION, CONNECTION, LTE, NR, DETAILS }

    public record Value(String label, String text) {}

    public record Row(
            int sourceIndex,
            String raw,
            String text,
            String menuKey,
            Section section,
            List<Value> values) {}

    // "[1] BASIC INFORMATION": a key of letters or digits, then the title.
    private static final Pattern MENU = Pattern.compile("\\[([A-Za-z0-9]+)\\]\\s*(.*)");
    // A pair starts wherever a word followed by ':' starts; the first label also takes the words
    // before it, except the technology word that opens a section.
    private static final Pattern LABEL = Pattern.compile("(?<!\\S)([A-Za-z][A-Za-z0-9_/-]*):");
    private static final Pattern NUMBER = Pattern.compile("[0-9]+");

    private DiagnosticDocument() {}

    public static List<Row> parse(List<String> source) {
        List<Row> rows = new ArrayList<>();
        // Lines above the first technology line are CONNECTION.
        Section current = Section.CONNECTION;
        boolean technologySeen = false;
        for (int index = 0; index < source.size(); index++) {
            String raw = source.get(index);
            if (TextCompatibility.INSTANCE.isBlank(raw)) continue;
            String text = TextCompatibility.INSTANCE.strip(raw);
            Matcher menu = MENU.matcher(text);
            if (menu.matches()) {
                rows.add(new Row(index, raw, TextCompatibility.INSTANCE.strip(menu.group(2)),
                        menu.group(1), Section.SELECTION, List.of()));
                continue;
            }
            String first = TextCompatibility.INSTANCE.split(text, "\\s+")[0];
            Section technology = technology(first);
            List<Value> values = values(text, technology == null ? 0 : first.length());
            if (technology != null) {
                technologySeen = true;
                current = technology;
            } else if (technologySeen && values.isEmpty()) {
                // A heading starts DETAILS for itself and the lines below it.
                current = Section.DETAILS;
            }
            rows.add(new Row(index, raw, text, "", current, values));
        }
        return rows;
    }

    /**
     * "LTE B3 · NR n78": each technology on screen with the first band of its section.
     */
    public static String summary(List<Row> rows) {
        Map<Section, String> bands = new LinkedHashMap<>();
        for (Row row : rows) {
            if (row.section() != Section.LTE && row.section() != Section.NR) continue;
            String band = bands.get(row.section());
            if (band != null && !band.isEmpty()) continue;
            bands.put(row.section(), "");
            for (Value value : row.values()) {
                if (!value.label().equalsIgnoreCase("BAND")) continue;
                Matcher number = NUMBER.matcher(value.text());
                if (number.find()) {
                    bands.put(row.section(), (row.section() == Section.LTE ? "B" : "n") + number.group());
                }
                break;
            }
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Section, String> entry : bands.entrySet()) {
            String name = entry.getKey() == Section.LTE ? "LTE" : "NR";
            parts.add(entry.getValue().isEmpty() ? name : name + " " + entry.getValue());
        }
        return String.join(" · ", parts);
    }

    private static Section technology(String word) {
        if (word.equals("LTE")) return Section.LTE;
        if (word.equals("NR") || word.equals("NR5G") || word.equals("5G")) return Section.NR;
        return null;
    }

    private static List<Value> values(String text, int from) {
        List<Value> values = new ArrayList<>();
        Matcher label = LABEL.matcher(text);
        if (!label.find()) return values;
        String name = TextCompatibility.INSTANCE.strip(text.substring(from, label.end() - 1));
        while (true) {
            int start = label.end();
            boolean more = label.find();
            int end = more ? label.start() : text.length();
            values.add(new Value(name, TextCompatibility.INSTANCE.strip(text.substring(start, end))));
            if (!more) return values;
            name = label.group(1);
        }
    }
}
