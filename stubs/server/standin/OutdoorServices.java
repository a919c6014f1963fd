/*
 * Stand-in SOAP server (a replacement for the app's real web service, which cannot be had): the
 * service OutDoorManagement. Outdoor schedules and customers come from company.json; outdoor
 * punches join the store's punches and pair into the visits of the outdoor report.
 */
package standin;

import standin.StandInServer.Call;
import standin.StandInServer.Refusal;
import standin.StandInServer.Said;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static standin.AccountServices.map;
import static standin.AccountServices.matches;

final class OutdoorServices {
    private OutdoorServices() {
    }

    static void register(StandInServer server, Store store) {
        server.route("OutDoorManagement", "customers", call -> {
            String search = call.str("search_item");
            List<Store.Customer> list = store.customers.stream()
                    .filter(c -> matches(search, c.customer_name, c.cust_id, c.branch, c.address)).collect(Collectors.toList());
            return Store.page(list, call.page());
        });
        server.route("OutDoorManagement", "my_schedule", call -> {
            LocalDate day = Store.date(call.lng("current_day", RequestServices.now()));
            LocalDate today = LocalDate.now(Store.ZONE);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Store.OutdoorSchedule s : store.outdoor_schedules) {
                boolean running = !day.isBefore(today.plusDays(s.from_day)) && !day.isAfter(today.plusDays(s.to_day));
                if (!s.employee.equals(call.user.pin) || !running) continue;
                Map<String, Object> schedule = schedule(store, s, day);
                if (!((List<?>) schedule.get("schedule_details")).isEmpty()) list.add(schedule);
            }
            return list;
        });
        server.route("OutDoorManagement", "schedule_employee", call -> {
            String search = call.str("search_item");
            List<Store.OutdoorSchedule> list = store.outdoor_schedules.stream().filter(s -> {
                Store.Employee e = store.employee(s.employee);
                return store.canSee(call.user, e) && matches(search, e.name, e.pin, s.schedule_name);
            }).collect(Collectors.toList());
            return Store.page(list, call.page()).stream().map(s -> schedule(store, s, null)).collect(Collectors.toList());
        });
        server.route("OutDoorManagement", "outdoor_schedule_employee", call -> store.visible(call.user).stream()
                .filter(e -> e.outdoor == 1)
                .map(e -> map("id", String.valueOf(e.id), "emp_name", e.name, "emp_code", e.pin)).collect(Collectors.toList()));
        server.route("OutDoorManagement", "apply", call -> punch(store, call));
        server.route("OutDoorManagement", "outdoor_schedule_report", call -> report(store, call));
    }

    /** A schedule as ScheduleEmployeeResponse; with a day, only that day's visits. */
    private static Map<String, Object> schedule(Store store, Store.OutdoorSchedule s, LocalDate only) {
        LocalDate today = LocalDate.now(Store.ZONE);
        Store.Employee e = store.employee(s.employee);
        List<Map<String, Object>> details = new ArrayList<>();
        for (Store.Visit v : s.visits) {
            LocalDate date = today.plusDays(v.day);
            if (only != null && !only.equals(date)) continue;
            details.add(map("inclock", v.inclock, "outclock", v.outclock, "dates", date.format(Store.DATE),
                    "clientId", v.client, "client_details", List.of(store.customer(v.client))));
        }
        return map("id", s.id, "schedule_name", s.schedule_name, "start_date", today.plusDays(s.from_day).format(Store.DATE),
                "end_date", today.plusDays(s.to_day).format(Store.DATE), "emp_code", e.pin, "employee_id", String.valueOf(e.id),
                "employee_name", e.name, "assigned_by", store.employee(s.assigned_by).name, "photo", e.photo,
                "schedule_details", details);
    }

    private static Double number(String text) {
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Said punch(Store store, Call call) {
        if (call.user.outdoor != 1) throw new Refusal("Outdoor punching is not enabled for you");
        long time;
        try {
            time = Store.epoch(LocalDate.parse(call.str("date")), call.str("punch_time"));
        } catch (DateTimeParseException e) {
            throw new Refusal("The punch has no valid date and time");
        }
        Store.Punch punch = new Store.Punch();
        punch.scheduleType = call.integer("schedule_type", 1);
        punch.scheduleId = call.str("schedule_id");
        // an unscheduled punch names its client as typed; client_id names it only when no name is given
        String typed = punch.scheduleType != 0 ? call.str("client_name") : "";
        Store.Customer customer = typed.isEmpty() ? store.customer(call.integer("client_id", -1))
                : store.customers.stream().filter(c -> c.customer_name.equalsIgnoreCase(typed)).findFirst().orElse(null);
        punch.clientId = customer != null ? customer.id : -1;
        if (punch.scheduleType == 0 && store.outdoor_schedules.stream()
                .noneMatch(s -> s.id.equals(punch.scheduleId) && s.employee.equals(call.user.pin))) {
            throw new Refusal("Schedule Name is required");
        }
        punch.clientName = customer != null ? customer.customer_name : typed;
        if (punch.clientName.isEmpty() || (punch.scheduleType == 0 && customer == null)) throw new Refusal("Client Name is required");
        punch.checkIn = call.integer("punch_type", 0) == 0;
        punch.summary = call.str("summary");
        if (!punch.checkIn) {
            if (punch.summary.isEmpty()) throw new Refusal("Please add Summary");
            if (open(store, call.user.pin, punch, time) == null) throw new Refusal("You have not checked in at " + punch.clientName + " today");
        }
        punch.pin = call.user.pin;
        punch.time = time;
        punch.outdoor = true;
        punch.type = punch.checkIn ? "Outdoor Check In" : "Outdoor Check Out";
        String address = call.str("address").isEmpty() && customer != null ? customer.address : call.str("address");
        punch.describe = punch.clientName + (address.isEmpty() ? "" : ", " + ClockServices.place(address, "", ""));
        punch.source = call.integer("source", 2);
        punch.capture = call.str("capture");
        punch.latitude = number(call.str("latitude"));
        punch.longitude = number(call.str("longitude"));
        store.punchLog.add(punch);
        String message = (punch.checkIn ? "Checked in at " : "Checked out at ") + punch.clientName;
        return new Said(message, map("message", message));
    }

    /** The check-in of the same day and client that no check-out has closed yet. */
    private static Store.Punch open(Store store, String pin, Store.Punch out, long time) {
        Store.Punch open = null;
        for (Store.Punch p : store.punchLog.stream().filter(p -> p.outdoor && p.pin.equals(pin) && p.time <= time
                && Store.date(p.time).equals(Store.date(time)) && p.clientName.equals(out.clientName)
                && p.scheduleId.equals(out.scheduleId)).sorted(Comparator.comparingLong(p -> p.time)).collect(Collectors.toList())) {
            open = p.checkIn ? p : null;
        }
        return open;
    }

    private static LocalDate day(String text) {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            try {
                return Store.date(Long.parseLong(text));
            } catch (NumberFormatException n) {
                throw new Refusal("Please Select Start Date and End Date");
            }
        }
    }

    /** The visits (check-in with its check-out) of one employee in the date range. */
    private static List<Map<String, Object>> report(Store store, Call call) {
        String id = call.str("employee_id");
        Store.Employee e = id.isEmpty() || id.equals("-1") ? call.user : store.employeeById(id);
        if (e == null) throw new Refusal("No such employee");
        if (!store.canSee(call.user, e)) throw new Refusal("You may not see the records of " + e.name);
        LocalDate from = day(call.str("start_date")), to = day(call.str("end_date"));
        if (to.isBefore(from)) throw new Refusal("The Start Date must be before the End Date");
        int type = call.integer("schedule_type", 0);
        List<Map<String, Object>> visits = new ArrayList<>();
        List<Store.Punch> checkIns = new ArrayList<>();
        store.punchLog.stream().filter(p -> p.outdoor && p.pin.equals(e.pin) && p.scheduleType == type
                && !Store.date(p.time).isBefore(from) && !Store.date(p.time).isAfter(to))
                .sorted(Comparator.comparingLong(p -> p.time)).forEach(p -> {
            if (p.checkIn) {
                String scheduleName = store.outdoor_schedules.stream().filter(s -> s.id.equals(p.scheduleId))
                        .map(s -> s.schedule_name).findFirst().orElse("");
                int scheduleId;
                try {
                    scheduleId = Integer.parseInt(p.scheduleId);
                } catch (NumberFormatException n) {
                    scheduleId = 0;
                }
                checkIns.add(p);
                visits.add(map("emp_id", String.valueOf(e.id), "emp_name", e.name, "client_id", p.clientId,
                        "schedule_id", scheduleId, "image_in", p.capture, "date", Store.date(p.time).format(Store.DATE),
                        "checkin-time", Store.format(p.time, Store.TIME), "checkin-latitude", p.latitude,
                        "checkin-longitude", p.longitude, "summary", "", "client_name", p.clientName,
                        "schedule_name", scheduleName));
                return;
            }
            for (int i = visits.size() - 1; i >= 0; i--) {
                Store.Punch in = checkIns.get(i);
                Map<String, Object> visit = visits.get(i);
                if (!visit.containsKey("checkout-time") && in.clientName.equals(p.clientName)
                        && in.scheduleId.equals(p.scheduleId) && Store.date(in.time).equals(Store.date(p.time))) {
                    visit.put("checkout-time", Store.format(p.time, Store.TIME));
                    visit.put("checkout-latitude", p.latitude);
                    visit.put("checkout-longitude", p.longitude);
                    visit.put("summary", p.summary);
                    visit.put("image_out", p.capture);
                    break;
                }
            }
        });
        return visits;
    }
}
