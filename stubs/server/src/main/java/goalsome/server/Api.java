/*
 * Stand-in for the app's backend (stubs/server), written from the app's calls
 * (survey/api.md, Model/Api/ApiClient.kt, the @JSONField names of Model/Entity). This file:
 * every endpoint, dispatched on the path, working on the in-memory Store. A GS day runs from
 * 03:00 to 03:00 local time; local time is the user's secondsFromGMT (kept from project/save
 * and tweet/create, 28800 until then). Orders are created unpaid and no route marks them paid;
 * everything a payment would unlock (isBao, locked money, the challenge) is derived from orders
 * whose status is "Paid".
 */
package goalsome.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request passes through handle, which matches the id and token headers to a stored user and
 * then dispatches on the path to a method that reads and changes Store records in place; project,
 * bao and team views are rebuilt on each call, and settle and settleBao bring missed periods up to
 * date first.
 */
final class Api {
    static final long DAY = 86400;
    static final int PAGE = 20;
    static final int DEFAULT_GMT = 28800;
    static final int TEAM_CAPACITY = 5;
    static final Set<String> ANONYMOUS = new HashSet<>(Arrays.asList(
            "user/checkMail", "user/login", "user/register", "user/wxlogin", "user/sendForgetCode",
            "user/resetPassword", "user/jobs", "user/jobSearch", "user/unbind", "user/appVersion",
            "rank/tags", "discuss/partitions"));

    /** A business failure: answered with HTTP 200 and this code and msg. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static Fail fail(String msg) {
        return new Fail(1, msg);
    }

    /** One call: query and form params merged, the uploaded bytes, the caller. */
    static final class Req {
        String path;
        String base;
        String headerId;
        String headerToken;
        final Map<String, String> params = new HashMap<>();
        byte[] upload;
        String uploadType;
        JSONObject me;

        String str(String key) {
            return params.get(key);
        }

        String need(String key) {
            String v = params.get(key);
            if (v == null) throw fail("缺少参数 " + key);
            return v;
        }

        long id(String key) {
            return parseLong(need(key));
        }

        Long optId(String key) {
            String v = params.get(key);
            return v == null || v.isEmpty() ? null : parseLong(v);
        }

        int integer(String key, int def) {
            String v = params.get(key);
            return v == null || v.isEmpty() ? def : (int) parseLong(v);
        }

        double dbl(String key, double def) {
            String v = params.get(key);
            return v == null || v.isEmpty() ? def : Double.parseDouble(v);
        }

        boolean bool(String key) {
            return "true".equalsIgnoreCase(params.get(key)) || "1".equals(params.get(key));
        }

        JSONObject json(String key) {
            JSONObject o = JSON.parseObject(need(key));
            if (o == null) throw fail("参数有误 " + key);
            return o;
        }

        List<Long> ids(String key) {
            List<Long> out = new ArrayList<>();
            JSONArray a = JSON.parseArray(need(key));
            if (a != null) for (Object o : a) out.add(o instanceof Number ? ((Number) o).longValue() : parseLong(o.toString()));
            return out;
        }

