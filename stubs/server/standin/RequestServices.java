/*
 * Stand-in SOAP server (a replacement for the app's real web service, which cannot be had): the
 * applications. Categories and apply of Leave, OverTime, ManualLog, Training, Schedule and
 * Reimbursement; approval_list, approve and revoke of each; Reimbursement's own calls;
 * MyApplication; Notification.pull_approve_flow.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import standin.StandInServer.Call;
import standin.StandInServer.Refusal;
import standin.StandInServer.Said;

import java.time.LocalDate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static standin.AccountServices.map;

final class RequestServices {
    /** The services that take applications, by the category number the app knows them by. */
    static final Map<String, Integer> CATEGORIES = Map.of("Leave", 1, "OverTime", 2, "ManualLog", 3, "Training", 4,
            "Schedule", 5, "Reimbursement", 8);
    private static final Map<Integer, String> NAMES = Map.of(1, "leave", 2, "overtime", 3, "manual punch",
            4, "training", 5, "shift change", 8, "reimbursement");

    private RequestServices() {
    }

    static void register(StandInServer server, Store store) {
        server.route("ManualLog", "category", call -> store.punch_categories);
        server.route("ManualLog", "work_code", call -> store.work_codes);
        server.route("Leave", "category", call -> map("leaveType", store.leave_type, "leaveCategory", store.leave_categories));
        server.route("OverTime", "category", call -> store.overtime_categories);
        server.route("Training", "category", call -> store.training_categories);
        server.route("Reimbursement", "allowanceType", call -> store.allowance_types);
        server.route("Reimbursement", "purposeType", call -> store.purpose_types);
        for (Map.Entry<String, Integer> service : CATEGORIES.entrySet()) {
            int category = service.getValue();
            server.route(service.getKey(), "apply", call -> apply(store, call, category));
            server.route(service.getKey(), "approval_list", call -> approvalList(store, call, category));
            server.route(service.getKey(), "approve", call -> decide(store, call, category, call.integer("approve_status", 0)));
            server.route(service.getKey(), "revoke", call -> decide(store, call, category, 0));
        }
        server.route("Reimbursement", "reimbursementUpdate", call -> {
            Store.Application app = own(store, call, call.integer("id", 0), 8, "changed");
            reimbursement(store, call, app);
            List<String> deleted = strings(call.str("deleted_receipts"));
            app.receipts.removeIf(r -> deleted.stream().anyMatch(d -> !d.isEmpty() && r.endsWith(d)));
            return new Said("Your reimbursement request was updated", map("message", "Your reimbursement request was updated"));
        });
        server.route("Reimbursement", "reimbursementDelete", call -> {
            Store.Application app = own(store, call, call.integer("id", 0), 8, "deleted");
            store.applications.remove(app);
            return new Said("Deleted successfully", map("message", "Deleted successfully"));
        });
        server.route("Reimbursement", "reimbursementList", call -> {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            List<Map<String, Object>> list = new ArrayList<>();
            store.applications.stream().filter(a -> a.pin.equals(call.user.pin) && a.category == 8)
                    .sorted(Comparator.comparingLong((Store.Application a) -> a.applyTime).reversed())
                    .forEach(a -> {
                        Map<String, Object> item = item(store, a);
                        list.add(map("id", a.code, "allowance_type", item.get("allowance_type"),
                                "purpose_type", item.get("purpose_type"), "amount", a.amount,
                                "additional_employee", a.additional, "receipts", a.receipts,
                                "rmb_start_date", format.format(new Date(a.startDate * 1000)),
                                "rmb_end_date", format.format(new Date(a.endDate * 1000)),
                                "remarks", a.remark, "status", a.status));
                    });
            return list;
        });
        server.route("MyApplication", "my_application", call -> {
            int category = call.integer("category", 0), status = call.integer("approve_status", 1);
            List<Store.Application> list = store.applications.stream()
                    .filter(a -> a.pin.equals(call.user.pin) && a.category == category)
                    .filter(a -> status == Store.PENDING || status == Store.APPROVED || status == Store.REJECTED
                            ? a.status == status : a.status != Store.PENDING)
                    .sorted(Comparator.comparingLong((Store.Application a) -> a.applyTime).reversed())
                    .collect(Collectors.toList());
            return map("items", Store.page(list, call.page()).stream().map(a -> item(store, a)).collect(Collectors.toList()));
        });
        server.route("MyApplication", "cancel", call -> {
            Store.Application app = own(store, call, call.integer("code", 0), call.integer("category", 0), "cancelled");
            app.status = Store.CANCELLED;
            app.steps.add(new Store.Step(call.user.pin, Store.REJECTED, "Cancelled", now(), ""));
            String message = "Your " + NAMES.get(app.category) + " request was cancelled";
            return new Said(message, map("message", message));
        });
        server.route("Notification", "pull_approve_flow", call -> {
            Store.Application app = store.application(call.integer("code", 0), call.integer("category", 0));
            if (app == null) throw new Refusal("No such request");
            if (!app.pin.equals(call.user.pin) && !store.canApprove(call.user, app)) throw new Refusal("You may not see this request");
            List<Map<String, Object>> items = new ArrayList<>();
            for (Store.Step step : app.steps) {
                Store.Employee e = store.employee(step.pin);
                items.add(map("approve_status", step.status, "photo", e.photo, "name", e.name,
                        "approve_describe", step.describe, "action_time", step.time, "remark", step.remark));
            }
            if (app.status == Store.PENDING) {
                Store.Employee next = store.approvers(app).get(0);
                items.add(map("approve_status", Store.PENDING, "photo", next.photo, "name", next.name,
                        "approve_describe", "Waiting for approval", "action_time", 0, "remark", ""));
            }
            return map("items", items);
        });
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The caller's own pending application (the id of cancel, update and delete). */
    private static Store.Application own(Store store, Call call, int code, int category, String action) {
        Store.Application app = store.application(code, category);
        if (app == null || !app.pin.equals(call.user.pin)) throw new Refusal("No such request of yours");
        if (app.status != Store.PENDING) throw new Refusal("Only a pending request can be " + action);
        return app;
    }

    private static String categoryName(List<Store.Code> codes, int code, String what) {
        String name = Store.name(codes, String.valueOf(code));
        if (name == null) throw new Refusal("Please choose the " + what + " type");
        return name;
    }

    private static Said apply(Store store, Call call, int category) {
        Store.Application app = new Store.Application();
        app.category = category;
        app.pin = call.user.pin;
        app.applyTime = now();
        app.remark = call.str("remark");
        switch (category) {
            case 1:
            case 2:
            case 4: {
                List<Store.Code> codes = category == 1 ? store.leave_categories : category == 2 ? store.overtime_categories : store.training_categories;
                String key = category == 1 ? "leave_type" : category == 2 ? "overtime_type" : "training_type";
                app.typeCode = call.integer(key, -1);
                app.type = categoryName(codes, app.typeCode, NAMES.get(category));
                app.start = call.lng("start", -1);
                app.end = call.lng("end", -1);
                if (app.start <= 0 || app.end <= 0) throw new Refusal("Please choose the start and end time");
                if (app.end <= app.start) throw new Refusal("The end must be after the start");
                boolean overlap = store.applications.stream().anyMatch(a -> a.category == category && a.pin.equals(app.pin)
                        && (a.status == Store.PENDING || a.status == Store.APPROVED) && a.start < app.end && a.end > app.start);
                if (overlap) throw new Refusal("You have already applied for " + NAMES.get(category) + " at this time");
                app.paymentType = call.integer("leave_payment_type", 0);
                app.dayType = call.integer("day_type", 0);
                break;
            }
            case 3: {
                app.punchTime = call.lng("punch_time", -1);
                if (app.punchTime <= 0) throw new Refusal("Please choose the punch time");
                app.punchType = String.valueOf(call.integer("punch_type", -1));
                app.type = Store.name(store.punch_categories, app.punchType);
                if (app.type == null) throw new Refusal("Please choose a punch type");
                app.workCode = call.integer("work_code", 0);
                if (app.workCode > 0 && Store.name(store.work_codes, String.valueOf(app.workCode)) == null) {
                    throw new Refusal("Unknown work code " + app.workCode);
                }
                break;
            }
            case 5: {
                app.attDate = call.lng("att_date", 0);
                LocalDate date = Store.date(app.attDate);
                Store.Shift shift = store.shift(call.integer("adjust_shift", 0));
                if (shift == null) throw new Refusal("Please choose a shift");
                Store.Shift current = store.shiftOn(call.user, date);
                if (shift == current) throw new Refusal(shift.label() + " is already your shift on " + date);
                boolean twice = store.applications.stream().anyMatch(a -> a.category == 5 && a.pin.equals(app.pin)
                        && a.status == Store.PENDING && Store.date(a.attDate).equals(date));
                if (twice) throw new Refusal("You have already asked for a shift change on " + date);
                app.adjustShift = shift.code;
                app.previousShift = call.str("previous_shift").isEmpty() ? current.label() : call.str("previous_shift");
                app.currentShift = shift.label();
                app.type = date.format(Store.DATE);
                break;
            }
            default:
                app.type = "Reimbursement";
                reimbursement(store, call, app);
        }
        app.code = store.nextCode();
        app.steps.add(new Store.Step(app.pin, Store.APPROVED, "Applied", app.applyTime, app.remark));
        store.applications.add(app);
        String message = "Your " + NAMES.get(category) + " request was submitted";
        return new Said(message, map("message", message, "code", app.code));
    }

    /** Reads the reimbursement fields of apply and reimbursementUpdate; new receipts become files. */
    private static void reimbursement(Store store, Call call, Store.Application app) {
        app.startDate = call.lng("start_date", 0);
        app.endDate = call.lng("end_date", 0);
        if (app.startDate <= 0 || app.endDate < app.startDate) throw new Refusal("Please choose the start and end date");
        app.allowance = call.integer("allowance_type", 0);
        app.purpose = call.integer("purpose_type", 0);
        if (store.allowance_types.stream().noneMatch(t -> t.id == app.allowance)) throw new Refusal("Please choose an allowance type");
        if (store.purpose_types.stream().noneMatch(t -> t.id == app.purpose)) throw new Refusal("Please choose a purpose type");
        try {
            app.amount = Double.parseDouble(call.str("amount"));
        } catch (NumberFormatException e) {
            app.amount = 0;
        }
        if (app.amount <= 0) throw new Refusal("Please enter a valid amount");
        Map<String, String> additional = new LinkedHashMap<>();
        for (String pin : strings(call.str("additional_employee"))) {
            Store.Employee e = store.employee(pin);
            if (e == null) throw new Refusal("No employee has the number " + pin);
            additional.put(e.pin, e.name);
        }
        List<String> receipts = new ArrayList<>();
        for (String receipt : strings(call.str("receipts"))) {
            int at = receipt.indexOf('@');
            String kind = at < 0 ? "" : receipt.substring(0, at);
            String extension = kind.substring(kind.lastIndexOf('.') + 1).toLowerCase().replaceAll("[^a-z0-9]", "");
            if (extension.isEmpty()) extension = "jpg";
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(receipt.substring(at + 1));
            } catch (IllegalArgumentException e) {
                throw new Refusal("A receipt could not be read");
            }
            String type = extension.equals("pdf") ? "application/pdf" : "image/" + (extension.equals("jpg") ? "jpeg" : extension);
            receipts.add(store.putFile("receipt-" + store.nextCode() + "." + extension, type, bytes).substring(1));
        }
        if (app.receipts.isEmpty() && receipts.isEmpty()) throw new Refusal("Please add a receipt");
        app.additional = additional;
        app.receipts.addAll(receipts);
        app.remark = call.str("remark");
    }

    /** The texts of a JSON array parameter. */
    static List<String> strings(String json) {
        List<String> list = new ArrayList<>();
        JsonElement parsed = Store.json(json);
        if (parsed != null && parsed.isJsonArray()) {
            JsonArray array = parsed.getAsJsonArray();
            array.forEach(e -> list.add(e.isJsonPrimitive() ? e.getAsString() : e.toString()));
        }
        return list;
    }

    private static List<Map<String, Object>> approvalList(Store store, Call call, int category) {
        int status = call.integer("approve_status", 1);
        // order_by 2 (approval time): by the time of the last decision, oldest first; else by request time, newest first
        Comparator<Store.Application> order = call.integer("order_by", 1) == 2 ? Comparator.comparingLong(a -> a.steps.get(a.steps.size() - 1).time)
                : Comparator.comparingLong((Store.Application a) -> a.applyTime).reversed();
        List<Store.Application> list = store.applications.stream()
                .filter(a -> a.category == category && a.status == status && store.canApprove(call.user, a))
                .sorted(order).collect(Collectors.toList());
        return Store.page(list, call.page()).stream().map(a -> item(store, a)).collect(Collectors.toList());
    }

    /** approve (status 2 or 3) or revoke (status 0) of an application. */
    private static Said decide(Store store, Call call, int category, int status) {
        Store.Application app = store.application(call.integer("code", 0), category);
        if (app == null) throw new Refusal("No such request");
        if (!store.canApprove(call.user, app)) throw new Refusal("You may not decide on this request");
        String describe;
        if (status == 0) {
            if (app.status != Store.APPROVED) throw new Refusal("Only an approved request can be revoked");
            app.status = Store.REJECTED;
            describe = "Revoked";
            store.punchLog.removeIf(p -> p.application == app.code);
        } else {
            if (status != Store.APPROVED && status != Store.REJECTED) throw new Refusal("Unknown decision " + status);
            if (app.status != Store.PENDING) throw new Refusal("This request is already closed");
            app.status = status;
            describe = status == Store.APPROVED ? "Approved" : "Rejected";
            if (status == Store.APPROVED && category == 3) {
                Store.Punch punch = new Store.Punch();
                punch.pin = app.pin;
                punch.time = app.punchTime;
                punch.typeCode = app.punchType;
                punch.type = app.type;
                punch.workCode = app.workCode > 0 ? String.valueOf(app.workCode) : "";
                punch.describe = "Manual punch";
                punch.source = 3;
                punch.application = app.code;
                store.punchLog.add(punch);
            }
        }
        app.steps.add(new Store.Step(call.user.pin, status == Store.APPROVED ? Store.APPROVED : Store.REJECTED, describe,
                now(), call.str("remark")));
        return new Said(describe, map("message", describe));
    }

    static String describe(Store.Application app) {
        return app.status == Store.PENDING ? "Pending" : app.steps.get(app.steps.size() - 1).describe;
    }

    /** An application as the lists show it (approval list, my applications, notifications). */
    static Map<String, Object> item(Store store, Store.Application a) {
        Store.Employee e = store.employee(a.pin);
        Map<String, Object> item = map("code", a.code, "category", a.type, "photo", e.photo, "pin", e.pin, "name", e.name,
                "apply_time", a.applyTime, "approve_status", a.status, "approve_describe", describe(a), "remark", a.remark,
                "start", a.start, "end", a.end, "punch_time", a.punchTime,
                "previous_shift", a.previousShift, "currently_shift", a.currentShift,
                "start_date", a.startDate, "end_date", a.endDate, "amount", a.amount,
                "additional_employee", a.additional, "receipts", a.receipts);
        if (a.category == 8) {
            store.allowance_types.stream().filter(t -> t.id == a.allowance).findFirst().ifPresent(t -> item.put("allowance_type", t));
            store.purpose_types.stream().filter(t -> t.id == a.purpose).findFirst().ifPresent(t -> item.put("purpose_type", t));
        }
        return item;
    }
}
