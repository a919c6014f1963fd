/*
 * Stand-in SOAP server (a replacement for the app's real web service, which cannot be had): the
 * services ClockIn, Attendance, Schedule.pull_schedule / pull_shift and Profile.work_time, all
 * computed from the store's punches and approved applications.
 */
package standin;

import com.google.gson.JsonElement;
import standin.StandInServer.Call;
import standin.StandInServer.Refusal;
import standin.StandInServer.Said;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import static standin.AccountServices.map;
import static standin.AccountServices.matches;

final class ClockServices {
    private ClockServices() {
    }

    static void register(StandInServer server, Store store) {
        server.route("ClockIn", "upload_transaction", call -> upload(store, call));
        server.route("ClockIn", "pull_transaction", call -> {
            LocalDate day = Store.date(call.lng("current_day", System.currentTimeMillis() / 1000));
            List<Store.Punch> list = store.punchesOf(call.user.pin, day);
            list.sort(Comparator.comparingLong((Store.Punch p) -> p.time).reversed());
            return Store.page(list, call.page()).stream().map(ClockServices::punch).collect(Collectors.toList());
        });
        server.route("ClockIn", "pull_all_transaction", call -> allTransactions(store, call));
        server.route("ClockIn", "pull_exception_summary", call -> {
            LocalDate day = Store.date(call.lng("current_day", System.currentTimeMillis() / 1000));
            // period 1 is the week of current_day, any other (2, the first tab) its month
            LocalDate from = call.integer("period", 2) == 1
                    ? day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) : day.withDayOfMonth(1);
            int late = 0, early = 0, absent = 0, leave = 0, overtime = 0;
            for (LocalDate d = from; !d.isAfter(day); d = d.plusDays(1)) {
                Store.Day a = store.day(call.user, d);
                if (a.late > 0) late++;
                if (a.early > 0) early++;
                if (a.absent) absent++;
                if (a.leave) leave++;
                if (a.overtime > 0) overtime++;
            }
            return map("late_count", late, "early_leave_count", early, "absent_count", absent,
                    "leave_count", leave, "overtime_count", overtime);
        });
        server.route("Attendance", "date", call -> store.attendance_dates.stream()
                .map(s -> map("name", s.name, "code", s.code)).collect(Collectors.toList()));
        server.route("Attendance", "pull_attendance", call -> attendance(store, call));
        server.route("Schedule", "pull_schedule", call -> {
            LocalDate today = LocalDate.now(Store.ZONE);
            long start = call.lng("start_date", 0), end = call.lng("end_date", 0);
            LocalDate from = start > 0 ? Store.date(start) : today.withDayOfMonth(1);
            LocalDate to = end > 0 ? Store.date(end) : today.withDayOfMonth(today.lengthOfMonth());
            List<Map<String, Object>> days = new ArrayList<>();
            for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                Store.Day a = store.day(call.user, d);
                days.add(map("date", d.format(Store.DATE),
                        "check_in", a.in > 0 ? Store.format(a.in, Store.DATE_TIME) : "",
                        "check_out", a.out > 0 ? Store.format(a.out, Store.DATE_TIME) : "",
                        "shift", a.workday ? a.shift.label() : "", "late", String.valueOf(a.late),
                        "early_leave", String.valueOf(a.early), "absent", a.absent ? "1" : "0",
                        "leave", a.leave ? "1" : "0", "overtime", String.valueOf(a.overtime)));
            }
            return days;
        });
        server.route("Schedule", "pull_shift", call -> store.shifts.stream()
                .map(s -> map("code", s.code, "name", s.name)).collect(Collectors.toList()));
        server.route("Profile", "work_time", call -> {
            LocalDate day = Store.date(call.lng("current_day", System.currentTimeMillis() / 1000));
            List<Map<String, Object>> items = new ArrayList<>();
            long total = 0;
            for (LocalDate d = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)); !d.isAfter(day); d = d.plusDays(1)) {
                Store.Day a = store.day(call.user, d);
                long worked = a.worked / 60, due = a.workday ? a.shift.minutes() : 0;
                total += worked;
                items.add(map("work_time", Store.hm(worked), "remaining_time", Store.hm(Math.max(0, due - worked)),
                        "overtime", Store.hm(Math.max(0, worked - due))));
            }
            return map("items", items, "total_work_time", Store.hm(total));
        });
    }

    static Map<String, Object> punch(Store.Punch p) {
        return map("source", p.source, "describe", p.describe, "punch_time", p.time, "punch_type", p.type, "outdoor", p.outdoor);
    }

    private static Said upload(Store store, Call call) {
        long time = call.lng("punch_time", 0);
        if (time <= 0) throw new Refusal("The punch has no time");
        if (store.settings.app_punch_status == 0) throw new Refusal("Punching from the app is disabled");
        String type = call.str("punch_type"), workCode = call.str("work_code");
        String typeName = type.isEmpty() ? "" : Store.name(store.punch_categories, type);
        if (typeName == null) throw new Refusal("Unknown punch type " + type);
        if (!workCode.isEmpty() && Store.name(store.work_codes, workCode) == null) throw new Refusal("Unknown work code " + workCode);
        if ("1".equals(store.settings.enable_capture) && call.str("capture").isEmpty()) throw new Refusal("A photo is required to punch");
        if ("1".equals(store.settings.enable_workcode) && workCode.isEmpty()) throw new Refusal("A work code is required to punch");
        if ("1".equals(store.settings.enable_funckey) && type.isEmpty()) throw new Refusal("A punch type is required to punch");
        Store.Punch punch = new Store.Punch();
        punch.pin = call.user.pin;
        punch.time = time;
        punch.typeCode = type;
        punch.type = typeName;
        punch.workCode = workCode;
        punch.source = call.integer("source", 2);
        punch.describe = place(call.str("location"), call.str("latitude"), call.str("longitude"));
        store.punchLog.add(punch);
        return new Said("Punch recorded at " + Store.format(time, Store.TIME), map("location", punch.describe));
    }

    /** The address lines in the app's location JSON, or the coordinates when it holds none. */
    static String place(String location, String latitude, String longitude) {
        List<String> lines = new ArrayList<>();
        JsonElement json = Store.json(location);
        if (json != null && !json.isJsonPrimitive()) addressLines(json, false, lines);
        else if (!location.isEmpty()) lines.add(location);
        if (lines.isEmpty() && !latitude.isEmpty() && !longitude.isEmpty()) lines.add(latitude + ", " + longitude);
        return lines.isEmpty() ? "Mobile app" : String.join(", ", lines);
    }

    private static void addressLines(JsonElement json, boolean inAddress, List<String> lines) {
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(e -> addressLines(e, inAddress, lines));
        } else if (json.isJsonObject()) {
            json.getAsJsonObject().entrySet().forEach(e ->
                    addressLines(e.getValue(), inAddress || e.getKey().toLowerCase().contains("address"), lines));
        } else if (inAddress && json.isJsonPrimitive() && !json.getAsString().isEmpty() && !lines.contains(json.getAsString())) {
            lines.add(json.getAsString());
        }
    }

    private static Store.Employee person(Store store, Call call, String pin) {
        Store.Employee e = store.employee(pin);
        if (e == null) throw new Refusal("No employee has the number " + pin);
        if (!store.canSee(call.user, e)) throw new Refusal("You may not see the records of " + e.name);
        return e;
    }

    /** The people the caller may see, by search text and (when given) department codes. */
    private static List<Map<String, Object>> staff(Store store, Call call, String search, Set<String> departments) {
        List<Store.Employee> list = store.visible(call.user).stream()
                .filter(e -> departments.isEmpty() || departments.contains(e.department))
                .filter(e -> matches(search, e.name, e.pin)).collect(Collectors.toList());
        return Store.page(list, call.page()).stream().map(e -> map("pin", e.pin, "name", e.name, "photo", e.photo))
                .collect(Collectors.toList());
    }

    /** With a pin: that person's punches grouped by day, newest day first; without: the staff. */
    private static List<Map<String, Object>> allTransactions(Store store, Call call) {
        String search = call.str("search_item");
        if (call.str("pin").isEmpty()) return staff(store, call, search, Set.of());
        Store.Employee e = person(store, call, call.str("pin"));
        long before = Store.epoch(Store.date(call.lng("current_day", System.currentTimeMillis() / 1000)).plusDays(1));
        TreeMap<LocalDate, List<Store.Punch>> days = new TreeMap<>(Comparator.reverseOrder());
        store.punchLog.stream().filter(p -> p.pin.equals(e.pin) && p.time < before && matches(search, p.type, p.describe))
                .sorted(Comparator.comparingLong(p -> p.time))
                .forEach(p -> days.computeIfAbsent(Store.date(p.time), d -> new ArrayList<>()).add(p));
        return Store.page(new ArrayList<>(days.entrySet()), call.page()).stream()
                .map(day -> map("category", day.getKey().format(Store.DATE),
                        "items", day.getValue().stream().map(ClockServices::punch).collect(Collectors.toList())))
                .collect(Collectors.toList());
    }

    /** With a pin (or none given): that person's days, newest first; with an empty pin: the staff. */
    private static List<Map<String, Object>> attendance(Store store, Call call) {
        if (call.has("pin") && call.str("pin").isEmpty()) {
            return staff(store, call, call.str("search_item"), AccountServices.codes(call.str("department")));
        }
        Store.Employee e = call.has("pin") ? person(store, call, call.str("pin")) : call.user;
        LocalDate today = LocalDate.now(Store.ZONE);
        LocalDate[] range = store.range(call.integer("date", 2), call.lng("start", 0), call.lng("end", 0), today);
        List<LocalDate> days = new ArrayList<>();
        for (LocalDate d = range[1].isAfter(today) ? today : range[1]; !d.isBefore(range[0]); d = d.minusDays(1)) days.add(d);
        return Store.page(days, call.page()).stream().map(d -> {
            Store.Day a = store.day(e, d);
            return map("weekday", d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH), "date", Store.epoch(d),
                    "clock_in", a.in, "clock_out", a.out, "total", Store.hm(a.worked / 60));
        }).collect(Collectors.toList());
    }
}
