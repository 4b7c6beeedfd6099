package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.StubBackend.DMY;
import static stubserver.StubBackend.s;

/** Builds the stub backend's report files (CSV from the stored users, attendance and punches) and selfie images. */
final class Reports {
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    private Reports() { }

    /** One row per registered user and day from..to. */
    static String attendance(JsonObject st, LocalDate from, LocalDate to, ZoneId tz) {
        StringBuilder sb = new StringBuilder("date,user_id,name,department,location,shift,in_time,out_time,manual_punches,status\n");
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1))
            for (JsonElement e : st.getAsJsonArray("registered_users")) {
                JsonObject u = e.getAsJsonObject(), rec = attendanceOf(st, s(u, "user_id"), d);
                String punches = String.join(" ", punches(st, s(u, "user_id"), d, tz));
                JsonObject shift = StubBackend.find(st.getAsJsonArray("shifts"), "_id", s(u, "shift"));
                String status = rec != null || !punches.isEmpty() ? "Present"
                        : onHoliday(st, s(u, "user_id"), d) ? "Holiday"
                        : shift != null && shift.getAsJsonArray("days").get(d.getDayOfWeek().getValue() - 1).getAsInt() == 0 ? "Weekly Off" : "Absent";
                row(sb, DMY.format(d), s(u, "user_id"), s(u, "name"), s(u, "dep_name"), s(u, "loc_name"), shift == null ? null : s(shift, "name"),
                        s(rec, "in_time"), s(rec, "out_time"), punches, status);
            }
        return sb.toString();
    }

    /** One row per planned day (date -> shift) and chosen user. */
    static String rotational(JsonObject st, List<JsonObject> users, Map<LocalDate, JsonObject> plan, ZoneId tz) {
        StringBuilder sb = new StringBuilder("date,user_id,name,shift,shift_start,shift_end,in_time,out_time,manual_punches,status\n");
        for (Map.Entry<LocalDate, JsonObject> day : plan.entrySet()) {
            JsonObject sh = day.getValue();
            int start = sh.get("start_hrs").getAsInt() * 60 + sh.get("start_mins").getAsInt();
            int end = (start + sh.get("duration_hrs").getAsInt() * 60 + sh.get("duration_mins").getAsInt()) % 1440;
            for (JsonObject u : users) {
                JsonObject rec = attendanceOf(st, s(u, "user_id"), day.getKey());
                String punches = String.join(" ", punches(st, s(u, "user_id"), day.getKey(), tz));
                String status = rec != null || !punches.isEmpty() ? "Present" : onHoliday(st, s(u, "user_id"), day.getKey()) ? "Holiday" : "Absent";
                row(sb, DMY.format(day.getKey()), s(u, "user_id"), s(u, "name"), s(sh, "name"), hm(start), hm(end),
                        s(rec, "in_time"), s(rec, "out_time"), punches, status);
            }
        }
        return sb.toString();
    }

    static JsonObject attendanceOf(JsonObject st, String userId, LocalDate d) {
        for (JsonElement e : st.getAsJsonArray("attendance")) {
            JsonObject r = e.getAsJsonObject();
            if (userId != null && userId.equals(s(r, "user_id")) && d.equals(StubBackend.parseDate(s(r, "date")))) return r;
        }
        return null;
    }

    /** Times (HH:mm, in the account's zone) of the user's approved manual punches on day d. */
    private static List<String> punches(JsonObject st, String userId, LocalDate d, ZoneId tz) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : st.getAsJsonArray("manual_punches")) {
            JsonObject p = e.getAsJsonObject();
            JsonElement status = p.get("status");
            if (!userId.equals(s(p, "user_id")) || status == null || status.isJsonNull() || status.getAsInt() != 1) continue;
            ZonedDateTime t = Instant.ofEpochSecond((long) Double.parseDouble(s(p, "timestamp"))).atZone(tz);
            if (t.toLocalDate().equals(d)) out.add(HM.format(t));
        }
        return out;
    }

    private static boolean onHoliday(JsonObject st, String userId, LocalDate d) {
        for (JsonElement e : st.getAsJsonArray("holidays")) {
            JsonObject h = e.getAsJsonObject();
            JsonArray users = h.getAsJsonArray("user_id");
            if (users == null || !users.contains(new JsonPrimitive(userId))) continue;
            for (JsonElement day : h.getAsJsonArray("date")) if (d.equals(StubBackend.parseDate(day.getAsString()))) return true;
        }
        return false;
    }

    private static String hm(int minutes) { return String.format("%02d:%02d", minutes / 60, minutes % 60); }

    private static void row(StringBuilder sb, String... cells) {
        for (int i = 0; i < cells.length; i++) {
            String c = cells[i] == null ? "" : cells[i];
            if (c.contains(",") || c.contains("\"") || c.contains("\n")) c = "\"" + c.replace("\"", "\"\"") + "\"";
            sb.append(i == 0 ? "" : ",").append(c);
        }
        sb.append('\n');
    }

    /** A small PNG portrait (head and shoulders) whose colours follow the key. */
    static byte[] selfie(String key) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        int h = key.hashCode();
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((h & 0xff) / 255f, 0.25f, 0.95f));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.getHSBColor(((h >> 8) & 0xff) / 255f, 0.55f, 0.55f));
        g.fillOval(14, 60, 68, 64);
        g.setColor(new Color(0xE0B89A));
        g.fillOval(30, 16, 36, 42);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
