/*
 * Stand-in for the handheld UHF reader, for Robolectric runs and tests (not part of the app).
 * The reader's side of the line protocol, apart from any transport: it parses a command
 * line, keeps the reader's stored settings, and computes the reply lines from them and from the field that the
 * run or test sets up in StandInReader. Not thread-safe: StandInReader calls it under its own lock.
 */
package standin.reader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ReaderLines {

    // Option prefixes and their values: "t" on|off, "a..b" a whole number in range, "x|y" one of the codes,
    // "h" hex digits, "q" quoted text, "" no value
    private static final String COMMAND = "pr=t x=t n=t ";
    private static final String ANTENNA = "o=2..30 ";
    private static final String RESPONSE = "dt=t al=t ";
    private static final String MASK = "sb=epc|tid|usr|res sd=h sl=0..4096 so=0..4096 ";

    private static final Map<String, Map<String, String>> OPTIONS = new HashMap<>();
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        command(".iv", COMMAND + ANTENNA + RESPONSE + MASK + "r=t io=t qa=fix|dyn qv=0..15 qt=a|b sa=0..7",
                "-o30-roff-ioon-qadyn-qv4-qta-sa0");
        command(".ft", COMMAND + ANTENNA + RESPONSE + MASK
                + "r=t ip=t ie=t l=low|med|hig st=art|op me=t gl=t to=t t1=0..90 t2=0..90 t3=0..90",
                "-o30-roff-ipoff-ieon-meoff");
        command(".it", COMMAND + RESPONSE + "tt=t", "-ttoff");
        command(".sa", COMMAND + "sp=off|inv|bar|fnd dp=off|inv|bar|fnd as=t", "-spinv-dpbar-asoff");
        command(".ar", COMMAND + "fi=0..1 d=yes ra= wa=q", null);
        for (String name : new String[] {".vr", ".bl", ".dt", ".bc", ".ss", ".sl", ".fd", ".ab"}) {
            command(name, COMMAND, null);
        }
    }

    private static void command(String name, String options, String defaults) {
        Map<String, String> types = new HashMap<>();
        for (String option : options.trim().split(" ")) {
            String[] parts = option.split("=", -1);
            types.put(parts[0], parts[1]);
        }
        OPTIONS.put(name, types);
        if (defaults != null) {
            DEFAULTS.put(name, defaults);
        }
    }

    private final StandInReader mReader;
    private final Map<String, Map<String, String>> mStored = new HashMap<>();
    private final Map<Integer, String> mAutorunFiles = new HashMap<>();
    private String mSwitchState = "off";

    ReaderLines(StandInReader reader) {
        mReader = reader;
        factoryDefaults();
    }

    private void factoryDefaults() {
        for (Map.Entry<String, String> entry : DEFAULTS.entrySet()) {
            mStored.put(entry.getKey(), parseOptions(entry.getValue(), OPTIONS.get(entry.getKey())));
        }
    }

    /** Answers one command line (trimmed, not blank): the response start, its lines, then OK: or ER:. */
    void handle(String line, List<String> out) {
        out.add("CS: " + line);
        String error = run(line, out);
        out.add(error == null ? "OK:" : "ER: " + error);
    }

    /** @return null on success, else the error code */
    private String run(String line, List<String> out) {
        if (line.startsWith(">")) {
            return passThrough(line.substring(1).trim(), out);
        }
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String text = space < 0 ? "" : line.substring(space + 1);
        if (".wa".equals(name)) {
            writeAutorun(0, text.trim());
            return null;
        }
        if (!OPTIONS.containsKey(name)) {
            return "001";
        }
        Map<String, String> given = parseOptions(text, OPTIONS.get(name));
        if (given == null) {
            return "002";
        }
        Map<String, String> params = new LinkedHashMap<>();
        if (DEFAULTS.containsKey(name)) {
            params.putAll("on".equals(given.get("x"))
                    ? parseOptions(DEFAULTS.get(name), OPTIONS.get(name)) : mStored.get(name));
        }
        for (Map.Entry<String, String> option : given.entrySet()) {
            if (!Arrays.asList("pr", "x", "n").contains(option.getKey())) {
                params.put(option.getKey(), option.getValue());
            }
        }
        int maskLength = number(params, "sl", 0);
        if (maskLength > 0 && (!params.containsKey("sd") || params.get("sd").length() * 4 < maskLength)) {
            return "002";
        }
        if (DEFAULTS.containsKey(name)) {
            mStored.put(name, params);
        }
        if ("on".equals(given.get("pr"))) {
            StringBuilder echo = new StringBuilder();
            for (Map.Entry<String, String> option : params.entrySet()) {
                echo.append('-').append(option.getKey()).append(option.getValue());
            }
            out.add(echo.length() == 0 ? "PR:" : "PR: " + echo);
        }
        if ("on".equals(given.get("n"))) {
            return null;
        }
        switch (name) {
            case ".iv":
                return inventory(params, out);
            case ".ft":
                return "op".equals(given.get("st")) ? null : findTag(params, out);
            case ".it":
                return inventoryHfLf(params, out);
            case ".vr":
                String serial = mReader.mSerialNumber;
                out.addAll(Arrays.asList("MF: Stand-in", "US: " + serial, "RS: R" + serial, "AS: A" + serial,
                        "FW: 1.2.0", "BV: 1.0.0", "RF: 1.1.0", "RB: 1.0.0", "BA: " + mReader.mBluetoothAddress));
                return null;
            case ".bl":
                out.add("BP: " + mReader.mBatteryLevel + "%");
                return null;
            case ".dt":
                out.add("DT: " + now());
                return null;
            case ".bc":
                if (mReader.mBarcodeInView == null) {
                    return "006";
                }
                out.add("BC: " + mReader.mBarcodeInView);
                return null;
            case ".ss":
                out.add("SW: " + mSwitchState);
                return null;
            case ".fd":
                factoryDefaults();
                return null;
            case ".ar":
                return autorun(params, out);
            default:
                // .sa (stored above), .sl, .ab
                return null;
        }
    }

    // region Options

    /** Splits the text after the command name on '-' outside double quotes; null if an option is unknown or bad. */
    private static Map<String, String> parseOptions(String text, Map<String, String> types) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        for (char c : (text + "-").toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == '-' && !quoted) {
                if (!token.toString().trim().isEmpty()) {
                    tokens.add(token.toString().trim());
                }
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
        Map<String, String> options = new LinkedHashMap<>();
        for (String option : tokens) {
            String prefix = null;
            for (String candidate : types.keySet()) {
                if (option.startsWith(candidate) && (prefix == null || candidate.length() > prefix.length())) {
                    prefix = candidate;
                }
            }
            if (prefix == null || !isValid(option.substring(prefix.length()), types.get(prefix))) {
                return null;
            }
            options.put(prefix, option.substring(prefix.length()));
        }
        return options;
    }

    private static boolean isValid(String value, String type) {
        switch (type) {
            case "t":
                return value.equals("on") || value.equals("off");
            case "h":
                return value.matches("[0-9A-Fa-f]+");
            case "q":
                return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"");
            default:
                break;
        }
        if (type.contains("..")) {
            String[] range = type.split("\\.\\.");
            try {
                int number = Integer.parseInt(value);
                return number >= Integer.parseInt(range[0]) && number <= Integer.parseInt(range[1]);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return Arrays.asList(type.split("\\|")).contains(value);
    }

    private static int number(Map<String, String> params, String key, int fallback) {
        return params.containsKey(key) ? Integer.parseInt(params.get(key)) : fallback;
    }

    private static boolean isOn(Map<String, String> params, String key) {
        return "on".equals(params.get(key));
    }

    // endregion

    // region Radio

    /** The tag's RSSI at the command's output power, or null when it is too weak to answer. */
    private static Integer rssi(StandInReader.Tag tag, Map<String, String> params) {
        if (tag.mEpc == null) {
            return null;
        }
        int rssi = tag.mStrength - (30 - number(params, "o", 30));
        return rssi >= -80 ? rssi : null;
    }

    /** Whether the tag's memory matches the select mask (bank, offset, length, data); true with no mask. */
    private static boolean matchesMask(StandInReader.Tag tag, Map<String, String> params) {
        int length = number(params, "sl", 0);
        if (length == 0) {
            return true;
        }
        if (!"epc".equals(params.containsKey("sb") ? params.get("sb") : "epc")) {
            return false;
        }
        String bank = epcBank(tag.mEpc);
        int offset = number(params, "so", 0);
        if (offset + length > bank.length() * 4) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (bit(bank, offset + i) != bit(params.get("sd"), i)) {
                return false;
            }
        }
        return true;
    }

    private static int bit(String hex, int index) {
        return (Character.digit(hex.charAt(index / 4), 16) >> (3 - index % 4)) & 1;
    }

    /** EPC bank as hex: stored CRC-16, PC (EPC length in words), then the EPC. */
    private static String epcBank(String epc) {
        StringBuilder body = new StringBuilder(epc.toUpperCase(Locale.US));
        while (body.length() % 4 != 0) {
            body.append('0');
        }
        body.insert(0, String.format(Locale.US, "%04X", (body.length() / 4) << 11));
        int crc = 0xFFFF;
        for (int i = 0; i < body.length(); i += 2) {
            crc ^= Integer.parseInt(body.substring(i, i + 2), 16) << 8;
            for (int b = 0; b < 8; b++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        return String.format(Locale.US, "%04X", ~crc & 0xFFFF) + body;
    }

    /** Gen2 Select: whether the tag's inventoried flag ends at B (it starts at A) after the action. */
    private static boolean selectsB(boolean matches, int action) {
        // Actions 0-7: a matching tag goes to B for 3, 4 and 5, a tag that does not match for 0, 2 and 7
        return (matches ? "00011100" : "10100001").charAt(action) == '1';
    }

    private String inventory(Map<String, String> params, List<String> out) {
        List<String> lines = new ArrayList<>();
        boolean useSelect = "off".equals(params.get("io"));
        for (StandInReader.Tag tag : mReader.mTags) {
            Integer rssi = rssi(tag, params);
            if (rssi == null || (useSelect && selectsB(matchesMask(tag, params), number(params, "sa", 0))
                    != "b".equals(params.get("qt")))) {
                continue;
            }
            lines.add("EP: " + tag.mEpc);
            if (isOn(params, "r")) {
                lines.add("RI: " + rssi);
            }
        }
        return report(params, lines, out);
    }

    private String findTag(Map<String, String> params, List<String> out) {
        List<String> lines = new ArrayList<>();
        int maskLength = number(params, "sl", 0);
        for (StandInReader.Tag tag : mReader.mTags) {
            Integer rssi = rssi(tag, params);
            if (rssi == null || !matchesMask(tag, params)
                    || (isOn(params, "me") && maskLength > 0 && tag.mEpc.length() * 4 != maskLength)) {
                continue;
            }
            if (!"off".equals(params.get("ie"))) {
                lines.add("EP: " + tag.mEpc);
            }
            if (isOn(params, "r")) {
                lines.add("RI: " + rssi);
            }
            if (isOn(params, "ip")) {
                lines.add("RP: " + Math.max(0, Math.min(100, (rssi + 80) * 100 / 50)));
            }
        }
        return report(params, lines, out);
    }

    private String inventoryHfLf(Map<String, String> params, List<String> out) {
        List<String> lines = new ArrayList<>();
        for (StandInReader.Tag tag : mReader.mTags) {
            if (tag.mHfLfId == null) {
                continue;
            }
            if (isOn(params, "tt")) {
                lines.add("ID: " + tag.mHfLfTypeCode + tag.mHfLfId);
                lines.add("TT: " + tag.mHfLfTypeName);
            } else {
                lines.add("ID: " + tag.mHfLfId);
            }
        }
        return report(params, lines, out);
    }

    private static String report(Map<String, String> params, List<String> lines, List<String> out) {
        if (lines.isEmpty()) {
            return "005";
        }
        if (isOn(params, "dt")) {
            out.add("DT: " + now());
        }
        out.addAll(lines);
        return null;
    }

    /** RF pass-through: the first HF/LF tag in the field answers with its identity. */
    private String passThrough(String hex, List<String> out) {
        if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]+")) {
            return "002";
        }
        for (StandInReader.Tag tag : mReader.mTags) {
            if (tag.mHfLfId != null) {
                out.add("<" + tag.mHfLfId);
                return null;
            }
        }
        return "005";
    }

    // endregion

    // region Autorun file

    private void writeAutorun(int index, String line) {
        if (line.isEmpty()) {
            mAutorunFiles.remove(index);
        } else {
            mAutorunFiles.put(index, line);
        }
    }

    private String autorun(Map<String, String> params, List<String> out) {
        int index = number(params, "fi", 0);
        if (params.containsKey("d")) {
            mAutorunFiles.remove(index);
        }
        if (params.containsKey("wa")) {
            writeAutorun(index, params.get("wa").substring(1, params.get("wa").length() - 1).trim());
        }
        String file = mAutorunFiles.get(index);
        if (params.containsKey("ra")) {
            out.add("AB:");
            if (file != null) {
                out.add(file);
            }
            out.add("AE:");
        }
        return null;
    }

    // endregion

    // region Trigger and imager

    void pressTrigger(List<String> out) {
        mSwitchState = "single";
        Map<String, String> switchSettings = mStored.get(".sa");
        if (isOn(switchSettings, "as")) {
            out.add("SW: single");
        }
        String action = switchSettings.get("sp");
        if (!"off".equals(action)) {
            handle("inv".equals(action) ? ".iv" : "bar".equals(action) ? ".bc" : ".ft", out);
        }
    }

    void releaseTrigger(List<String> out) {
        mSwitchState = "off";
        if (isOn(mStored.get(".sa"), "as")) {
            out.add("SW: off");
        }
    }

    static void barcodeScanned(String data, List<String> out) {
        out.add("CS: .bc");
        out.add("BC: " + data);
        out.add("OK:");
    }

    // endregion

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }
}
