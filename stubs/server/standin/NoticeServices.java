/*
 * Stand-in SOAP server (a replacement for the app's real web service, which cannot be had): the
 * services Announcement and Notification.pull_notification. A user's notifications are computed:
 * applications they may decide on or whose decision concerns them, announcements sent to them,
 * and the attendance exceptions of their last 30 days; "unread" counts what came after their
 * last look at a category.
 */
package standin;

import standin.StandInServer.Refusal;
import standin.StandInServer.Said;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static standin.AccountServices.map;

final class NoticeServices {
    private NoticeServices() {
    }

    static void register(StandInServer server, Store store) {
        server.route("Announcement", "pull_announcement", call -> {
            int category = call.integer("category", 0);
            List<Store.Announcement> list = store.notices.stream()
                    .filter(n -> n.category == 1 || call.user.pin.equals(n.sender) || call.user.pin.equals(n.user))
                    .filter(n -> category == 0 || n.category == category)
                    .sorted(Comparator.comparingLong((Store.Announcement n) -> n.time).reversed())
                    .collect(Collectors.toList());
            return Store.page(list, call.page()).stream().map(n -> {
                boolean sent = call.user.pin.equals(n.sender);
                Store.Employee other = store.employee(sent && n.category == 2 ? n.user : n.sender);
                return map("notification_time", n.time, "name", other.name, "category", label(n), "subject", n.subject,
                        "content", n.content, "photo", other.photo, "sender", sent);
            }).collect(Collectors.toList());
        });
        server.route("Announcement", "upload_announcement", call -> {
            if (!"2".equals(call.user.role)) throw new Refusal("Only an administrator may send announcements");
            Store.Announcement notice = new Store.Announcement();
            notice.category = call.integer("category", 0);
            notice.user = call.str("user");
            notice.subject = call.str("subject");
            notice.content = call.str("content");
            notice.time = call.lng("send_time", RequestServices.now());
            notice.sender = call.user.pin;
            if (notice.category != 1 && notice.category != 2) throw new Refusal("Please choose public or private");
            if (notice.category == 2 && store.employee(notice.user) == null) throw new Refusal("Please choose the person to tell");
            if (notice.category == 1) notice.user = "";
            if (notice.subject.isEmpty()) throw new Refusal("Please enter a subject");
            notice.id = store.nextCode();
            store.notices.add(notice);
            return new Said("Announcement sent", map("message", "Announcement sent"));
        });
        server.route("Notification", "pull_notification", call -> {
            int category = call.integer("category", 0);
            if (category == 0) {
                if (call.page() > 1) return List.of();
                return store.notification_categories.stream().map(c -> {
                    long seen = store.seen.getOrDefault(call.user.pin + "/" + c.category, 0L);
                    long unread = items(store, call.user, c.category).stream()
                            .filter(i -> (long) i.get("notification_time") > seen).count();
                    return map("category", c.category, "category_label", c.label, "unread", unread);
                }).collect(Collectors.toList());
            }
            List<Map<String, Object>> items = items(store, call.user, category);
            store.seen.put(call.user.pin + "/" + category, RequestServices.now());
            return map("items", Store.page(items, call.page()));
        });
    }

    private static String label(Store.Announcement n) {
        return n.category == 1 ? "Public" : "Private";
    }

    /** The notifications of one category, newest first; each has its time in notification_time. */
    private static List<Map<String, Object>> items(Store store, Store.Employee user, int category) {
        List<Map<String, Object>> items = new ArrayList<>();
        if (category == 6) {
            for (Store.Announcement n : store.notices) {
                if (n.sender.equals(user.pin) || !(n.category == 1 || user.pin.equals(n.user))) continue;
                Store.Employee from = store.employee(n.sender);
                items.add(map("code", n.id, "category", label(n), "photo", from.photo, "name", from.name,
                        "subject", n.subject, "content", n.content, "remark", "", "approve_describe", "",
                        "notification_time", n.time, "apply_time", n.time));
            }
        } else if (category == 7) {
            LocalDate today = LocalDate.now(Store.ZONE);
            for (LocalDate d = today.minusDays(30); !d.isAfter(today); d = d.plusDays(1)) {
                Store.Day day = store.day(user, d);
                long end = Store.epoch(d, day.shift.end);
                if (day.late > 0) items.add(exception(user, d, 1, "Late " + day.late + " min", 2, day.in));
                if (day.early > 0) items.add(exception(user, d, 2, "Early leave " + day.early + " min", 3, day.out));
                if (day.absent) items.add(exception(user, d, 3, "Absent", 2, end));
                if (day.overtime > 0) items.add(exception(user, d, 4, "Overtime " + day.overtime + " min", 1, end));
            }
        } else {
            for (Store.Application a : store.applications) {
                boolean decider = !a.pin.equals(user.pin) && store.approvers(a).contains(user);
                boolean decided = a.pin.equals(user.pin) && a.steps.size() > 1;
                if (a.category != category || !(decider || decided)) continue;
                Map<String, Object> item = RequestServices.item(store, a);
                item.put("notification_time", a.steps.get(a.steps.size() - 1).time);
                items.add(item);
            }
        }
        items.sort(Comparator.comparingLong((Map<String, Object> i) -> (long) i.get("notification_time")).reversed());
        return items;
    }

    private static Map<String, Object> exception(Store.Employee user, LocalDate date, int kind, String text, int value, long time) {
        return map("code", (int) date.toEpochDay() * 10 + kind, "category", text, "category_val", value,
                "photo", user.photo, "name", user.name, "remark", "", "approve_describe", "",
                "notification_time", time, "apply_time", time);
    }
}
