/*
 * Stand-in SOAP server (a replacement for the app's real web service, which cannot be had): its
 * one in-memory store. The company (employees, departments, areas, shifts, categories,
 * customers, outdoor schedules...) is read from company.json beside this file; punches,
 * applications, announcements, tokens and files are kept here as the calls make them, and the
 * attendance of a day is computed from them.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class Store {
    static final ZoneId ZONE = ZoneId.systemDefault();
    static final int PAGE = 10;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    // ---- the company, as company.json gives it (field names are its keys) ----

    static final class Company {
        String copyright, copyright_ar, contact, website;
    }

    static final class Settings {
        String enable_capture, enable_workcode, enable_funckey;
        int app_punch_status;
    }

    public static final class Employee {
        int id, shift, outdoor;
        String pin, name, username, password, role, department, area, position, email, mobile, photo;
    }

    /** A department or area, with its sub-units. */
    static final class Unit {
        String code, name;
        List<Unit> subs = new ArrayList<>();
    }

    /** A punch category, work code, or leave/overtime/training category; codes are numeric text. */
    static final class Code {
        String code, name;
    }

    static final class Shift {
        int code;
        String name, start, end;
        List<Integer> workdays;

        /** The name before "(", as the schedule shows it. */
        String label() {
            int cut = name.indexOf('(');
            return cut < 0 ? name : name.substring(0, cut);
        }

        int minutes() {
            return (int) java.time.Duration.between(LocalTime.parse(start), LocalTime.parse(end)).toMinutes();
        }
    }

    static final class Customer {
        int id;
        String customer_name, cust_id, address, contact_person, contact_no, logo, branch;
        double latitude, longitude, punch_radius;
    }

    static final class OutdoorSchedule {
        String id, schedule_name, employee, assigned_by;
        int from_day, to_day;
        List<Visit> visits = new ArrayList<>();
    }

    static final class Visit {
        int client, day;
        String inclock, outclock;
    }

    static final class Allowance {
        int id;
        String allowance_type;
    }

    static final class Purpose {
        int id;
        String purpose_type;
    }

    static final class Field {
        String field, field_name;
    }

    /** An attendance date choice; period names the range the code stands for. */
    static final class Slot {
        String name, period;
        int code;
    }

    static final class NotifyCategory {
        int category;
        String label;
    }

    /** Seed announcements and punches: day is an offset from today, time "HH:mm". */
    static final class SeedAnnouncement {
        String sender, user, subject, content, time;
        int category, day;
    }

    static final class SeedPunch {
        String pin, time, type, describe;
        int day;
    }

    Company company;
    Settings settings;
    List<Unit> departments, areas;
    List<Shift> shifts;
    List<Employee> employees;
    List<Code> punch_categories, work_codes, leave_categories, overtime_categories, training_categories;
    Map<String, String> leave_type;
    List<Customer> customers;
    List<OutdoorSchedule> outdoor_schedules;
    List<Allowance> allowance_types;
    List<Purpose> purpose_types;
    List<Field> report_fields;
    List<Slot> attendance_dates;
    List<NotifyCategory> notification_categories;
    List<SeedAnnouncement> announcements;
    List<SeedPunch> punches;

    // ---- what the calls make ----

    static final class Punch {
        String pin, typeCode = "", type = "", workCode = "", describe = "";
        long time;
        int source;
        boolean outdoor;
        /** The manual-punch application that made it, 0 for none. */
        int application;
        // outdoor punches only
        boolean checkIn;
        int scheduleType, clientId = -1;
        String scheduleId = "", clientName = "", summary = "", capture = "";
        Double latitude, longitude;
    }

    /** A step of an application's approval flow. */
    static final class Step {
        final String pin, describe, remark;
        final int status;
        final long time;

        Step(String pin, int status, String describe, long time, String remark) {
            this.pin = pin;
            this.status = status;
            this.describe = describe;
            this.time = time;
            this.remark = remark;
        }
    }

    /** A leave, overtime, manual punch, training, shift or reimbursement application. */
    static final class Application {
        int code, category, status = PENDING, typeCode, workCode, paymentType, dayType, adjustShift, allowance, purpose;
        String pin, remark = "", type = "", punchType = "", previousShift = "", currentShift = "";
        long applyTime, start, end, punchTime, attDate, startDate, endDate;
        double amount;
        Map<String, String> additional = new LinkedHashMap<>();
        List<String> receipts = new ArrayList<>();
        List<Step> steps = new ArrayList<>();
    }

    static final int PENDING = 1, APPROVED = 2, REJECTED = 3, CANCELLED = 4;

    static final class Announcement {
        int id, category;
        String sender, user, subject, content;
        long time;
    }

    static final class File {
        final String type;
        final byte[] bytes;

        File(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    transient Map<String, String> tokens = new HashMap<>();
    transient List<Punch> punchLog = new ArrayList<>();
    transient List<Application> applications = new ArrayList<>();
    transient List<Announcement> notices = new ArrayList<>();
    transient Map<String, File> files = new HashMap<>();
    /** Per "pin/category": the time up to which the user has seen that category's notifications. */
    transient Map<String, Long> seen = new HashMap<>();
    transient int lastCode;

    static Store load() throws IOException {
        try (InputStream in = Objects.requireNonNull(Store.class.getResourceAsStream("company.json"), "company.json")) {
            Store store = StandInServer.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Store.class);
            LocalDate today = LocalDate.now(ZONE);
            for (SeedPunch seed : store.punches) {
                Punch punch = new Punch();
                punch.pin = seed.pin;
                punch.time = epoch(today.plusDays(seed.day), seed.time);
                punch.typeCode = seed.type;
                punch.type = name(store.punch_categories, seed.type);
                punch.describe = seed.describe;
                punch.source = 1;
                store.punchLog.add(punch);
            }
            for (SeedAnnouncement seed : store.announcements) {
                Announcement notice = new Announcement();
                notice.id = ++store.lastCode;
                notice.sender = seed.sender;
                notice.user = seed.user;
                notice.category = seed.category;
                notice.subject = seed.subject;
                notice.content = seed.content;
                notice.time = epoch(today.plusDays(seed.day), seed.time);
                store.notices.add(notice);
            }
            return store;
        }
    }

    // ---- people ----

    String login(String username, String password) {
        for (Employee e : employees) {
            if (e.username.equalsIgnoreCase(username) && e.password.equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, e.pin);
                return token;
            }
        }
        return null;
    }

    Employee userOf(String token) {
        String pin = tokens.get(token);
        return pin == null ? null : employee(pin);
    }

    Employee employee(String pin) {
        for (Employee e : employees) if (e.pin.equals(pin)) return e;
        return null;
    }

    Employee employeeById(String id) {
        for (Employee e : employees) if (String.valueOf(e.id).equals(id.trim())) return e;
        return null;
    }

    /** The employees whose records the user may see: all for an admin, the department's for an approver. */
    List<Employee> visible(Employee user) {
        if ("2".equals(user.role)) return employees;
        if ("3".equals(user.role)) {
            Set<String> units = subtree(departments, user.department);
            return employees.stream().filter(e -> units.contains(e.department)).collect(Collectors.toList());
        }
        return List.of(user);
    }

    boolean canSee(Employee user, Employee other) {
        return visible(user).contains(other);
    }

    /** Who decides an application: the approvers over the applicant's department, else the admins. */
    List<Employee> approvers(Application app) {
        Employee applicant = employee(app.pin);
        List<Employee> list = employees.stream()
                .filter(e -> "3".equals(e.role) && !e.pin.equals(app.pin) && subtree(departments, e.department).contains(applicant.department))
                .collect(Collectors.toList());
        if (list.isEmpty()) {
            list = employees.stream().filter(e -> "2".equals(e.role) && !e.pin.equals(app.pin)).collect(Collectors.toList());
        }
        if (list.isEmpty()) {
            list = employees.stream().filter(e -> "2".equals(e.role)).collect(Collectors.toList());
        }
        return list;
    }

    boolean canApprove(Employee user, Application app) {
        return approvers(app).contains(user) || ("2".equals(user.role) && !user.pin.equals(app.pin));
    }

    /** The codes of a unit and all units below it. */
    static Set<String> subtree(List<Unit> units, String code) {
        Set<String> codes = new HashSet<>();
        for (Unit unit : units) {
            if (unit.code.equals(code)) collect(unit, codes);
            else codes.addAll(subtree(unit.subs, code));
        }
        return codes;
    }

    private static void collect(Unit unit, Set<String> codes) {
        codes.add(unit.code);
        for (Unit sub : unit.subs) collect(sub, codes);
    }

    static String unitName(List<Unit> units, String code) {
        for (Unit unit : units) {
            if (unit.code.equals(code)) return unit.name;
            String name = unitName(unit.subs, code);
            if (!name.isEmpty()) return name;
        }
        return "";
    }

    // ---- lookups ----

    static String name(List<Code> codes, String code) {
        for (Code c : codes) if (c.code.equals(code)) return c.name;
        return null;
    }

    Shift shift(int code) {
        for (Shift s : shifts) if (s.code == code) return s;
        return null;
    }

    Customer customer(int id) {
        for (Customer c : customers) if (c.id == id) return c;
        return null;
    }

    Application application(int code, int category) {
        for (Application a : applications) if (a.code == code && (category <= 0 || a.category == category)) return a;
        return null;
    }

    int nextCode() {
        return ++lastCode;
    }

    // ---- files (reports and receipts), served under imgAddress ----

    String putFile(String name, String type, byte[] bytes) {
        String path = "/files/" + name;
        files.put(path, new File(type, bytes));
        return path;
    }

    File file(String path) {
        return files.get(path);
    }

    // ---- time ----

    static LocalDate date(long seconds) {
        return LocalDate.ofInstant(Instant.ofEpochSecond(seconds), ZONE);
    }

    static long epoch(LocalDate date) {
        return date.atStartOfDay(ZONE).toEpochSecond();
    }

    static long epoch(LocalDate date, String time) {
        return date.atTime(LocalTime.parse(time)).atZone(ZONE).toEpochSecond();
    }

    static String format(long seconds, DateTimeFormatter format) {
        return Instant.ofEpochSecond(seconds).atZone(ZONE).format(format);
    }

    /** Minutes as "H:MM". */
    static String hm(long minutes) {
        return minutes / 60 + ":" + String.format("%02d", minutes % 60);
    }

    static <T> List<T> page(List<T> all, int page) {
        int from = Math.min(all.size(), (page - 1) * PAGE);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE)));
    }

    /** The first and last day of an attendance date choice, or of the given range for "custom". */
    LocalDate[] range(int code, long start, long end, LocalDate today) {
        if (start > 0 && end > 0) return new LocalDate[]{date(Math.min(start, end)), date(Math.max(start, end))};
        String period = "month";
        for (Slot slot : attendance_dates) if (slot.code == code && !"custom".equals(slot.period)) period = slot.period;
        LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        switch (period) {
            case "today": return new LocalDate[]{today, today};
            case "week": return new LocalDate[]{monday, monday.plusDays(6)};
            case "last_week": return new LocalDate[]{monday.minusWeeks(1), monday.minusDays(1)};
            case "last_month": {
                LocalDate first = today.withDayOfMonth(1).minusMonths(1);
                return new LocalDate[]{first, first.withDayOfMonth(first.lengthOfMonth())};
            }
            default: return new LocalDate[]{today.withDayOfMonth(1), today.withDayOfMonth(today.lengthOfMonth())};
        }
    }

    // ---- attendance of a day, computed from punches and approved applications ----

    static final class Day {
        LocalDate date;
        Shift shift;
        boolean workday, absent, leave;
        long in, out, worked;
        int late, early, overtime;
    }

    List<Punch> punchesOf(String pin, LocalDate date) {
        long from = epoch(date), to = epoch(date.plusDays(1));
        return punchLog.stream().filter(p -> p.pin.equals(pin) && p.time >= from && p.time < to)
                .sorted(Comparator.comparingLong(p -> p.time)).collect(Collectors.toList());
    }

    /** The approved shift change of the person for that date, or null. */
    Application shiftChange(Employee e, LocalDate date) {
        Application change = null;
        for (Application a : applications) {
            if (a.category == 5 && a.status == APPROVED && a.pin.equals(e.pin) && date(a.attDate).equals(date)) change = a;
        }
        return change;
    }

    Shift shiftOn(Employee e, LocalDate date) {
        Application change = shiftChange(e, date);
        return shift(change == null ? e.shift : change.adjustShift);
    }

    private List<Application> approved(String pin, int category, long from, long to) {
        return applications.stream().filter(a -> a.category == category && a.status == APPROVED && a.pin.equals(pin)
                && a.start < to && a.end > from).collect(Collectors.toList());
    }

    Day day(Employee e, LocalDate date) {
        Day day = new Day();
        day.date = date;
        day.shift = shiftOn(e, date);
        day.workday = shiftChange(e, date) != null || day.shift.workdays.contains(date.getDayOfWeek().getValue());
        List<Punch> list = punchesOf(e.pin, date);
        day.in = list.isEmpty() ? 0 : list.get(0).time;
        day.out = list.size() < 2 ? 0 : list.get(list.size() - 1).time;
        day.worked = day.out > 0 ? day.out - day.in : 0;
        long from = epoch(date), to = epoch(date.plusDays(1));
        long start = epoch(date, day.shift.start), end = epoch(date, day.shift.end);
        List<Application> leaves = approved(e.pin, 1, from, to);
        day.leave = !leaves.isEmpty();
        boolean offAtStart = leaves.stream().anyMatch(a -> a.start <= start && a.end > start);
        boolean offAtEnd = leaves.stream().anyMatch(a -> a.start < end && a.end >= end);
        if (day.workday && day.in > start && !offAtStart) day.late = (int) ((day.in - start) / 60);
        if (day.workday && day.out > 0 && day.out < end && !offAtEnd) day.early = (int) ((end - day.out) / 60);
        day.absent = day.workday && list.isEmpty() && !day.leave && date.isBefore(LocalDate.now(ZONE));
        for (Application a : approved(e.pin, 2, from, to)) {
            day.overtime += (int) ((Math.min(a.end, to) - Math.max(a.start, from)) / 60);
        }
        return day;
    }

    /** Parses a JSON text, or null when it is none. */
    static JsonElement json(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
