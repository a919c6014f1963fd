/*
 * Stand-in SOAP server (a replacement for the app's real web service, which cannot be had): the
 * services Login, Setting, Profile.profile, Contact, Department and Report, plus
 * Reimbursement.pull_contact.
 */
package standin;

import standin.StandInServer.Call;
import standin.StandInServer.Refusal;
import standin.StandInServer.Said;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class AccountServices {
    private AccountServices() {
    }

    static void register(StandInServer server, Store store) {
        server.route("Login", "login", call -> {
            String token = store.login(call.str("username"), call.str("password"));
            if (token == null) throw new Refusal("Wrong user name or password");
            Store.Employee e = store.userOf(token);
            return map("token", token, "role", Integer.parseInt(e.role), "pin", e.pin,
                    "copyright", store.company.copyright, "copyright_ar", store.company.copyright_ar,
                    "out_door_status", e.outdoor);
        });
        server.route("Login", "reset_password", call -> {
            String email = call.str("search_item");
            if (email.isEmpty()) throw new Refusal("Please enter your e-mail address");
            Store.Employee e = store.employees.stream().filter(x -> x.email.equalsIgnoreCase(email)).findFirst()
                    .orElseThrow(() -> new Refusal("No employee has the e-mail address " + email));
            return new Said("Instructions to reset the password were sent to " + e.email, map("email", e.email));
        });
        server.route("Login", "sign_out", call -> {
            store.tokens.remove(call.str("token"));
            return new Said("Signed out", map());
        });
        server.route("Setting", "pull_setting", call -> map(
                "enable_capture", store.settings.enable_capture, "enable_workcode", store.settings.enable_workcode,
                "enable_funckey", store.settings.enable_funckey, "contact", store.company.contact,
                "website", store.company.website, "app_punch_status", store.settings.app_punch_status,
                "outdoor_status", call.user.outdoor));
        server.route("Profile", "profile", call -> map("photo", call.user.photo, "name", call.user.name,
                "pin", call.user.pin, "department", Store.unitName(store.departments, call.user.department),
                "position", call.user.position, "area", Store.unitName(store.areas, call.user.area)));
        server.route("Contact", "pull_contact", call -> contacts(store, call, false));
        server.route("Reimbursement", "pull_contact", call -> contacts(store, call, true));
        server.route("Department", "pull_department", call -> tree(store.departments, ""));
        server.route("Department", "pull_area", call -> tree(store.areas, ""));
        server.route("Report", "fields", call -> store.report_fields);
        server.route("Report", "display", call -> display(store, call));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static boolean matches(String search, String... texts) {
        if (search.isEmpty()) return true;
        for (String text : texts) if (text != null && text.toLowerCase().contains(search.toLowerCase())) return true;
        return false;
    }

    /** The company's people; for picking colleagues (reimbursement) the caller is left out. */
    private static List<Map<String, Object>> contacts(Store store, Call call, boolean others) {
        String search = call.str("search_item");
        List<Store.Employee> found = store.employees.stream()
                .filter(e -> !(others && e == call.user))
                .filter(e -> matches(search, e.name, e.pin, e.email, e.mobile, e.position))
                .collect(Collectors.toList());
        return Store.page(found, call.page()).stream().map(e -> map("code", e.pin, "name", e.name, "pin", e.pin,
                "photo", e.photo, "email", e.email, "mobile", e.mobile, "position", e.position)).collect(Collectors.toList());
    }

    private static List<Map<String, Object>> tree(List<Store.Unit> units, String parent) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Store.Unit unit : units) {
            list.add(map("parent_id", parent, "code", unit.code, "name", unit.name, "subs", tree(unit.subs, unit.code)));
        }
        return list;
    }

    static Set<String> codes(String commaList) {
        return Arrays.stream(commaList.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    /** Makes the report as an HTML page among the server's files and answers its address. */
    private static Map<String, Object> display(Store store, Call call) {
        LocalDate today = LocalDate.now(Store.ZONE);
        long start = call.lng("start", 0), end = call.lng("end", 0);
        LocalDate from = start > 0 ? Store.date(start) : today.withDayOfMonth(1);
        LocalDate to = end > 0 ? Store.date(end) : today;
        if (to.isBefore(from)) throw new Refusal("The end date must not be before the start date");
        if (to.isAfter(today)) to = today;
        String search = call.str("search");
        Set<String> departments = codes(call.str("department")), areas = codes(call.str("area"));
        List<Store.Employee> people = store.visible(call.user).stream()
                .filter(e -> search.isEmpty() || e.pin.equals(search) || matches(search, e.name))
                .filter(e -> departments.isEmpty() || departments.contains(e.department))
                .filter(e -> areas.isEmpty() || areas.contains(e.area))
                .collect(Collectors.toList());
        Set<String> asked = codes(call.str("field"));
        List<Store.Field> fields = store.report_fields.stream().filter(f -> asked.isEmpty() || asked.contains(f.field))
                .collect(Collectors.toList());
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Attendance report</title>"
                + "<style>table{border-collapse:collapse}td,th{border:1px solid #999;padding:4px}</style></head><body>");
        html.append("<h3>Attendance report ").append(from).append(" to ").append(to).append("</h3><table><tr>");
        for (Store.Field f : fields) html.append("<th>").append(StandInServer.escape(f.field_name)).append("</th>");
        html.append("</tr>");
        int rows = 0;
        for (Store.Employee e : people) {
            for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                Store.Day day = store.day(e, d);
                html.append("<tr>");
                for (Store.Field f : fields) html.append("<td>").append(StandInServer.escape(value(store, e, day, f.field))).append("</td>");
                html.append("</tr>");
                rows++;
            }
        }
        html.append("</table>").append(rows == 0 ? "<p>No records.</p>" : "").append("</body></html>");
        String address = store.putFile("report-" + store.nextCode() + ".html", "text/html;charset=utf-8",
                html.toString().getBytes(StandardCharsets.UTF_8));
        return map("address", address);
    }

    private static String value(Store store, Store.Employee e, Store.Day day, String field) {
        switch (field) {
            case "pin": return e.pin;
            case "name": return e.name;
            case "department": return Store.unitName(store.departments, e.department);
            case "date": return day.date.format(Store.DATE);
            case "shift": return day.workday ? day.shift.label() : "";
            case "clock_in": return day.in > 0 ? Store.format(day.in, Store.TIME) : "";
            case "clock_out": return day.out > 0 ? Store.format(day.out, Store.TIME) : "";
            case "total": return Store.hm(day.worked / 60);
            case "late": return String.valueOf(day.late);
            case "early_leave": return String.valueOf(day.early);
            case "absent": return day.absent ? "Yes" : "";
            case "leave": return day.leave ? "Yes" : "";
            case "overtime": return String.valueOf(day.overtime);
            default: return "";
        }
    }
}