        static long parseLong(String v) {
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return (long) Double.parseDouble(v.trim());
            }
        }
    }

    final Store db;
    final JSONObject appVersion = new JSONObject(true);
    private final SecureRandom random = new SecureRandom();
    private double lastStamp;
    private long pmId;
    private long defaultFaceId;

    Api(Store db) {
        this.db = db;
        appVersion.put("versionCode", 0);
        appVersion.put("versionName", "");
        appVersion.put("content", "");
        appVersion.put("androidLink", "");
        appVersion.put("androidLinkName", "");
        appVersion.put("createdAt", 0.0);
        seed();
    }

    /** Configuration and seed lists: the PM account, jobs, tags, partitions, sample teams. */
    private void seed() {
        JSONObject pm = newUser("狗剩产品经理", "");
        pm.put("isNew", false);
        pmId = pm.getLongValue("cloudId");
        for (String job : new String[]{"学生", "程序员", "设计师", "产品经理", "教师", "医生", "销售", "自由职业", "其他"}) {
            JSONObject j = new JSONObject(true);
            j.put("name", job);
            db.insert("jobs", j);
        }
        String[][] tags = {
                {"阅读", "读书", "看书", "阅读", "书"}, {"运动", "跑步", "健身", "运动", "瑜伽", "游泳", "锻炼"},
                {"学习", "学习", "英语", "单词", "考试", "课程"}, {"作息", "早起", "早睡", "作息", "睡觉"},
                {"写作", "写作", "日记", "写字", "博客"}, {"技能", "编程", "画画", "吉他", "钢琴", "练字"}};
        for (String[] t : tags) {
            JSONObject tag = new JSONObject(true);
            tag.put("name", t[0]);
            tag.put("_keywords", Arrays.asList(t).subList(1, t.length));
            db.insert("tags", tag);
        }
        for (String name : new String[]{"默认", "打卡交流", "经验分享", "建议反馈"}) {
            JSONObject p = new JSONObject(true);
            p.put("name", name);
            db.insert("partitions", p);
        }
        String[][] samples = {{"狗剩官方小队", "10000", "官方推荐的小队，欢迎一起打卡"}, {"早起打卡小队", "10001", "官方推荐的早起小队"}};
        for (String[] s : samples) {
            JSONObject team = newTeam(pmId, s[0], s[2], true);
            team.put("code", s[1]);
            team.put("isSample", true);
        }
    }

    Object handle(Req r) {
        r.me = caller(r);
        if (r.me == null && !ANONYMOUS.contains(r.path)) throw new Fail(2, "请重新登录");
        switch (r.path) {
            // user
            case "user/checkMail": return checkMail(r);
            case "user/login": return login(r);
            case "user/register": return register(r);
            case "user/wxlogin": return wxLogin(r);
            case "user/info": return userView(r.me, true);
            case "user/setting": return setting(r);
            case "user/photo": return upload(r);
            case "user/savePrinciple": return savePrinciple(r);
            case "user/jobs": return jobs();
            case "user/jobSearch": return jobSearch(r);
            case "user/jobsChange": return jobsChange(r);
            case "user/changePassword": return changePassword(r);
            case "user/sendForgetCode": return sendForgetCode(r);
            case "user/resetPassword": return resetPassword(r);
            case "user/appVersion": return appVersion;
            case "user/pm": return userView(db.get("users", pmId), false);
            case "user/bind": r.me.put("_deviceToken", r.need("deviceToken")); return null;
            case "user/unbind": if (r.me != null) r.me.remove("_deviceToken"); return null;
            case "user/unread": return unread(r);
            // projects
            case "project/save": return saveProject(r);
            case "project/mine": return myProjects(r);
            case "project/list": return listProjects(r);
            case "project/get": return getProject(r);
            case "project/start": return startProject(r);
            case "project/pause": return pauseProject(r);
            case "project/reset": return resetProject(r);
            case "project/finish": return finishProject(r, true);
            case "project/reChallenge": return finishProject(r, false);
            case "project/delete": return deleteProject(r);
            case "project/earn": return projectEarn(r);
            case "project/analyzeProject": return analyzeProject(r);
            case "project/analyzeAll": return analyzeAll(r);
            // tweets
            case "tweet/all": return allTweets(r);
            case "tweet/get": return tweetView(visibleTweet(r, r.id("tweetCloudId")), r.me);
            case "tweet/create": return createTweet(r);
            case "tweet/delete": return deleteTweet(r);
            case "tweet/toggleAgreement": return toggleAgreement(r, "tweet", visibleTweet(r, r.id("tweetCloudId")));
            case "tweet/commentsAgreements": return commentsAgreements(r, "tweet", visibleTweet(r, r.id("tweetCloudId")));
            case "tweet/sendComment": return sendComment(r, "tweet");
            case "tweet/report": return report(r, "tweet", visibleTweet(r, r.id("tweetCloudId")));
            case "tweet/upload": return upload(r);
            case "tweet/recent": return recentTweets(r);
            // discussions
            case "discuss/all": return allDiscusses(r);
            case "discuss/get": return discussView(discuss(r.id("discussCloudId")), r.me);
            case "discuss/create": return createDiscuss(r);
            case "discuss/delete": return deleteDiscuss(r);
            case "discuss/toggleAgreement": return toggleAgreement(r, "discuss", discuss(r.id("discussCloudId")));
            case "discuss/commentsAgreements": return commentsAgreements(r, "discuss", discuss(r.id("discussCloudId")));
            case "discuss/sendComment": return sendComment(r, "discuss");
            case "discuss/report": return report(r, "discuss", discuss(r.id("discussCloudId")));
            case "discuss/upload": return upload(r);
            case "discuss/partitions": return partitions();
            // chat
            case "chat/send": return sendChat(r);
            case "chat/messageList": return messageList(r);
            case "chat/conversationList": return conversationList(r);
            case "chat/conversation": return conversation(r);
            case "chat/otherIsRead": return markOthersRead(r);
            case "chat/notificationIsRead": return markOneRead(r);
            case "chat/upload": return upload(r);
            // ranks
            case "rank/tags": return tags();
            case "rank/project": return projectRank(r);
            case "rank/user": return userRank();
            case "rank/team": return teamRank();
            // teams
            case "team/mine": return myTeams(r);
            case "team/create": return saveTeam(r);
            case "team/info": return teamView(teamByCode(r.need("code")));
            case "team/availableTeam": return availableTeams(r);
            case "team/availableProject": return availableProjects(r);
            case "team/applyToJoin": return applyToJoin(r);
            case "team/inviteToJoin": return inviteToJoin(r);
            case "team/fetchApplyProjects": return applyProjects(r);
            case "team/agreeApplyToJoinTeam": return agreeApply(r);
            case "team/leave": return leaveTeam(r);
            case "team/sendMsg": return sendTeamMessage(r);
            case "team/match": return matchTeams(r);
            // bao
            case "bao/join": return baoJoin(r);
            case "bao/mine":
            case "bao/yesterday": return baoMine(r);
            case "bao/history": return baoHistory(r);
            case "bao/applyWithdraw": return applyWithdraw(r, "bao");
            case "bao/getWithdrawApply": return pendingWithdraw(r, "bao");
            // insurance (the paid challenge)
            case "insurance/join": return insuranceJoin(r);
            case "insurance/payment": return insurancePayment(r);
            case "insurance/analyze": return insuranceShared(r);
            case "insurance/rank": return insuranceRank(r);
            case "insurance/applyWithdraw": return applyWithdraw(r, "insurance");
            case "insurance/getWithdrawApply": return pendingWithdraw(r, "insurance");
            default: throw new Fail(3, "接口不存在: " + r.path);
        }
    }

    // ------------------------------------------------------------------ time

    /** Creation stamp in epoch seconds; strictly increasing so cursor paging never skips ties. */
    double now() {
        double t = System.currentTimeMillis() / 1000.0;
        if (t <= lastStamp) t = Math.round(lastStamp * 1000 + 1) / 1000.0;
        lastStamp = t;
        return t;
    }

    static double clock() {
        return System.currentTimeMillis() / 1000.0;
    }

    /** Local midnight of the GS day (03:00 to 03:00) holding t. */
    static long gsZero(double t, int off) {
        long s = (long) Math.floor(t) + off - 3 * 3600;
        return Math.floorDiv(s, DAY) * DAY - off;
    }

    /** 1 = Monday ... 7 = Sunday. */
    static int weekday(long zero, int off) {
        return (int) Math.floorMod(Math.floorDiv(zero + off, DAY) + 3, 7L) + 1;
    }

    int off(JSONObject userOrProject) {
        JSONObject u = userOrProject.containsKey("userCloudId") ? db.get("users", userOrProject.getLongValue("userCloudId")) : userOrProject;
        return u == null || !u.containsKey("_secondsFromGMT") ? DEFAULT_GMT : u.getIntValue("_secondsFromGMT");
    }

    // ------------------------------------------------------------------ users

    private JSONObject caller(Req r) {
        if (r.headerId == null || r.headerToken == null) return null;
        try {
            JSONObject u = db.get("users", Long.parseLong(r.headerId.trim()));
            return u != null && r.headerToken.equals(u.getString("_token")) ? u : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JSONObject newUser(String username, String mail) {
        JSONObject u = new JSONObject(true);
        u.put("username", username);
        u.put("_mail", mail);
        u.put("faceUrl", "");
        u.put("jobName", "");
        u.put("principle", "");
        u.put("score", 0L);
        u.put("tweetCount", 0L);
        u.put("isNew", true);
        u.put("_token", UUID.randomUUID().toString().replace("-", ""));
        u.put("createdAt", now());
        return db.insert("users", u);
    }

    JSONObject user(long id) {
        return db.get("users", id);
    }

    JSONObject userView(JSONObject u, boolean owner) {
        if (u == null) return null;
        long id = u.getLongValue("cloudId");
        JSONObject v = new JSONObject(true);
        v.put("cloudId", id);
        v.put("username", u.getString("username"));
        v.put("faceUrl", u.getString("faceUrl"));
        v.put("mail", owner ? u.getString("_mail") : "");
        v.put("jobName", u.getString("jobName"));
        v.put("level", level(u.getLongValue("score")));
        v.put("score", u.getLongValue("score"));
        v.put("tweetCount", u.getLongValue("tweetCount"));
        v.put("principle", u.getString("principle"));
        v.put("isBaoUser", !paidOrders(id, "bao").isEmpty());
        v.put("isInsuranceUser", !paidOrders(id, "insurance").isEmpty());
        v.put("isNew", u.getBooleanValue("isNew"));
        int rank = 0, jobRank = 0, inJob = 0, position = 0;
        for (JSONObject other : usersByScore()) {
            position++;
            boolean sameJob = !u.getString("jobName").isEmpty() && u.getString("jobName").equals(other.getString("jobName"));
            if (sameJob) inJob++;
            if (other == u) {
                rank = position;
                jobRank = sameJob ? inJob : 0;
            }
        }
        v.put("rank", rank);
        v.put("jobRank", jobRank);
        if (owner) v.put("token", u.getString("_token"));
        return v;
    }

    static String level(long score) {
        return score < 20 ? "新人" : score < 100 ? "入门" : score < 300 ? "坚持者" : score < 1000 ? "达人" : "大神";
    }

    /** Users with points, best first (ties: earlier sign-up first). */
    private List<JSONObject> usersByScore() {
        List<JSONObject> list = db.where("users", u -> u.getLongValue("score") > 0);
        list.sort(Comparator.comparingLong((JSONObject u) -> -u.getLongValue("score"))
                .thenComparingDouble(u -> u.getDoubleValue("createdAt")));
        return list;
    }

    private JSONObject userByMail(String mail) {
        String m = mail.trim().toLowerCase();
        return m.isEmpty() ? null : db.first("users", u -> m.equals(u.getString("_mail")));
    }

    private Object checkMail(Req r) {
        if (userByMail(r.need("mail")) == null) throw new Fail(3, "该邮箱尚未注册");
        return null;
    }

    private Object login(Req r) {
        JSONObject u = userByMail(r.need("mail"));
        if (u == null) throw new Fail(3, "该邮箱尚未注册");
        if (!r.need("password").equals(u.getString("_password"))) throw fail("密码错误");
        return userView(u, true);
    }

    private Object register(Req r) {
        String mail = r.need("mail").trim().toLowerCase();
        String name = r.need("username").trim();
        String password = r.need("password");
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || mail.length() > 49) throw fail("邮箱格式不正确");
        if (name.isEmpty() || name.length() > 10) throw fail("昵称长度在1到10个字符之间");
        checkPassword(password);
        if (userByMail(mail) != null) throw fail("该邮箱已注册");
        JSONObject u = newUser(name, mail);
        u.put("_password", password);
        u.put("faceUrl", r.str("faceUrl") != null ? r.str("faceUrl") : defaultFace(r));
        return userView(u, true);
    }

    private static void checkPassword(String password) {
        if (password.isEmpty() || password.length() > 29) throw fail("密码长度在1到29个字符之间");
    }

    /** WeChat cannot be asked here: a user is found or created under the code the app sends. */
    private Object wxLogin(Req r) {
        String code = r.need("wxCode");
        if (code.isEmpty()) throw fail("微信登录失败");
        JSONObject u = db.first("users", x -> code.equals(x.getString("_wxCode")));
        if (u == null) {
            u = newUser("微信用户", "");
            u.put("username", "微信用户" + u.getLongValue("cloudId"));
            u.put("_wxCode", code);
            u.put("faceUrl", defaultFace(r));
        }
        return userView(u, true);
    }

    /** A new user's avatar: one plain square; its URL holds "default", by which the app tells it from a chosen one (MainMineView). */
    private String defaultFace(Req r) {
        if (db.get("files", defaultFaceId) == null) {
            BufferedImage img = new BufferedImage(250, 250, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x9E, 0x9E, 0x9E));
            g.fillRect(0, 0, 250, 250);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String url = storeFile(r, out.toByteArray(), "image/png", 250, 250);
            defaultFaceId = Long.parseLong(url.replaceAll(".*/files/(\\d+)\\..*", "$1"));
        }
        return r.base + "files/" + defaultFaceId + ".default.png?imageInfo/w/250/h/250";
    }

    private Object setting(Req r) {
        String name = r.need("username").trim();
        if (name.isEmpty() || name.length() > 10) throw fail("昵称长度在1到10个字符之间");
        r.me.put("username", name);
        if (r.str("faceUrl") != null) r.me.put("faceUrl", r.str("faceUrl"));
        return null;
    }

    private Object savePrinciple(Req r) {
        String p = r.need("principle").trim();
        if (p.length() > 13) throw fail("座右铭请不要超过13个字");
        r.me.put("principle", p);
        return null;
    }

    private JSONObject jobView(JSONObject job) {
        JSONObject v = Store.pub(job);
        String name = job.getString("name");
        v.put("total", db.where("users", u -> name.equals(u.getString("jobName"))).size());
        return v;
    }

    private Object jobs() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject j : db.all("jobs")) out.add(jobView(j));
        return out;
    }

    private Object jobSearch(Req r) {
        String keywords = r.need("keywords");
        List<JSONObject> list = new ArrayList<>();
        String k = keywords.trim();
        if (!k.isEmpty()) for (JSONObject j : db.all("jobs")) if (j.getString("name").contains(k)) list.add(jobView(j));
        JSONObject v = new JSONObject(true);
        v.put("keywords", keywords);
        v.put("jobList", list);
        return v;
    }

    private Object jobsChange(Req r) {
        String job = r.need("job").trim();
        if (job.isEmpty() || job.length() > 10) throw fail("职业名称在1到10个字符之间");
        if (db.first("jobs", j -> job.equals(j.getString("name"))) == null) {
            JSONObject j = new JSONObject(true);
            j.put("name", job);
            db.insert("jobs", j);
        }
        r.me.put("jobName", job);
        return null;
    }

    private Object changePassword(Req r) {
        if (!r.need("old").equals(r.me.getString("_password"))) throw fail("旧密码错误");
        checkPassword(r.need("new"));
        r.me.put("_password", r.need("new"));
        return userView(r.me, true);
    }

    /** No mail can go out: the six-digit code is written to the log (stdout) instead. */
    private Object sendForgetCode(Req r) {
        JSONObject u = userByMail(r.need("mail"));
        if (u == null) throw new Fail(3, "该邮箱尚未注册");
        String code = String.format("%06d", random.nextInt(1000000));
        String mail = u.getString("_mail");
        for (JSONObject old : db.where("resetCodes", c -> mail.equals(c.getString("mail")))) db.remove("resetCodes", old.getLongValue("cloudId"));
        JSONObject c = new JSONObject(true);
        c.put("mail", mail);
        c.put("code", code);
        c.put("expiresAt", clock() + 30 * 60);
        db.insert("resetCodes", c);
        System.out.println("[goalsome-stub] password reset code for " + mail + ": " + code);
        return null;
    }

    private Object resetPassword(Req r) {
        JSONObject u = userByMail(r.need("mail"));
        if (u == null) throw new Fail(3, "该邮箱尚未注册");
        String mail = u.getString("_mail");
        String code = r.need("code").trim();
        JSONObject c = db.first("resetCodes", x -> mail.equals(x.getString("mail")));
        if (c == null || code.length() != 6 || !code.equalsIgnoreCase(c.getString("code")) || c.getDoubleValue("expiresAt") < clock()) {
            throw fail("验证码错误或已过期");
        }
        checkPassword(r.need("new"));
        u.put("_password", r.need("new"));
        db.remove("resetCodes", c.getLongValue("cloudId"));
        return null;
    }

    // ------------------------------------------------------------------ uploads

    private Object upload(Req r) {
        if (r.upload == null || r.upload.length == 0) throw fail("没有收到图片");
        int w = 0, h = 0;
        String format = null;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(r.upload))) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers != null && readers.hasNext()) {
                ImageReader reader = readers.next();
                reader.setInput(in);
                w = reader.getWidth(0);
                h = reader.getHeight(0);
                format = reader.getFormatName().toLowerCase();
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            w = h = 0;
        }
        String type = format != null ? "image/" + format
                : r.uploadType != null && r.uploadType.startsWith("image/") ? r.uploadType : "application/octet-stream";
        return storeFile(r, r.upload, type, w, h);
    }

    private String storeFile(Req r, byte[] bytes, String type, int w, int h) {
        JSONObject f = new JSONObject(true);
        f.put("contentType", type);
        f.put("width", w);
        f.put("height", h);
        f.put("_bytes", bytes);
        f.put("_ownerId", r.me == null ? 0 : r.me.getLongValue("cloudId"));
        return fileUrl(r, db.insert("files", f));
    }

    /** e.g. http://127.0.0.1:PORT/files/7.jpg?imageInfo/w/640/h/480 (GET ignores the query). */
    private static String fileUrl(Req r, JSONObject f) {
        String type = f.getString("contentType");
        String ext = type.startsWith("image/") ? type.substring(6).replace("jpeg", "jpg") : "bin";
        int w = f.getIntValue("width"), h = f.getIntValue("height");
        return r.base + "files/" + f.getLongValue("cloudId") + "." + ext + (w > 0 ? "?imageInfo/w/" + w + "/h/" + h : "");
    }

    // ------------------------------------------------------------------ notifications

    /** A notification for user `to` (never to the sender itself); refs are internal "_xxxId" keys. */
    private void notify(long to, String category, long senderId, Object... refs) {
        if (to == senderId || user(to) == null) return;
        JSONObject n = new JSONObject(true);
        n.put("category", category);
        n.put("isRead", false);
        n.put("createdAt", now());
        n.put("_userId", to);
        n.put("_senderId", senderId);
        for (int i = 0; i + 1 < refs.length; i += 2) n.put((String) refs[i], refs[i + 1]);
        db.insert("notifications", n);
    }

    private JSONObject notificationView(JSONObject n, JSONObject viewer) {
        JSONObject v = Store.pub(n);
        JSONObject sender = user(n.getLongValue("_senderId"));
        v.put("sender", userView(sender, false));
        if (n.containsKey("_chatMessageId")) v.put("chatMessage", chatView(db.get("chatMessages", n.getLongValue("_chatMessageId"))));
        if (n.containsKey("_teamMessageId")) {
            JSONObject m = db.get("teamMessages", n.getLongValue("_teamMessageId"));
            v.put("teamMessage", teamMessageView(m));
            if (m != null) v.put("teamCloudId", m.getLongValue("_teamId"));
        }
        if (n.containsKey("_tweetId")) {
            JSONObject t = db.get("tweets", n.getLongValue("_tweetId"));
            v.put("tweet", tweetView(t, viewer));
            if ("TweetAgreement".equals(n.getString("category")) && t != null)
                v.put("tweetAgreement", agreementView(n, "tweetCloudId", t, sender));
        }
        if (n.containsKey("_commentId")) v.put("comment", commentView(db.get("comments", n.getLongValue("_commentId"))));
        if (n.containsKey("_discussId")) {
            JSONObject d = db.get("discusses", n.getLongValue("_discussId"));
            v.put("discuss", discussView(d, viewer));
            if ("DiscussAgreement".equals(n.getString("category")) && d != null)
                v.put("discussAgreement", agreementView(n, "discussCloudId", d, sender));
        }
        if (n.containsKey("_teamApplyId")) v.put("teamApply", applyView(db.get("teamApplies", n.getLongValue("_teamApplyId"))));
        if (n.containsKey("_teamId")) v.put("team", teamView(db.get("teams", n.getLongValue("_teamId"))));
        return v;
    }

    /** The like a notification tells of: the notification's id and time, the liked item's id, the sender. */
    private JSONObject agreementView(JSONObject n, String itemIdName, JSONObject item, JSONObject sender) {
        JSONObject a = new JSONObject(true);
        a.put("cloudId", n.getLongValue("cloudId"));
        a.put(itemIdName, item.getLongValue("cloudId"));
        a.put("user", userView(sender, false));
        a.put("createdAt", n.getDoubleValue("createdAt"));
        return a;
    }

    private static boolean isMessageCategory(JSONObject n) {
        return "ChatMessage".equals(n.getString("category")) || "TeamMessage".equals(n.getString("category"));
    }

    /** Unread notifications, oldest first; chat and team messages count as delivered once sent here. */
    private Object unread(Req r) {
        long me = r.me.getLongValue("cloudId");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : db.where("notifications", n -> n.getLongValue("_userId") == me && !n.getBooleanValue("isRead")
                && !n.getBooleanValue("_delivered"))) {
            if (out.size() >= 200) break;
            out.add(notificationView(n, r.me));
            if (isMessageCategory(n)) n.put("_delivered", true);
        }
        return out;
    }

    private Object markOthersRead(Req r) {
        long me = r.me.getLongValue("cloudId");
        for (JSONObject n : db.where("notifications", n -> n.getLongValue("_userId") == me && !isMessageCategory(n))) n.put("isRead", true);
        return null;
    }

    private Object markOneRead(Req r) {
        JSONObject n = db.get("notifications", r.id("notificationCloudId"));
        if (n == null || n.getLongValue("_userId") != r.me.getLongValue("cloudId")) throw new Fail(3, "通知不存在");
        n.put("isRead", true);
        return null;
    }

    // ------------------------------------------------------------------ projects: schedule

    static List<Integer> frequency(JSONObject p) {
        List<Integer> out = new ArrayList<>();
        for (Object o : p.getJSONArray("frequency")) out.add(((Number) o).intValue());
        return out;
    }

    static boolean isWeek(JSONObject p) {
        return "Week".equals(p.getString("frequencyType"));
    }

    /** Day projects count their n-day periods from the last check-in's day (or the creation day). */
    private long anchor(JSONObject p, int off) {
        double last = p.getDoubleValue("lastCheckTime");
        return last > 0 ? gsZero(last, off) : p.getLongValue("_createdDay");
    }

    private boolean isDue(JSONObject p, long day, int off) {
        if (isWeek(p)) return frequency(p).contains(weekday(day, off));
        long a = anchor(p, off), n = frequency(p).get(0);
        return day >= a && ((day - a) / DAY) % n == 0;
    }

    private long nextDueAfter(JSONObject p, long day, int off) {
        if (isWeek(p)) {
            for (int k = 1; k <= 7; k++) if (isDue(p, day + k * DAY, off)) return day + k * DAY;
            return day + 7 * DAY;
        }
        long a = anchor(p, off), n = frequency(p).get(0);
        return day < a ? a : a + ((day - a) / DAY / n + 1) * n * DAY;
    }

    /** The start of the schedule period holding `day` (the latest due day on or before it). */
    private long periodStart(JSONObject p, long day, int off) {
        if (isWeek(p)) {
            for (int k = 0; k < 7; k++) if (isDue(p, day - k * DAY, off)) return day - k * DAY;
            return day;
        }
        long a = anchor(p, off), n = frequency(p).get(0);
        return day < a ? a : a + ((day - a) / DAY / n) * n * DAY;
    }

    private long nextCheckTime(JSONObject p, long today, int off) {
        double last = p.getDoubleValue("lastCheckTime");
        if (last > 0) {
            long next = nextDueAfter(p, gsZero(last, off), off);
            if (next >= today) return next;
        }
        return isDue(p, today, off) ? today : nextDueAfter(p, today, off);
    }

    private static boolean checkedBetween(JSONObject p, long from, long to, int off) {
        for (Object o : p.getJSONArray("_checks")) {
            long d = gsZero(((JSONObject) o).getDoubleValue("t"), off);
            if (d >= from && d < to) return true;
        }
        return false;
    }

    /**
     * Settles the periods that ended since the last visit: a due period with no check-in counts
     * as a failure and breaks the streak. Each ended period is kept in _periods (bao uses it).
     */
    void settle(JSONObject p) {
        if (p.getBooleanValue("_deleted")) return;
        int off = off(p);
        long today = gsZero(clock(), off);
        long s = p.getLongValue("_settledThrough");
        if (p.getBooleanValue("isFinished")) {
            p.put("_settledThrough", Math.max(s, today - DAY));
            return;
        }
        for (long d = s + DAY; d < today; d += DAY) {
            if (isDue(p, d, off)) {
                long end = nextDueAfter(p, d, off);
                if (end > today) break;
                boolean ok = checkedBetween(p, d, end, off);
                JSONObject period = new JSONObject(true);
                period.put("day", d);
                period.put("ok", ok);
                p.getJSONArray("_periods").add(period);
                if (!ok) {
                    p.put("failureCount", p.getLongValue("failureCount") + 1);
                    p.put("currentContinueCheckTimes", 0);
                }
            }
            s = d;
        }
        p.put("_settledThrough", s);
        p.put("nextCheckTime", (double) nextCheckTime(p, today, off));
    }

    // ------------------------------------------------------------------ projects: endpoints

    JSONObject project(long id) {
        JSONObject p = db.get("projects", id);
        if (p == null || p.getBooleanValue("_deleted")) throw new Fail(3, "项目不存在");
        return p;
    }

    private JSONObject ownProject(Req r, long id) {
        JSONObject p = project(id);
        if (p.getLongValue("userCloudId") != r.me.getLongValue("cloudId")) throw new Fail(4, "这不是你的项目");
        return p;
    }

    JSONObject projectView(JSONObject p) {
        if (p == null) return null;
        JSONObject v = Store.pub(p);
        boolean ever = false, active = false;
        for (JSONObject stake : paidStakes(p.getLongValue("cloudId"))) {
            ever = true;
            if (stake.getIntValue("remaining") > 0 && !p.getBooleanValue("isFinished")) active = true;
        }
        v.put("isBao", active);
        v.put("isBaoEver", ever);
        v.put("user", userView(user(p.getLongValue("userCloudId")), false));
        return v;
    }

    private boolean visibleTo(JSONObject p, JSONObject viewer) {
        return !p.getBooleanValue("isPrivate") || (viewer != null && p.getLongValue("userCloudId") == viewer.getLongValue("cloudId"));
    }

    private String tagIdsFor(String name) {
        List<String> ids = new ArrayList<>();
        for (JSONObject tag : db.all("tags")) {
            boolean hit = name.contains(tag.getString("name"));
            for (Object k : (List<?>) tag.get("_keywords")) hit |= name.contains(k.toString());
            if (hit) ids.add("#" + tag.getLongValue("cloudId") + "#");
        }
        return ids.isEmpty() ? "" : JSON.toJSONString(ids);
    }

    private Object saveProject(Req r) {
        JSONObject in = r.json("project");
        if (r.str("secondsFromGMT") != null) r.me.put("_secondsFromGMT", r.integer("secondsFromGMT", DEFAULT_GMT));
        int off = off(r.me);
        String name = in.getString("name") == null ? "" : in.getString("name").trim();
        if (name.isEmpty() || name.length() > 20) throw fail("项目名称在1到20个字符之间");
        String type = in.getString("frequencyType");
        if (!"Day".equals(type) && !"Week".equals(type)) throw fail("请选择打卡频率");
        JSONArray freqIn = in.getJSONArray("frequency");
        if (freqIn == null || freqIn.isEmpty()) throw fail("请选择打卡频率");
        JSONArray freq = new JSONArray();
        if ("Day".equals(type)) {
            int n = freqIn.getIntValue(0);
            if (n < 1) throw fail("打卡频率有误");
            freq.add(n);
        } else {
            TreeMap<Integer, Boolean> days = new TreeMap<>();
            for (Object o : freqIn) {
                int d = ((Number) o).intValue();
                if (d < 1 || d > 7) throw fail("打卡频率有误");
                days.put(d, true);
            }
            freq.addAll(days.keySet());
        }
        Integer deadline = in.getInteger("deadline");
        if (deadline == null || deadline < 0) throw fail("请设置每天的截止时间");
        Integer duration = in.getInteger("duration");
        if (duration == null || duration <= 0) throw fail("目标次数必须大于0");
        Long cloudId = in.getLong("cloudId");
        double now = now();
        JSONObject p;
        if (cloudId != null && cloudId > 0) {
            p = ownProject(r, cloudId);
            if (duration < p.getIntValue("duration")) throw fail("目标次数不能减少");
            settle(p);
        } else {
            p = new JSONObject(true);
            p.put("userCloudId", r.me.getLongValue("cloudId"));
            p.put("progress", 0);
            p.put("isFinished", false);
            p.put("isWorking", false);
            p.put("lastWorkingStartTime", 0.0);
            p.put("lastCheckTime", 0.0);
            p.put("level", 0);
            p.put("currentLevelCheckTimes", 0);
            p.put("maxContinueCheckTimes", 0);
            p.put("currentContinueCheckTimes", 0);
            p.put("score", 0L);
            p.put("uncheckedSeconds", 0);
            p.put("lastCheckedSeconds", 0);
            p.put("totalSeconds", 0L);
            p.put("tweetCount", 0L);
            p.put("failureCount", 0L);
            p.put("tweetTimeHistory", "");
            p.put("createdAt", now);
            p.put("_createdDay", gsZero(now, off));
            p.put("_settledThrough", gsZero(now, off) - DAY);
            p.put("_checks", new JSONArray());
            p.put("_periods", new JSONArray());
            db.insert("projects", p);
            r.me.put("isNew", false);
        }
        p.put("name", name);
        p.put("frequencyType", type);
        p.put("frequency", freq);
        p.put("deadline", deadline);
        p.put("duration", duration);
        p.put("isPrivate", in.getBooleanValue("isPrivate"));
        p.put("isTimerEnabled", in.getBooleanValue("isTimerEnabled"));
        p.put("minutesOfNotifyBeforeDeadline", in.getInteger("minutesOfNotifyBeforeDeadline") == null ? -1 : in.getIntValue("minutesOfNotifyBeforeDeadline"));
        p.put("tagIds", tagIdsFor(name));
        p.put("updatedAt", now);
        p.put("nextCheckTime", (double) nextCheckTime(p, gsZero(now, off(p)), off(p)));
        return projectView(p);
    }

    private List<JSONObject> projectsOf(long userId) {
        List<JSONObject> list = db.where("projects", p -> p.getLongValue("userCloudId") == userId && !p.getBooleanValue("_deleted"));
        for (JSONObject p : list) settle(p);
        return list;
    }

    private Object myProjects(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : projectsOf(r.me.getLongValue("cloudId"))) out.add(projectView(p));
        return out;
    }

    private Object listProjects(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : projectsOf(r.id("userCloudId"))) if (visibleTo(p, r.me)) out.add(projectView(p));
        return out;
    }

    private Object getProject(Req r) {
        JSONObject p = project(r.id("projectId"));
        if (!visibleTo(p, r.me)) throw new Fail(4, "这是一个私密项目");
        settle(p);
        return projectView(p);
    }

    private Object startProject(Req r) {
        JSONObject p = ownProject(r, r.id("projectId"));
        if (p.getBooleanValue("isFinished")) throw fail("项目已完结");
        if (!p.getBooleanValue("isWorking")) {
            p.put("isWorking", true);
            p.put("lastWorkingStartTime", now());
            postProjectStatus(p, "ProjectStart");
        }
        return projectView(p);
    }

    private Object pauseProject(Req r) {
        JSONObject p = ownProject(r, r.id("projectId"));
        if (p.getBooleanValue("isWorking")) {
            stopTimer(p, true);
            postProjectStatus(p, "ProjectPause");
        }
        return projectView(p);
    }

    /** Ends a running timer segment, adding its seconds to uncheckedSeconds when `count`. */
    private void stopTimer(JSONObject p, boolean count) {
        if (count && p.getBooleanValue("isWorking") && p.getDoubleValue("lastWorkingStartTime") > 0) {
            int seconds = (int) Math.max(0, clock() - p.getDoubleValue("lastWorkingStartTime"));
            p.put("uncheckedSeconds", p.getIntValue("uncheckedSeconds") + seconds);
        }
        p.put("isWorking", false);
        p.put("lastWorkingStartTime", 0.0);
        p.put("updatedAt", now());
    }

    private Object resetProject(Req r) {
        JSONObject p = ownProject(r, r.id("projectId"));
        stopTimer(p, false);
        p.put("uncheckedSeconds", 0);
        return null;
    }

    private Object finishProject(Req r, boolean finish) {
        JSONObject p = ownProject(r, r.id("projectId"));
        settle(p);
        if (finish) stopTimer(p, true);
        p.put("isFinished", finish);
        p.put("updatedAt", now());
        return null;
    }

    private Object deleteProject(Req r) {
        JSONObject p = ownProject(r, r.id("projectId"));
        long id = p.getLongValue("cloudId");
        p.put("_deleted", true);
        for (JSONObject t : db.where("tweets", t -> t.getLongValue("projectCloudId") == id)) removeTweet(t);
        for (JSONObject team : db.all("teams")) team.getJSONArray("_projectIds").remove(id);
        return null;
    }

    private Object projectEarn(Req r) {
        long id = project(r.id("projectId")).getLongValue("cloudId");
        settleBao();
        double sum = 0;
        for (JSONObject e : db.where("baoLedger", e -> e.getLongValue("_projectId") == id)) sum += e.getDoubleValue("value");
        return String.valueOf(Math.round(sum * 100) / 100.0);
    }

    private static JSONObject analyzeRow(long day, long value) {
        JSONObject row = new JSONObject(true);
        row.put("date", (double) day);
        row.put("value", value);
        return row;
    }

    /** One row per GS day from `from` to today: date = that day's local midnight, value = the day's sum. */
    private static List<JSONObject> dailyRows(Map<Long, Long> byDay, long from, long today) {
        List<JSONObject> rows = new ArrayList<>();
        for (long d = from; d <= today; d += DAY) rows.add(analyzeRow(d, byDay.getOrDefault(d, 0L)));
        return rows;
    }

    private Object analyzeProject(Req r) {
        JSONObject p = project(r.id("projectId"));
        if (!visibleTo(p, r.me)) throw new Fail(4, "这是一个私密项目");
        int off = off(p);
        long today = gsZero(clock(), off);
        long from = r.integer("duration", 0) > 0 ? today - (r.integer("duration", 0) - 1) * DAY : p.getLongValue("_createdDay");
        if ("TweetCreatedAt".equals(r.need("category"))) {
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : p.getJSONArray("_checks")) {
                double t = ((JSONObject) o).getDoubleValue("t");
                long day = gsZero(t, off);
                if (day >= from) rows.add(analyzeRow(day, (long) (t - day)));
            }
            return rows;
        }
        Map<Long, Long> byDay = new HashMap<>();
        for (Object o : p.getJSONArray("_checks")) {
            JSONObject c = (JSONObject) o;
            long day = gsZero(c.getDoubleValue("t"), off);
            from = Math.min(from, day);
            byDay.merge(day, c.getLongValue("seconds"), Long::sum);
        }
        if (r.integer("duration", 0) > 0) from = today - (r.integer("duration", 0) - 1) * DAY;
        return dailyRows(byDay, from, today);
    }

    private Object analyzeAll(Req r) {
        int off = off(r.me);
        long today = gsZero(clock(), off);
        long me = r.me.getLongValue("cloudId");
        long from = gsZero(r.me.getDoubleValue("createdAt"), off);
        Map<Long, Long> byDay = new HashMap<>();
        for (JSONObject p : db.where("projects", p -> p.getLongValue("userCloudId") == me)) {
            for (Object o : p.getJSONArray("_checks")) {
                JSONObject c = (JSONObject) o;
                long day = gsZero(c.getDoubleValue("t"), off);
                from = Math.min(from, day);
                byDay.merge(day, c.getLongValue("score"), Long::sum);
            }
        }
        if (r.integer("duration", 0) > 0) from = today - (r.integer("duration", 0) - 1) * DAY;
        return dailyRows(byDay, from, today);
    }

    // ------------------------------------------------------------------ tweets

    private JSONObject visibleTweet(Req r, long id) {
        JSONObject t = db.get("tweets", id);
        if (t == null || !tweetVisible(t, r.me)) throw new Fail(3, "动态不存在");
        return t;
    }

    private boolean tweetVisible(JSONObject t, JSONObject viewer) {
        JSONObject p = db.get("projects", t.getLongValue("projectCloudId"));
        return p == null || visibleTo(p, viewer);
    }

    private JSONObject tweetView(JSONObject t, JSONObject viewer) {
        if (t == null) return null;
        JSONObject v = Store.pub(t);
        long id = t.getLongValue("cloudId");
        v.put("user", userView(user(t.getLongValue("_userId")), false));
        v.put("agreeCount", agreements("tweet", id).size());
        v.put("isAgreed", viewer != null && agreement("tweet", id, viewer.getLongValue("cloudId")) != null);
        v.put("commentCount", comments("tweet", id).size());
        return v;
    }

    private List<JSONObject> newestFirst(List<JSONObject> list) {
        list.sort(Comparator.comparingDouble((JSONObject o) -> -o.getDoubleValue("createdAt")));
        return list;
    }

    private Object allTweets(Req r) {
        double last = r.dbl("lastTweetTime", 0);
        Long projectId = r.optId("projectId");
        Long userId = r.optId("userCloudId");
        List<JSONObject> list = newestFirst(db.where("tweets", t -> (last <= 0 || t.getDoubleValue("createdAt") < last)
                && (projectId == null || t.getLongValue("projectCloudId") == projectId)
                && (userId == null || t.getLongValue("_userId") == userId)
                && tweetVisible(t, r.me)));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : list.subList(0, Math.min(PAGE, list.size()))) out.add(tweetView(t, r.me));
        return out;
    }

    /** A check-in: one per schedule period; updates timer, progress, streak, score, teams. */
    private Object createTweet(Req r) {
        JSONObject in = r.json("tweet");
        if (r.str("secondsFromGMT") != null) r.me.put("_secondsFromGMT", r.integer("secondsFromGMT", DEFAULT_GMT));
        Long projectId = in.getLong("projectCloudId") != null ? in.getLong("projectCloudId") : in.getLong("projectId");
        if (projectId == null) throw fail("请选择要打卡的项目");
        JSONObject p = ownProject(r, projectId);
        if (p.getBooleanValue("isFinished")) throw fail("项目已完结");
        String content = in.getString("content") == null ? "" : in.getString("content");
        if (content.trim().isEmpty() || content.length() > 2000) throw fail("动态内容在1到2000个字符之间");
        JSONArray photos = in.getJSONArray("photoUrls") == null ? new JSONArray() : in.getJSONArray("photoUrls");
        if (photos.size() > 9) throw fail("最多9张图片");
        settle(p);
        int off = off(p);
        double now = now();
        long today = gsZero(now, off);
        double lastCheck = p.getDoubleValue("lastCheckTime");
        int streak = 1;
        if (lastCheck > 0) {
            long lastDay = gsZero(lastCheck, off);
            long start = periodStart(p, today, off);
            if (lastDay >= start) throw fail("这个周期已经打过卡了");
            boolean missed = false;
            for (long d = lastDay + DAY; d < start && !missed; d += DAY) missed = isDue(p, d, off);
            streak = missed ? 1 : p.getIntValue("currentContinueCheckTimes") + 1;
        }
        stopTimer(p, true);
        int counted = p.getBooleanValue("isTimerEnabled") ? p.getIntValue("uncheckedSeconds") : 0;
        int earned = 1 + Math.min(streak, 10);
        int progress = p.getIntValue("progress") + 1;
        p.put("lastCheckedSeconds", counted);
        p.put("totalSeconds", p.getLongValue("totalSeconds") + counted);
        p.put("uncheckedSeconds", 0);
        p.put("progress", progress);
        p.put("tweetCount", p.getLongValue("tweetCount") + 1);
        p.put("currentContinueCheckTimes", streak);
        p.put("maxContinueCheckTimes", Math.max(streak, p.getIntValue("maxContinueCheckTimes")));
        p.put("lastCheckTime", now);
        p.put("nextCheckTime", (double) nextDueAfter(p, today, off));
        p.put("level", progress / 7);
        p.put("currentLevelCheckTimes", progress % 7);
        p.put("score", p.getLongValue("score") + earned);
        if (progress >= p.getIntValue("duration")) p.put("isFinished", true);
        JSONObject check = new JSONObject(true);
        check.put("t", now);
        check.put("seconds", counted);
        check.put("score", earned);
        JSONArray checks = p.getJSONArray("_checks");
        checks.add(check);
        List<Double> history = new ArrayList<>();
        for (Object o : checks.subList(Math.max(0, checks.size() - 10), checks.size())) history.add(((JSONObject) o).getDoubleValue("t"));
        p.put("tweetTimeHistory", JSON.toJSONString(history));
        r.me.put("score", r.me.getLongValue("score") + earned);
        r.me.put("tweetCount", r.me.getLongValue("tweetCount") + 1);
        if (r.me.getDoubleValue("_firstTweetAt") <= 0) r.me.put("_firstTweetAt", now);

        JSONObject t = new JSONObject(true);
        t.put("_userId", r.me.getLongValue("cloudId"));
        t.put("projectCloudId", projectId);
        t.put("projectName", p.getString("name"));
        t.put("content", content);
        t.put("photoUrls", photos);
        t.put("score", (long) earned);
        t.put("progress", progress);
        t.put("duration", p.getIntValue("duration"));
        t.put("totalSeconds", counted);
        t.put("continueCheckTimes", streak);
        t.put("isBao", projectView(p).getBooleanValue("isBao"));
        t.put("createdAt", now);
        db.insert("tweets", t);
        JSONObject view = tweetView(t, r.me);
        JSONObject team = teamOfProject(projectId);
        if (team != null) postTeamMessage(team, r.me.getLongValue("cloudId"), "Tweet", null, null, null, JSON.toJSONString(view));
        return view;
    }

    private void removeTweet(JSONObject t) {
        long id = t.getLongValue("cloudId");
        db.remove("tweets", id);
        for (JSONObject c : comments("tweet", id)) db.remove("comments", c.getLongValue("cloudId"));
        for (JSONObject a : agreements("tweet", id)) db.remove("agreements", a.getLongValue("cloudId"));
        JSONObject p = db.get("projects", t.getLongValue("projectCloudId"));
        if (p != null) p.put("tweetCount", Math.max(0, p.getLongValue("tweetCount") - 1));
        JSONObject u = user(t.getLongValue("_userId"));
        if (u != null) u.put("tweetCount", Math.max(0, u.getLongValue("tweetCount") - 1));
    }

    private Object deleteTweet(Req r) {
        JSONObject t = visibleTweet(r, r.id("tweetCloudId"));
        if (t.getLongValue("_userId") != r.me.getLongValue("cloudId")) throw new Fail(4, "只能删除自己的动态");
        removeTweet(t);
        return null;
    }

    private Object recentTweets(Req r) {
        long me = r.me.getLongValue("cloudId");
        double since = clock() - 15 * DAY;
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : newestFirst(db.where("tweets", t -> t.getLongValue("_userId") == me && t.getDoubleValue("createdAt") >= since))) {
            out.add(tweetView(t, r.me));
        }
        return out;
    }

    // ------------------------------------------------------------------ likes, comments, reports (tweets and discussions)

    private List<JSONObject> agreements(String type, long target) {
        return newestFirst(db.where("agreements", a -> type.equals(a.getString("_type")) && a.getLongValue("_target") == target));
    }

    private JSONObject agreement(String type, long target, long userId) {
        return db.first("agreements", a -> type.equals(a.getString("_type")) && a.getLongValue("_target") == target
                && a.getLongValue("_userId") == userId);
    }

    private List<JSONObject> comments(String type, long target) {
        return newestFirst(db.where("comments", c -> type.equals(c.getString("_type")) && c.getLongValue("_target") == target));
    }

    private static long authorOf(JSONObject target) {
        return target.getLongValue("_userId");
    }

    /** The like set: true adds (caller, target) once, false removes it. */
    private Object toggleAgreement(Req r, String type, JSONObject target) {
        long id = target.getLongValue("cloudId"), me = r.me.getLongValue("cloudId");
        JSONObject existing = agreement(type, id, me);
        boolean agree = r.bool("newAgreementStatus");
        if (agree && existing == null) {
            JSONObject a = new JSONObject(true);
            a.put("_type", type);
            a.put("_target", id);
            a.put("_userId", me);
            a.put("createdAt", now());
            db.insert("agreements", a);
            notify(authorOf(target), "tweet".equals(type) ? "TweetAgreement" : "DiscussAgreement", me,
                    "tweet".equals(type) ? "_tweetId" : "_discussId", id);
        } else if (!agree && existing != null) {
            db.remove("agreements", existing.getLongValue("cloudId"));
        }
        return null;
    }

    private JSONObject commentView(JSONObject c) {
        if (c == null) return null;
        JSONObject v = Store.pub(c);
        v.put("sender", userView(user(c.getLongValue("_senderId")), false));
        if (c.getLongValue("_receiverId") > 0) v.put("receiver", userView(user(c.getLongValue("_receiverId")), false));
        return v;
    }

    private Object commentsAgreements(Req r, String type, JSONObject target) {
        long id = target.getLongValue("cloudId");
        List<JSONObject> cs = new ArrayList<>(), us = new ArrayList<>();
        for (JSONObject c : comments(type, id)) cs.add(commentView(c));
        for (JSONObject a : agreements(type, id)) us.add(userView(user(a.getLongValue("_userId")), false));
        JSONObject v = new JSONObject(true);
        v.put("comments", cs);
        v.put("agreements", us);
        return v;
    }

    /** The sender is the caller, whatever the body says. */
    private Object sendComment(Req r, String type) {
        JSONObject in = r.json("comment");
        String key = type + "CloudId";
        Long targetId = in.getLong(key);
        if (targetId == null) throw fail("缺少参数 " + key);
        JSONObject target = "tweet".equals(type) ? visibleTweet(r, targetId) : discuss(targetId);
        String content = in.getString("content") == null ? "" : in.getString("content");
        if (content.trim().isEmpty() || content.length() > 1000) throw fail("评论在1到1000个字符之间");
        long me = r.me.getLongValue("cloudId");
        JSONObject receiverIn = in.getJSONObject("receiver");
        long receiver = receiverIn == null ? 0 : receiverIn.getLongValue("cloudId");
        if (receiver > 0 && user(receiver) == null) receiver = 0;
        JSONObject c = new JSONObject(true);
        c.put("_type", type);
        c.put("_target", targetId);
        c.put(key, targetId);
        c.put("_senderId", me);
        c.put("_receiverId", receiver);
        c.put("content", content);
        c.put("createdAt", now());
        db.insert("comments", c);
        String category = "tweet".equals(type) ? "TweetComment" : "DiscussComment";
        String ref = "tweet".equals(type) ? "_tweetId" : "_discussId";
        long author = authorOf(target);
        notify(author, category, me, ref, targetId, "_commentId", c.getLongValue("cloudId"));
        if (receiver > 0 && receiver != author) notify(receiver, category, me, ref, targetId, "_commentId", c.getLongValue("cloudId"));
        return commentView(c);
    }

    private Object report(Req r, String type, JSONObject target) {
        JSONObject rep = new JSONObject(true);
        rep.put("_type", type);
        rep.put("_target", target.getLongValue("cloudId"));
        rep.put("_userId", r.me.getLongValue("cloudId"));
        rep.put("createdAt", now());
        db.insert("reports", rep);
        return null;
    }

    // ------------------------------------------------------------------ discussions

    private JSONObject discuss(long id) {
        JSONObject d = db.get("discusses", id);
        if (d == null) throw new Fail(3, "帖子不存在");
        return d;
    }

    private JSONObject discussView(JSONObject d, JSONObject viewer) {
        if (d == null) return null;
        JSONObject v = Store.pub(d);
        long id = d.getLongValue("cloudId");
        JSONObject partition = db.get("partitions", d.getLongValue("_partitionId"));
        v.put("user", userView(user(d.getLongValue("_userId")), false));
        v.put("partitionName", partition == null ? "默认" : partition.getString("name"));
        v.put("agreeCount", agreements("discuss", id).size());
        v.put("commentCount", comments("discuss", id).size());
        v.put("isAgreed", viewer != null && agreement("discuss", id, viewer.getLongValue("cloudId")) != null);
        return v;
    }

    private Object allDiscusses(Req r) {
        Long partition = r.optId("partitionCloudId");
        List<JSONObject> list = newestFirst(db.where("discusses", d -> partition == null || partition <= 0 || d.getLongValue("_partitionId") == partition));
        List<JSONObject> page;
        if (r.bool("isHottest")) {
            Map<Long, Integer> heat = new HashMap<>();
            for (JSONObject d : list) {
                long id = d.getLongValue("cloudId");
                heat.put(id, agreements("discuss", id).size() + comments("discuss", id).size());
            }
            list.sort(Comparator.comparingInt((JSONObject d) -> -heat.get(d.getLongValue("cloudId"))));
            int from = Math.max(0, r.integer("index", 0)) * PAGE;
            page = from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + PAGE));
        } else {
            double last = r.dbl("lastDiscussTime", 0);
            list.removeIf(d -> last > 0 && d.getDoubleValue("createdAt") >= last);
            page = list.subList(0, Math.min(PAGE, list.size()));
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : page) out.add(discussView(d, r.me));
        return out;
    }

    private Object createDiscuss(Req r) {
        JSONObject in = r.json("discuss");
        String content = in.getString("content") == null ? "" : in.getString("content");
        if (content.trim().isEmpty() || content.length() > 2000) throw fail("帖子内容在1到2000个字符之间");
        JSONArray photos = in.getJSONArray("photoUrls") == null ? new JSONArray() : in.getJSONArray("photoUrls");
        if (photos.size() > 9) throw fail("最多9张图片");
        String name = in.getString("partitionName");
        Long pid = in.getLong("partitionCloudId");
        JSONObject partition = pid != null ? db.get("partitions", pid) : null;
        if (partition == null && name != null) partition = db.first("partitions", x -> name.equals(x.getString("name")));
        if (partition == null) partition = db.first("partitions", x -> "默认".equals(x.getString("name")));
        JSONObject d = new JSONObject(true);
        d.put("_userId", r.me.getLongValue("cloudId"));
        d.put("_partitionId", partition.getLongValue("cloudId"));
        d.put("content", content);
        d.put("photoUrls", photos);
        d.put("createdAt", now());
        db.insert("discusses", d);
        return discussView(d, r.me);
    }

    private Object deleteDiscuss(Req r) {
        JSONObject d = discuss(r.id("discussCloudId"));
        if (d.getLongValue("_userId") != r.me.getLongValue("cloudId")) throw new Fail(4, "只能删除自己的帖子");
        long id = d.getLongValue("cloudId");
        db.remove("discusses", id);
        for (JSONObject c : comments("discuss", id)) db.remove("comments", c.getLongValue("cloudId"));
        for (JSONObject a : agreements("discuss", id)) db.remove("agreements", a.getLongValue("cloudId"));
        return null;
    }

    private Object partitions() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : db.all("partitions")) {
            JSONObject v = Store.pub(p);
            long id = p.getLongValue("cloudId");
            v.put("discussCount", db.where("discusses", d -> d.getLongValue("_partitionId") == id).size());
            out.add(v);
        }
        return out;
    }

    // ------------------------------------------------------------------ chat

    private JSONObject chatView(JSONObject m) {
        if (m == null) return null;
        JSONObject v = Store.pub(m);
        v.put("sender", userView(user(m.getLongValue("_senderId")), false));
        v.put("receiver", userView(user(m.getLongValue("_receiverId")), false));
        v.put("senderCloudId", m.getLongValue("_senderId"));
        v.put("receiverId", m.getLongValue("_receiverId"));
        v.put("receiverCloudId", m.getLongValue("_receiverId"));
        v.put("conversationCloudId", m.getLongValue("conversationId"));
        return v;
    }

    private static long otherOf(JSONObject c, long me) {
        return c.getLongValue("_userA") == me ? c.getLongValue("_userB") : c.getLongValue("_userA");
    }

    private JSONObject conversationView(JSONObject c, long me) {
        long id = c.getLongValue("cloudId");
        JSONObject v = Store.pub(c);
        v.put("theOtherUser", userView(user(otherOf(c, me)), false));
        v.put("lastMessage", chatView(db.get("chatMessages", c.getLongValue("_lastMessageId"))));
        v.put("unReadCount", db.where("chatMessages", m -> m.getLongValue("conversationId") == id
                && m.getLongValue("_receiverId") == me && !m.getBooleanValue("_read")).size());
        return v;
    }

    private Object sendChat(Req r) {
        JSONObject in = r.json("message");
        long me = r.me.getLongValue("cloudId");
        long to = in.getLongValue("receiverId");
        if (to <= 0) to = in.getLongValue("receiverCloudId");
        if (to <= 0 && in.getJSONObject("receiver") != null) to = in.getJSONObject("receiver").getLongValue("cloudId");
        if (user(to) == null) throw new Fail(3, "用户不存在");
        if (to == me) throw fail("不能给自己发消息");
        String content = in.getString("content"), photo = in.getString("photoUrl");
        boolean hasPhoto = photo != null && !photo.isEmpty();
        if (!hasPhoto && (content == null || content.trim().isEmpty())) throw fail("不能发送空消息");
        if (content != null && content.length() > 1000) throw fail("消息请不要超过1000个字符");
        long other = to;
        JSONObject c = db.first("conversations", x -> (x.getLongValue("_userA") == me && x.getLongValue("_userB") == other)
                || (x.getLongValue("_userA") == other && x.getLongValue("_userB") == me));
        if (c == null) {
            c = new JSONObject(true);
            c.put("_userA", me);
            c.put("_userB", other);
            db.insert("conversations", c);
        }
        JSONObject m = new JSONObject(true);
        m.put("conversationId", c.getLongValue("cloudId"));
        m.put("_senderId", me);
        m.put("_receiverId", to);
        if (hasPhoto) m.put("photoUrl", photo);
        else m.put("content", content);
        m.put("createdAt", now());
        db.insert("chatMessages", m);
        c.put("_lastMessageId", m.getLongValue("cloudId"));
        notify(to, "ChatMessage", me, "_chatMessageId", m.getLongValue("cloudId"));
        return chatView(m);
    }

    /** Messages with one user, newest first, 15 a page; reading them clears their unread marks. */
    private Object messageList(Req r) {
        long me = r.me.getLongValue("cloudId"), other = r.id("receiverCloudId");
        double last = r.dbl("lastMessageTime", 0);
        List<JSONObject> list = newestFirst(db.where("chatMessages", m -> (last <= 0 || m.getDoubleValue("createdAt") < last)
                && ((m.getLongValue("_senderId") == me && m.getLongValue("_receiverId") == other)
                || (m.getLongValue("_senderId") == other && m.getLongValue("_receiverId") == me))));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : list.subList(0, Math.min(15, list.size()))) out.add(chatView(m));
        for (JSONObject m : list) if (m.getLongValue("_receiverId") == me) m.put("_read", true);
        for (JSONObject n : db.where("notifications", n -> n.getLongValue("_userId") == me && "ChatMessage".equals(n.getString("category"))
                && n.getLongValue("_senderId") == other)) n.put("isRead", true);
        return out;
    }

    private Object conversationList(Req r) {
        long me = r.me.getLongValue("cloudId");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : db.where("conversations", c -> c.getLongValue("_userA") == me || c.getLongValue("_userB") == me)) {
            out.add(conversationView(c, me));
        }
        out.sort(Comparator.comparingDouble((JSONObject c) -> -c.getJSONObject("lastMessage").getDoubleValue("createdAt")));
        return out;
    }

    private Object conversation(Req r) {
        long me = r.me.getLongValue("cloudId");
        JSONObject c = db.get("conversations", r.id("conversationCloudId"));
        if (c == null || (c.getLongValue("_userA") != me && c.getLongValue("_userB") != me)) throw new Fail(3, "会话不存在");
        return conversationView(c, me);
    }

    // ------------------------------------------------------------------ ranks

    private Object tags() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : db.all("tags")) out.add(Store.pub(t));
        return out;
    }

    private Object projectRank(Req r) {
        long tag = r.integer("tagId", 0);
        List<JSONObject> list = db.where("projects", p -> !p.getBooleanValue("_deleted") && !p.getBooleanValue("isPrivate")
                && !p.getBooleanValue("isFinished") && (tag <= 0 || p.getString("tagIds").contains("#" + tag + "#")));
        list.sort(Comparator.comparingLong((JSONObject p) -> -p.getLongValue("score")).thenComparingDouble(p -> p.getDoubleValue("createdAt")));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : list.subList(0, Math.min(50, list.size()))) {
            JSONObject row = new JSONObject(true);
            JSONObject view = projectView(p);
            row.put("cloudId", p.getLongValue("cloudId"));
            row.put("user", view.get("user"));
            row.put("project", view);
            row.put("rank", out.size() + 1);
            row.put("score", p.getLongValue("score"));
            out.add(row);
        }
        return out;
    }

    private Object userRank() {
        List<JSONObject> out = new ArrayList<>();
        List<JSONObject> list = usersByScore();
        for (JSONObject u : list.subList(0, Math.min(50, list.size()))) {
            JSONObject row = new JSONObject(true);
            row.put("user", userView(u, false));
            row.put("score", u.getLongValue("score"));
            row.put("rank", out.size() + 1);
            row.put("firstTweetAt", u.getDoubleValue("_firstTweetAt"));
            out.add(row);
        }
        return out;
    }

    private long teamScore(JSONObject team) {
        long sum = 0;
        for (JSONObject p : teamProjects(team)) sum += p.getLongValue("score");
        return sum;
    }

    /** Teams by the score of their projects; rank/lastTimeRank move once per (server) day. */
    private List<JSONObject> rankedTeams() {
        List<JSONObject> teams = db.where("teams", t -> !t.getBooleanValue("isSample"));
        teams.sort(Comparator.comparingLong((JSONObject t) -> -teamScore(t)).thenComparingDouble(t -> t.getDoubleValue("createdAt")));
        long day = gsZero(clock(), DEFAULT_GMT);
        for (int i = 0; i < teams.size(); i++) {
            JSONObject t = teams.get(i);
            if (t.getLongValue("_rankDay") != day) {
                t.put("lastTimeRank", t.getIntValue("rank"));
                t.put("rank", i + 1);
                t.put("_rankDay", day);
            }
        }
        return teams;
    }

    private Object teamRank() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : rankedTeams()) {
            if (out.size() >= 50) break;
            JSONObject row = new JSONObject(true);
            row.put("cloudId", t.getLongValue("cloudId"));
            row.put("captain", userView(user(t.getLongValue("captainCloudId")), false));
            row.put("team", teamView(t));
            row.put("rank", out.size() + 1);
            row.put("score", teamScore(t));
            out.add(row);
        }
        return out;
    }

    // ------------------------------------------------------------------ teams

    private JSONObject newTeam(long captain, String name, String intro, boolean lookingFor) {
        JSONObject t = new JSONObject(true);
        String code;
        do {
            code = String.valueOf(100000 + random.nextInt(900000));
        } while (teamByCodeOrNull(code) != null);
        t.put("code", code);
        t.put("name", name);
        t.put("introText", intro);
        t.put("captainCloudId", captain);
        t.put("isLookingFor", lookingFor);
        t.put("isSample", false);
        t.put("rank", 0);
        t.put("lastTimeRank", 0);
        t.put("createdAt", now());
        JSONArray members = new JSONArray();
        members.add(captain);
        t.put("_memberIds", members);
        t.put("_projectIds", new JSONArray());
        return db.insert("teams", t);
    }

    private JSONObject teamByCodeOrNull(String code) {
        String c = code.trim();
        return db.first("teams", t -> c.equals(t.getString("code")));
    }

    private JSONObject teamByCode(String code) {
        JSONObject t = teamByCodeOrNull(code);
        if (t == null) throw new Fail(3, "小队不存在");
        return t;
    }

    private JSONObject team(long id) {
        JSONObject t = db.get("teams", id);
        if (t == null) throw new Fail(3, "小队不存在");
        return t;
    }

    private static List<Long> longs(JSONArray a) {
        List<Long> out = new ArrayList<>();
        for (Object o : a) out.add(((Number) o).longValue());
        return out;
    }

    private List<JSONObject> teamProjects(JSONObject team) {
        List<JSONObject> out = new ArrayList<>();
        for (long id : longs(team.getJSONArray("_projectIds"))) {
            JSONObject p = db.get("projects", id);
            if (p != null && !p.getBooleanValue("_deleted")) out.add(p);
        }
        return out;
    }

    private static boolean isMember(JSONObject team, long userId) {
        return longs(team.getJSONArray("_memberIds")).contains(userId);
    }

    private JSONObject teamOfProject(long projectId) {
        return db.first("teams", t -> longs(t.getJSONArray("_projectIds")).contains(projectId));
    }

    private boolean checkedToday(JSONObject p) {
        int off = off(p);
        double last = p.getDoubleValue("lastCheckTime");
        return last > 0 && gsZero(last, off) == gsZero(clock(), off);
    }

    JSONObject teamView(JSONObject t) {
        if (t == null) return null;
        JSONObject v = Store.pub(t);
        List<JSONObject> projects = teamProjects(t);
        List<JSONObject> users = new ArrayList<>(), projectViews = new ArrayList<>(), members = new ArrayList<>(), pairs = new ArrayList<>();
        int complete = 0;
        for (JSONObject p : projects) {
            settle(p);
            JSONObject pv = projectView(p);
            projectViews.add(pv);
            if (checkedToday(p)) complete++;
            JSONObject pair = new JSONObject(true);
            pair.put("user", pv.get("user"));
            pair.put("project", pv);
            pairs.add(pair);
        }
        for (long uid : longs(t.getJSONArray("_memberIds"))) {
            JSONObject uv = userView(user(uid), false);
            if (uv == null) continue;
            users.add(uv);
            JSONObject member = new JSONObject(true);
            List<JSONObject> own = new ArrayList<>();
            int ownComplete = 0;
            for (int i = 0; i < projects.size(); i++) {
                if (projects.get(i).getLongValue("userCloudId") == uid) {
                    own.add(projectViews.get(i));
                    if (checkedToday(projects.get(i))) ownComplete++;
                }
            }
            member.put("user", uv);
            member.put("projectCount", own.size());
            member.put("completeProjectCount", ownComplete);
            member.put("projectList", own);
            members.add(member);
        }
        v.put("userList", users);
        v.put("projectList", projectViews);
        v.put("projectCount", projects.size());
        v.put("memberCount", users.size());
        v.put("completeProjectCount", complete);
        v.put("teamMemberList", members);
        v.put("teamProjectList", pairs);
        return v;
    }

    private Object myTeams(Req r) {
        long me = r.me.getLongValue("cloudId");
        rankedTeams();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : db.where("teams", t -> isMember(t, me))) out.add(teamView(t));
        return out;
    }

    /** Projects that may join a team: the caller's own (or `owner`'s), present, unfinished, in no other team. */
    private List<Long> checkTeamProjects(List<Long> ids, long owner, JSONObject team) {
        Set<Long> seen = new HashSet<>();
        for (long id : ids) {
            JSONObject p = project(id);
            if (p.getLongValue("userCloudId") != owner) throw new Fail(4, "只能选择自己的项目");
            if (p.getBooleanValue("isFinished")) throw fail("项目「" + p.getString("name") + "」已完结");
            JSONObject in = teamOfProject(id);
            if (in != null && (team == null || in.getLongValue("cloudId") != team.getLongValue("cloudId"))) {
                throw fail("项目「" + p.getString("name") + "」已在其他小队中");
            }
            seen.add(id);
        }
        return new ArrayList<>(seen);
    }

    private Object saveTeam(Req r) {
        long me = r.me.getLongValue("cloudId");
        String name = r.need("name").trim(), intro = r.need("intro").trim();
        if (name.isEmpty() || name.length() > 20) throw fail("小队名称在1到20个字符之间");
        if (intro.isEmpty() || intro.length() > 100) throw fail("小队介绍在1到100个字符之间");
        List<Long> ids = r.ids("projectIds");
        Long cloudId = r.optId("cloudId");
        if (cloudId == null || cloudId <= 0) {
            List<Long> checked = checkTeamProjects(ids, me, null);
            if (checked.isEmpty()) throw fail("请至少选择一个项目来创建小队");
            if (checked.size() > TEAM_CAPACITY) throw fail("一个小队最多" + TEAM_CAPACITY + "个项目");
            JSONObject t = newTeam(me, name, intro, r.bool("isLookingFor"));
            t.getJSONArray("_projectIds").addAll(checked);
            r.me.put("isNew", false);
            postTeamMessage(t, me, "System", null, r.me.getString("username") + " 创建了小队", null, null);
            return teamView(t);
        }
        JSONObject t = team(cloudId);
        // Members manage their own projects; the captain also the team's name, intro, privacy and others' projects.
        if (!isMember(t, me)) throw new Fail(4, "你不在这个小队中");
        boolean captain = t.getLongValue("captainCloudId") == me;
        List<Long> current = longs(t.getJSONArray("_projectIds"));
        List<Long> mine = new ArrayList<>();
        for (long id : ids) if (!current.contains(id)) mine.add(id);
        checkTeamProjects(mine, me, t);
        if (!captain) {
            for (JSONObject p : teamProjects(t)) {
                if (!ids.contains(p.getLongValue("cloudId")) && p.getLongValue("userCloudId") != me) throw new Fail(4, "只有队长能移除别人的项目");
            }
        }
        Set<Long> next = new LinkedHashSet<>(ids);
        next.removeIf(id -> db.get("projects", id) == null || db.get("projects", id).getBooleanValue("_deleted"));
        if (next.size() > TEAM_CAPACITY) throw fail("一个小队最多" + TEAM_CAPACITY + "个项目");
        if (captain) {
            t.put("name", name);
            t.put("introText", intro);
            t.put("isLookingFor", r.bool("isLookingFor"));
        }
        t.put("_projectIds", new JSONArray(new ArrayList<>(next)));
        return teamView(t);
    }

    private static List<JSONObject> page(List<JSONObject> list, int index) {
        int from = Math.max(0, index) * PAGE;
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + PAGE));
    }

    private Object availableTeams(Req r) {
        List<JSONObject> list = newestFirst(db.where("teams", t -> t.getBooleanValue("isLookingFor") && !t.getBooleanValue("isSample")
                && teamProjects(t).size() < TEAM_CAPACITY));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : page(list, r.integer("index", 0))) out.add(teamView(t));
        return out;
    }

    private Object availableProjects(Req r) {
        long me = r.me.getLongValue("cloudId");
        List<JSONObject> list = newestFirst(db.where("projects", p -> !p.getBooleanValue("_deleted") && !p.getBooleanValue("isPrivate")
                && !p.getBooleanValue("isFinished") && p.getLongValue("userCloudId") != me && teamOfProject(p.getLongValue("cloudId")) == null));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : page(list, r.integer("index", 0))) out.add(projectView(p));
        return out;
    }

    private JSONObject applyView(JSONObject a) {
        if (a == null) return null;
        JSONObject v = Store.pub(a);
        v.put("team", teamView(db.get("teams", a.getLongValue("_teamId"))));
        v.put("sender", userView(user(a.getLongValue("_senderId")), false));
        return v;
    }

    private JSONObject newApply(String category, JSONObject team, long sender, long target, String msg, List<Long> projectIds) {
        JSONObject a = new JSONObject(true);
        a.put("category", category);
        a.put("msg", msg);
        a.put("createdAt", now());
        a.put("_teamId", team.getLongValue("cloudId"));
        a.put("_senderId", sender);
        a.put("_targetUserId", target);
        a.put("_projectIds", new JSONArray(new ArrayList<>(projectIds)));
        a.put("_status", "Pending");
        db.insert("teamApplies", a);
        notify(target, "TeamApply", sender, "_teamApplyId", a.getLongValue("cloudId"), "_teamId", team.getLongValue("cloudId"));
        return a;
    }

    private void checkCapacity(JSONObject team, int adding) {
        if (teamProjects(team).size() + adding > TEAM_CAPACITY) throw fail("小队最多" + TEAM_CAPACITY + "个项目，名额不够了");
    }

    private Object applyToJoin(Req r) {
        long me = r.me.getLongValue("cloudId");
        JSONObject t = team(r.id("cloudId"));
        String msg = r.need("msg").trim();
        if (msg.isEmpty() || msg.length() > 500) throw fail("申请理由在1到500个字符之间");
        if (isMember(t, me)) throw fail("你已经在这个小队里了");
        List<Long> ids = checkTeamProjects(r.ids("projectIds"), me, null);
        if (ids.isEmpty()) throw fail("请选择要加入小队的项目");
        checkCapacity(t, ids.size());
        newApply("WantToJoin", t, me, t.getLongValue("captainCloudId"), msg, ids);
        return null;
    }

    private Object inviteToJoin(Req r) {
        long me = r.me.getLongValue("cloudId");
        JSONObject t = team(r.id("cloudId"));
        if (!isMember(t, me)) throw new Fail(4, "你不在这个小队中");
        List<Long> ids = r.ids("projectIds");
        if (ids.isEmpty()) throw fail("请选择要邀请的项目");
        long owner = project(ids.get(0)).getLongValue("userCloudId");
        if (owner == me) throw fail("不能邀请自己的项目");
        ids = checkTeamProjects(ids, owner, null);
        checkCapacity(t, ids.size());
        newApply("InviteToJoin", t, me, owner, "", ids);
        return null;
    }

    private JSONObject apply(Req r) {
        JSONObject a = db.get("teamApplies", r.id("cloudId"));
        long me = r.me.getLongValue("cloudId");
        if (a == null || (a.getLongValue("_targetUserId") != me && a.getLongValue("_senderId") != me)) throw new Fail(3, "申请不存在");
        return a;
    }

    private List<JSONObject> liveApplyProjects(JSONObject a) {
        List<JSONObject> out = new ArrayList<>();
        for (long id : longs(a.getJSONArray("_projectIds"))) {
            JSONObject p = db.get("projects", id);
            if (p != null && !p.getBooleanValue("_deleted") && !p.getBooleanValue("isFinished")) out.add(p);
        }
        return out;
    }

    private Object applyProjects(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : liveApplyProjects(apply(r))) out.add(projectView(p));
        return out;
    }

    private Object agreeApply(Req r) {
        JSONObject a = apply(r);
        long me = r.me.getLongValue("cloudId");
        if (a.getLongValue("_targetUserId") != me) throw new Fail(4, "只有被申请的人可以同意");
        if (!"Pending".equals(a.getString("_status"))) throw fail("这个申请已经处理过了");
        JSONObject t = db.get("teams", a.getLongValue("_teamId"));
        if (t == null) throw new Fail(3, "小队已解散");
        boolean wantToJoin = "WantToJoin".equals(a.getString("category"));
        if (wantToJoin && t.getLongValue("captainCloudId") != me) throw new Fail(4, "只有队长可以同意申请");
        long joiner = wantToJoin ? a.getLongValue("_senderId") : me;
        List<Long> ids = new ArrayList<>();
        for (JSONObject p : liveApplyProjects(a)) {
            JSONObject in = teamOfProject(p.getLongValue("cloudId"));
            if (in == null) ids.add(p.getLongValue("cloudId"));
        }
        if (ids.isEmpty()) throw fail("申请的项目已完结或删除");
        checkCapacity(t, ids.size());
        if (!isMember(t, joiner)) t.getJSONArray("_memberIds").add(joiner);
        t.getJSONArray("_projectIds").addAll(ids);
        a.put("_status", "Accepted");
        JSONObject joinerUser = user(joiner);
        joinerUser.put("isNew", false);
        postTeamMessage(t, joiner, "System", null, joinerUser.getString("username") + " 加入了小队", null, null);
        notify(a.getLongValue("_senderId"), "TeamApplyAgreed", me, "_teamApplyId", a.getLongValue("cloudId"), "_teamId", t.getLongValue("cloudId"));
        return null;
    }

    private Object leaveTeam(Req r) {
        long me = r.me.getLongValue("cloudId");
        JSONObject t = team(r.id("cloudId"));
        if (!isMember(t, me)) throw fail("你不在这个小队中");
        t.getJSONArray("_memberIds").remove(me);
        for (JSONObject p : teamProjects(t)) if (p.getLongValue("userCloudId") == me) t.getJSONArray("_projectIds").remove(p.getLongValue("cloudId"));
        List<Long> members = longs(t.getJSONArray("_memberIds"));
        if (members.isEmpty()) {
            db.remove("teams", t.getLongValue("cloudId"));
            return null;
        }
        if (t.getLongValue("captainCloudId") == me) t.put("captainCloudId", members.get(0));
        postTeamMessage(t, me, "System", null, r.me.getString("username") + " 离开了小队", null, null);
        return null;
    }

    private JSONObject teamMessageView(JSONObject m) {
        if (m == null) return null;
        JSONObject v = Store.pub(m);
        v.put("sender", userView(user(m.getLongValue("_senderId")), false));
        v.put("teamCloudId", m.getLongValue("_teamId"));
        v.put("isRead", false);
        return v;
    }

    /** Stores a team message and gives every other member a TeamMessage notification. */
    private JSONObject postTeamMessage(JSONObject team, long sender, String category, String sub, String content, String photo, String meta) {
        JSONObject m = new JSONObject(true);
        m.put("_teamId", team.getLongValue("cloudId"));
        m.put("_senderId", sender);
        m.put("category", category);
        if (sub != null) m.put("subCategory", sub);
        if (content != null) m.put("content", content);
        if (photo != null) m.put("photoUrl", photo);
        if (meta != null) m.put("metaData", meta);
        m.put("createdAt", now());
        db.insert("teamMessages", m);
        for (long uid : longs(team.getJSONArray("_memberIds"))) {
            notify(uid, "TeamMessage", sender, "_teamMessageId", m.getLongValue("cloudId"));
        }
        return m;
    }

    private void postProjectStatus(JSONObject p, String sub) {
        JSONObject team = teamOfProject(p.getLongValue("cloudId"));
        if (team != null) {
            postTeamMessage(team, p.getLongValue("userCloudId"), "ProjectStatus", sub, null, null, JSON.toJSONString(projectView(p)));
        }
    }

    private Object sendTeamMessage(Req r) {
        JSONObject t = team(r.id("cloudId"));
        long me = r.me.getLongValue("cloudId");
        if (!isMember(t, me)) throw new Fail(4, "你不在这个小队中");
        String content = r.str("messageContent"), photo = r.str("messagePhotoUrl");
        if (photo != null && !photo.isEmpty()) return teamMessageView(postTeamMessage(t, me, "Photo", null, null, photo, null));
        if (content == null || content.trim().isEmpty()) throw fail("不能发送空消息");
        if (content.length() > 1000) throw fail("消息请不要超过1000个字符");
        return teamMessageView(postTeamMessage(t, me, "Text", null, content, null, null));
    }

    private static Set<String> tagSet(String text) {
        Set<String> out = new HashSet<>();
        Matcher m = Pattern.compile("#(\\d+)#").matcher(text == null ? "" : text);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    /** Recruiting teams with room, most shared tags first; none at all gives the sample teams. */
    private Object matchTeams(Req r) {
        long me = r.me.getLongValue("cloudId");
        Set<String> wanted = tagSet(r.str("tagIds"));
        List<JSONObject> teams = newestFirst(db.where("teams", t -> t.getBooleanValue("isLookingFor") && !t.getBooleanValue("isSample")
                && !isMember(t, me) && teamProjects(t).size() < TEAM_CAPACITY));
        Map<Long, Integer> overlap = new HashMap<>();
        for (JSONObject t : teams) {
            int n = 0;
            for (JSONObject p : teamProjects(t)) {
                Set<String> s = tagSet(p.getString("tagIds"));
                s.retainAll(wanted);
                n += s.size();
            }
            overlap.put(t.getLongValue("cloudId"), n);
        }
        teams.sort(Comparator.comparingInt((JSONObject t) -> -overlap.get(t.getLongValue("cloudId"))));
        if (teams.isEmpty()) teams = db.where("teams", t -> t.getBooleanValue("isSample"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : teams.subList(0, Math.min(10, teams.size()))) out.add(teamView(t));
        return out;
    }

    // ------------------------------------------------------------------ orders (bao and the challenge)

    private List<JSONObject> paidOrders(long userId, String kind) {
        return db.where("orders", o -> o.getLongValue("_userId") == userId && kind.equals(o.getString("kind"))
                && "Paid".equals(o.getString("status")));
    }

    private List<JSONObject> paidStakes(long projectId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : db.where("baoStakes", s -> s.getLongValue("_projectId") == projectId)) {
            JSONObject o = db.get("orders", s.getLongValue("_orderId"));
            if (o != null && "Paid".equals(o.getString("status"))) out.add(s);
        }
        return out;
    }

    private JSONObject newOrder(Req r, String kind, double amount) {
        JSONObject o = new JSONObject(true);
        o.put("_userId", r.me.getLongValue("cloudId"));
        o.put("kind", kind);
        o.put("amount", amount);
        o.put("status", "Unpaid");
        o.put("createdAt", now());
        return db.insert("orders", o);
    }

    /** What WeChat's SDK needs to open its pay sheet; WeChat never answers here, so it stays unpaid. */
    private JSONObject wxOrder(JSONObject order) {
        // Unlike a real WeChat Pay prepay response, where WeChat issues the prepayId and the sign
        // is computed with the merchant key over the parameters, these fields are fixed strings,
        // the order id and a plain hash of the order id and nonce, so the WeChat SDK cannot
        // complete a payment with them.
        JSONObject v = new JSONObject(true);
        v.put("appId", "wx-stand-in");
        v.put("partnerId", "stand-in");
        v.put("prepayId", "prepay-" + order.getLongValue("cloudId"));
        v.put("nonceStr", Long.toHexString(random.nextLong()));
        v.put("package", "Sign=WXPay");
        v.put("timestamp", String.valueOf((long) clock()));
        v.put("sign", Integer.toHexString(Objects.hash(order.getLongValue("cloudId"), v.getString("nonceStr"))).toUpperCase());
        return v;
    }

    private Object baoJoin(Req r) {
        long me = r.me.getLongValue("cloudId");
        List<JSONObject> projects = new ArrayList<>();
        double amount = 0;
        for (long id : new LinkedHashSet<>(r.ids("projectIds"))) {
            JSONObject p = ownProject(r, id);
            if (p.getBooleanValue("isFinished")) throw fail("项目「" + p.getString("name") + "」已完结");
            if (projectView(p).getBooleanValue("isBao")) throw fail("项目「" + p.getString("name") + "」已加入狗剩宝");
            amount += p.getIntValue("duration") - p.getIntValue("progress");
            projects.add(p);
        }
        if (projects.isEmpty() || amount <= 0) throw fail("请选择要加入狗剩宝的项目");
        JSONObject order = newOrder(r, "bao", amount);
        JSONArray ids = new JSONArray();
        for (JSONObject p : projects) {
            ids.add(p.getLongValue("cloudId"));
            JSONObject stake = new JSONObject(true);
            stake.put("_orderId", order.getLongValue("cloudId"));
            stake.put("_projectId", p.getLongValue("cloudId"));
            stake.put("_userId", me);
            stake.put("remaining", p.getIntValue("duration") - p.getIntValue("progress"));
            stake.put("_settledThrough", gsZero(order.getDoubleValue("createdAt"), off(p)));
            db.insert("baoStakes", stake);
        }
        order.put("projectIds", ids);
        return wxOrder(order);
    }

    /**
     * Daily market of paid stakes: each ended due period of a staked project risks 1 yuan of
     * its stake. A kept period returns the yuan (withdrawable); a missed one loses it to the
     * day's pool, which is shared equally among that day's kept periods.
     */
    void settleBao() {
        Map<Long, List<Object[]>> byDay = new TreeMap<>();
        for (JSONObject s : db.all("baoStakes")) {
            JSONObject order = db.get("orders", s.getLongValue("_orderId"));
            if (order == null || !"Paid".equals(order.getString("status")) || s.getIntValue("remaining") <= 0) continue;
            JSONObject p = db.get("projects", s.getLongValue("_projectId"));
            if (p == null || p.getBooleanValue("_deleted")) {
                s.put("_released", s.getDoubleValue("_released") + s.getIntValue("remaining"));
                s.put("remaining", 0);
                continue;
            }
            settle(p);
            for (Object o : p.getJSONArray("_periods")) {
                JSONObject period = (JSONObject) o;
                long day = period.getLongValue("day");
                if (day <= s.getLongValue("_settledThrough") || s.getIntValue("remaining") <= 0) continue;
                s.put("remaining", s.getIntValue("remaining") - 1);
                s.put("_settledThrough", day);
                byDay.computeIfAbsent(day, k -> new ArrayList<>()).add(new Object[]{s, p, period.getBooleanValue("ok")});
            }
            if (p.getBooleanValue("isFinished") && s.getIntValue("remaining") > 0) {
                s.put("_released", s.getDoubleValue("_released") + s.getIntValue("remaining"));
                s.put("remaining", 0);
            }
        }
        for (Map.Entry<Long, List<Object[]>> e : byDay.entrySet()) {
            int ok = 0, lost = 0;
            for (Object[] x : e.getValue()) if ((Boolean) x[2]) ok++; else lost++;
            double share = ok > 0 ? Math.round(lost * 100.0 / ok) / 100.0 : 0;
            for (Object[] x : e.getValue()) {
                JSONObject s = (JSONObject) x[0], p = (JSONObject) x[1];
                boolean kept = (Boolean) x[2];
                ledger(s.getLongValue("_userId"), kept ? share : -1, kept ? "BaoMarketEarn" : "BaoMarketLose",
                        p, e.getKey(), kept ? 1 + share : 0);
            }
            JSONObject market = db.first("baoMarkets", m -> m.getLongValue("date") == e.getKey());
            if (market == null) {
                market = new JSONObject(true);
                market.put("date", e.getKey());
                market.put("successCount", 0);
                market.put("failureCount", 0);
                market.put("averageEarnAmount", 0.0);
                db.insert("baoMarkets", market);
            }
            market.put("successCount", market.getIntValue("successCount") + ok);
            market.put("failureCount", market.getIntValue("failureCount") + lost);
            market.put("averageEarnAmount", share);
        }
    }

    private void ledger(long userId, double value, String modify, JSONObject project, long day, double toWithdraw) {
        JSONObject e = new JSONObject(true);
        e.put("_userId", userId);
        e.put("value", value);
        e.put("category", "Bao");
        e.put("modifyCategory", modify);
        e.put("projectName", project == null ? "" : project.getString("name"));
        e.put("_projectId", project == null ? 0 : project.getLongValue("cloudId"));
        e.put("date", (double) day);
        e.put("createdAt", now());
        e.put("_toWithdraw", toWithdraw);
        db.insert("baoLedger", e);
    }

    private double appliedWithdraw(long userId, String kind) {
        double sum = 0;
        for (JSONObject a : db.where("withdrawApplies", a -> a.getLongValue("_userId") == userId && kind.equals(a.getString("kind")))) {
            sum += a.getDoubleValue("amount");
        }
        return sum;
    }

    private double baoWithdrawable(long userId) {
        double sum = 0;
        for (JSONObject e : db.where("baoLedger", e -> e.getLongValue("_userId") == userId)) sum += e.getDoubleValue("_toWithdraw");
        for (JSONObject s : db.where("baoStakes", s -> s.getLongValue("_userId") == userId)) sum += s.getDoubleValue("_released");
        return Math.round((sum - appliedWithdraw(userId, "bao")) * 100) / 100.0;
    }

    private Object baoMine(Req r) {
        settleBao();
        long me = r.me.getLongValue("cloudId");
        long yesterday = gsZero(clock(), off(r.me)) - DAY;
        double locked = 0, earnAll = 0, earnYesterday = 0;
        for (JSONObject s : db.where("baoStakes", s -> s.getLongValue("_userId") == me)) {
            JSONObject o = db.get("orders", s.getLongValue("_orderId"));
            if (o != null && "Paid".equals(o.getString("status"))) locked += s.getIntValue("remaining");
        }
        for (JSONObject e : db.where("baoLedger", e -> e.getLongValue("_userId") == me)) {
            earnAll += e.getDoubleValue("value");
            if (e.getLongValue("date") == yesterday) earnYesterday += e.getDoubleValue("value");
        }
        List<JSONObject> markets = db.all("baoMarkets");
        markets.sort(Comparator.comparingLong((JSONObject m) -> -m.getLongValue("date")));
        JSONObject market;
        if (markets.isEmpty()) {
            market = new JSONObject(true);
            market.put("cloudId", 0L);
            market.put("averageEarnAmount", 0.0);
            market.put("successCount", 0);
            market.put("failureCount", 0);
            market.put("date", (double) yesterday);
        } else {
            market = Store.pub(markets.get(0));
            market.put("date", market.getDoubleValue("date"));
        }
        JSONObject v = new JSONObject(true);
        v.put("earnAll", Math.round(earnAll * 100) / 100.0);
        v.put("withdraw", baoWithdrawable(me));
        v.put("locked", locked);
        v.put("earnYesterday", Math.round(earnYesterday * 100) / 100.0);
        v.put("market", market);
        v.put("createdAt", clock());
        return v;
    }

    /** Ledger newest first, 20 a page: paid orders (recharge), market results, withdrawals. */
    private Object baoHistory(Req r) {
        settleBao();
        long me = r.me.getLongValue("cloudId");
        int off = off(r.me);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject e : db.where("baoLedger", e -> e.getLongValue("_userId") == me)) items.add(Store.pub(e));
        for (JSONObject o : paidOrders(me, "bao")) {
            JSONObject e = new JSONObject(true);
            e.put("cloudId", o.getLongValue("cloudId"));
            e.put("value", o.getDoubleValue("amount"));
            e.put("category", "Bao");
            e.put("modifyCategory", "UserRecharge");
            e.put("projectName", "");
            e.put("date", (double) gsZero(o.getDoubleValue("createdAt"), off));
            e.put("createdAt", o.getDoubleValue("createdAt"));
            items.add(e);
        }
        for (JSONObject a : db.where("withdrawApplies", a -> a.getLongValue("_userId") == me && "bao".equals(a.getString("kind")))) {
            JSONObject e = new JSONObject(true);
            e.put("cloudId", a.getLongValue("cloudId"));
            e.put("value", -a.getDoubleValue("amount"));
            e.put("category", "Bao");
            e.put("modifyCategory", "UserWithdraw");
            e.put("projectName", "");
            e.put("date", (double) gsZero(a.getDoubleValue("createdAt"), off));
            e.put("createdAt", a.getDoubleValue("createdAt"));
            items.add(e);
        }
        return page(newestFirst(items), r.integer("index", 0));
    }

    private Object applyWithdraw(Req r, String kind) {
        long me = r.me.getLongValue("cloudId");
        double amount = r.dbl("amount", 0);
        String weixin = r.need("weixin").trim();
        if (weixin.isEmpty()) throw fail("请填写微信号");
        if (db.first("withdrawApplies", a -> a.getLongValue("_userId") == me && kind.equals(a.getString("kind"))
                && "Pending".equals(a.getString("status"))) != null) {
            throw fail("已有一笔提现在处理中");
        }
        if ("bao".equals(kind)) settleBao();
        double available = "bao".equals(kind) ? baoWithdrawable(me) : insuranceWithdrawable(me);
        if (!(amount > 0) || amount > available + 1e-9) throw fail("提现金额需大于0且不超过可提现的" + available + "元");
        JSONObject a = new JSONObject(true);
        a.put("_userId", me);
        a.put("kind", kind);
        a.put("amount", amount);
        a.put("weixin", weixin);
        a.put("status", "Pending");
        a.put("createdAt", now());
        db.insert("withdrawApplies", a);
        return Store.pub(a);
    }

    /** The caller's latest pending withdrawal of that kind (bao, insurance); data null if none. */
    private Object pendingWithdraw(Req r, String kind) {
        long me = r.me.getLongValue("cloudId");
        List<JSONObject> list = newestFirst(db.where("withdrawApplies", a -> a.getLongValue("_userId") == me
                && "Pending".equals(a.getString("status")) && kind.equals(a.getString("kind"))));
        return list.isEmpty() ? null : Store.pub(list.get(0));
    }

    // ------------------------------------------------------------------ the challenge (insurance)

    private JSONObject member(long userId) {
        return db.first("insuranceMembers", m -> m.getLongValue("_userId") == userId);
    }

    private JSONObject joinMember(Req r) {
        JSONObject m = member(r.me.getLongValue("cloudId"));
        String inviter = r.str("inviter");
        if (m == null) {
            m = new JSONObject(true);
            m.put("_userId", r.me.getLongValue("cloudId"));
            m.put("isShared", false);
            m.put("createdAt", now());
            db.insert("insuranceMembers", m);
        }
        if (inviter != null && !inviter.trim().isEmpty() && !inviter.trim().equals(String.valueOf(r.me.getLongValue("cloudId")))
                && m.getString("inviter") == null) {
            m.put("inviter", inviter.trim());
        }
        return m;
    }

    /** Joins (or finds) the caller's challenge record and answers the URL of their poster. */
    private Object insuranceJoin(Req r) {
        JSONObject m = joinMember(r);
        JSONObject poster = m.containsKey("_posterId") ? db.get("files", m.getLongValue("_posterId")) : null;
        if (poster == null) {
            String url = storeFile(r, poster(r.me), "image/png", 540, 960);
            m.put("_posterId", Long.parseLong(url.replaceAll(".*/files/(\\d+)\\..*", "$1")));
            return url;
        }
        return fileUrl(r, poster);
    }

    /** A plain poster: coloured panels and, where fonts exist, the invite text #Goalsome新年挑战#[id]. */
    private static byte[] poster(JSONObject user) {
        BufferedImage img = new BufferedImage(540, 960, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xE8, 0x4C, 0x3D));
        g.fillRect(0, 0, 540, 960);
        g.setColor(Color.WHITE);
        g.fillRoundRect(40, 620, 460, 260, 24, 24);
        try {
            g.setColor(Color.WHITE);
            g.drawString("Goalsome 2020", 60, 120);
            g.setColor(Color.DARK_GRAY);
            g.drawString(user.getString("username"), 70, 700);
            g.drawString("#Goalsome新年挑战#[" + user.getLongValue("cloudId") + "]", 70, 760);
        } catch (Throwable noFonts) {
            // headless machine without fonts: the poster keeps its panels only
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Price 50 yuan, 10 less with an inviter and 10 less again when shared; the order stays unpaid. */
    private Object insurancePayment(Req r) {
        JSONObject m = joinMember(r);
        boolean shared = r.bool("isShared");
        String inviter = r.str("inviter");
        double price = 50 - (inviter != null && !inviter.trim().isEmpty() ? 10 : 0) - (shared ? 10 : 0);
        JSONObject order = newOrder(r, "insurance", price);
        order.put("isShared", shared);
        if (inviter != null) order.put("inviter", inviter);
        if (shared) m.put("isShared", true);
        return wxOrder(order);
    }

    private Object insuranceShared(Req r) {
        JSONObject e = new JSONObject(true);
        e.put("_userId", r.me.getLongValue("cloudId"));
        e.put("isShared", r.bool("isShared"));
        e.put("createdAt", now());
        db.insert("shareEvents", e);
        JSONObject m = member(r.me.getLongValue("cloudId"));
        if (m != null && r.bool("isShared")) m.put("isShared", true);
        return null;
    }

    /** Check-ins since joining: [count, points]. */
    private long[] challengeChecks(JSONObject m) {
        long userId = m.getLongValue("_userId");
        double since = m.getDoubleValue("createdAt");
        long count = 0, score = 0;
        for (JSONObject p : db.where("projects", p -> p.getLongValue("userCloudId") == userId)) {
            for (Object o : p.getJSONArray("_checks")) {
                JSONObject c = (JSONObject) o;
                if (c.getDoubleValue("t") >= since) {
                    count++;
                    score += c.getLongValue("score");
                }
            }
        }
        return new long[]{count, score};
    }

    /** A paid challenger earns back 1 yuan of the price per check-in since joining. */
    private double insuranceWithdrawable(long userId) {
        JSONObject m = member(userId);
        if (m == null) return 0;
        double paid = 0;
        for (JSONObject o : paidOrders(userId, "insurance")) paid += o.getDoubleValue("amount");
        return Math.max(0, Math.min(paid, challengeChecks(m)[0]) - appliedWithdraw(userId, "insurance"));
    }

    private JSONObject insuranceRow(JSONObject m, double rank) {
        long userId = m.getLongValue("_userId");
        long[] checks = challengeChecks(m);
        String id = String.valueOf(userId);
        long invited = 0;
        for (JSONObject other : db.where("insuranceMembers", x -> id.equals(x.getString("inviter")))) {
            if (!paidOrders(other.getLongValue("_userId"), "insurance").isEmpty()) invited++;
        }
        JSONObject row = new JSONObject(true);
        row.put("user", userView(user(userId), false));
        row.put("rank", rank);
        row.put("inviteCount", invited);
        row.put("withdraw", insuranceWithdrawable(userId));
        row.put("workedTime", m.getDoubleValue("createdAt"));
        row.put("score", checks[1]);
        row.put("checkCount", checks[0]);
        return row;
    }

    /** Paid challengers by points since joining; rank is the top fraction (1/n is the best). */
    private Object insuranceRank(Req r) {
        long me = r.me.getLongValue("cloudId");
        List<JSONObject> members = db.where("insuranceMembers", m -> !paidOrders(m.getLongValue("_userId"), "insurance").isEmpty());
        Map<Long, Long> score = new HashMap<>();
        for (JSONObject m : members) score.put(m.getLongValue("_userId"), challengeChecks(m)[1]);
        members.sort(Comparator.comparingLong((JSONObject m) -> -score.get(m.getLongValue("_userId")))
                .thenComparingDouble(m -> m.getDoubleValue("createdAt")));
        int n = Math.max(1, members.size());
        List<JSONObject> list = new ArrayList<>();
        JSONObject mine = null;
        for (int i = 0; i < members.size(); i++) {
            JSONObject row = insuranceRow(members.get(i), (i + 1) / (double) n);
            list.add(row);
            if (members.get(i).getLongValue("_userId") == me) mine = row;
        }
        JSONObject myMember = member(me);
        if (mine == null && myMember != null) mine = insuranceRow(myMember, 1.0);
        JSONObject v = new JSONObject(true);
        v.put("insuranceRankList", page(list, r.integer("index", 0)));
        v.put("myInsuranceRank", mine);
        return v;
    }
}
