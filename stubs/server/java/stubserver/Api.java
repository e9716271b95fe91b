// Stand-in app server (stubs/server): not part of the app; see StubServer and the README.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The stand-in app server's calls and its in-memory state (part of stubs/, not the app). Each
 * (path, action) of the app's API is answered from this state, in the form the app's callers read.
 */
final class Api {

    static final long DAY = 86400;
    static final String MEDIA = "http://media.example/", UPLOADS = "http://uploads.example/";
    private static final String NOT_STUDENT = "该学员不是您的学员";
    /** Calls answered without a session: those that open one, the verify code and the update check. */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList(
            "getverify", "mobilereg", "checkCoachLogin", "setCoachOther", "validateVerify", "getAppVersion"));
    private static final DateTimeFormatter PUSH_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static final class Req {
        final Map<String, String> p;
        final Map<String, byte[]> files;
        Coach coach;
        /** Set by a call that signs a coach in; the server then opens a session for it. */
        Coach opened;

        Req(Map<String, String> p, Map<String, byte[]> files) {
            this.p = p;
            this.files = files;
        }

        /** The parameter's text; missing and "null" both give "". */
        String str(String k) {
            String v = p.get(k);
            return v == null || v.equals("null") ? "" : v;
        }

        long num(String k) {
            try {
                return new BigDecimal(str(k).trim()).longValue();
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        int id(String k) {
            return (int) num(k);
        }
    }

    static final class Coach {
        int id, sex, height, weight;
        long birth;
        String mobile = "", password = "", openid = "", name = "", headpic = "";
        Gym gym;
        List<Object> specialties = new ArrayList<>();
    }

    static final class Gym {
        int id;
        String code, name, address;
    }

    static final class Member {
        int id, sex, height;
        long birth;
        String name, headpic, mobile, weight;
    }

    /** A member bound to a coach. */
    static final class Link {
        Member member;
        long bound;
        int allke, yishang;
        List<Object> goals = new ArrayList<>();
    }

    static final class Memo {
        int id, coach;
        Member member;
        String content;
        long time;
    }

    static final class Lesson {
        int id, coach, target;
        Member member;
        long time;
        String remark, summary = "";
        List<Step> steps = new ArrayList<>();
    }

    /** One action of a lesson, with the action's name and units as they were when it was planned. */
    static final class Step {
        int id, hardware, status;
        String typeId, typeName, actionId, name, unit;
        Object groups;
    }

    static final class Action {
        int id, type, coach, unit, fitness, hardware;
        String name, def, smallPic = "", video = "", little = "";
    }

    static final class Posture {
        long time;
        List<Object> pics = new ArrayList<>(), back = new ArrayList<>(), side = new ArrayList<>(), tv = new ArrayList<>();
    }

    static final class PhraseClass {
        int id, parent;
        String name;
    }

    static final class Phrase {
        int id, classId, coach;
        long top;
        String content;
    }

    static final class Message {
        int id, coach, look;
        long time;
        String type, title, content;
        Map<String, Object> extras;
    }

    private final SecureRandom random = new SecureRandom();
    private int seq = 1000, coachSeq = 1;
    private long topSeq;
    int versionCode = 1;
    String versionName = "1.0";

    final Map<Integer, Coach> coaches = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    /** Verify codes by opt + ":" + mobile, and the last code sent to each mobile. */
    final Map<String, String> codes = new HashMap<>(), lastCode = new HashMap<>();
    final Set<String> tokens = new HashSet<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<String> feedback = new ArrayList<>();
    final List<Gym> gyms = new ArrayList<>();
    final List<Map<String, Object>> targets = new ArrayList<>();
    final Map<Integer, String> actionTypes = new LinkedHashMap<>();
    final Map<Integer, Action> actions = new LinkedHashMap<>();
    final List<Map<String, Object>> ticeItems = new ArrayList<>();
    final Map<Integer, Member> members = new LinkedHashMap<>();
    final Map<Integer, Map<Integer, Link>> links = new HashMap<>();
    final List<Memo> memos = new ArrayList<>();
    final List<Lesson> lessons = new ArrayList<>();
    final Map<Integer, List<Map<String, Object>>> measurements = new HashMap<>(), physicals = new HashMap<>();
    final Map<Integer, List<Posture>> postures = new HashMap<>();
    final List<PhraseClass> phraseClasses = new ArrayList<>();
    final List<Phrase> phrases = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();

    Api() {
        seed();
    }

    Map<String, Object> call(String path, Req r) {
        String a = r.str("action");
        if (r.coach == null && !OPEN.contains(a)) return fail("请先登录");
        switch (path + "#" + a) {
            case "action/userjson/login.jsp#getverify": return getverify(r);
            case "action/coachjson/coach_account.jsp#mobilereg": return mobilereg(r);
            case "action/coachjson/coach_account.jsp#checkCoachLogin": return checkCoachLogin(r);
            case "action/coachjson/coach_account.jsp#setCoachOther": return setCoachOther(r);
            case "action/coachjson/coach_account.jsp#validateVerify": return validateVerify(r);
            case "action/coachjson/coach_account.jsp#setPwd": return setPwd(r);
            case "action/coachjson/coach_account.jsp#getAppVersion":
                return ok("", "version_code", versionCode, "version_name", versionName);
            case "action/coachjson/coach_account.jsp#getCoachInfo": return getCoachInfo(r);
            case "action/coachjson/uppagepost.jsp#updateCoachInfo": return updateCoachInfo(r);
            case "action/coachjson/coach_account.jsp#setGymCoach": return setGymCoach(r);
            case "action/coachjson/coach_account.jsp#getFitnessTarget": return ok("", "jsonArray", targets);
            case "action/coachjson/coach_account.jsp#setCoachSpecialty": return setCoachSpecialty(r);
            case "action/coachjson/coach_account.jsp#addPrivateAction": return addPrivateAction(r);
            case "action/coachjson/coach_account.jsp#delPrivateAction": return delPrivateAction(r);
            case "action/coachjson/coach_account.jsp#getPrivateActionList": return getPrivateActionList(r);
            case "action/coachjson/qiniu.jsp#getUploadToken": return getUploadToken();
            case "action/coachjson/member.jsp#getMyMemberList": return getMyMemberList(r);
            case "action/coachjson/member.jsp#getMemberInfo": return getMemberInfo(r);
            case "action/coachjson/member.jsp#setMemberAdd": return setMemberAdd(r);
            case "action/coachjson/member.jsp#getMemberIndex": return getMemberIndex(r);
            case "action/coachjson/member.jsp#deleteMember": return deleteMember(r);
            case "action/coachjson/member.jsp#setMemberKeshi": return setMemberKeshi(r);
            case "action/coachjson/member.jsp#setFitnessTarget": return setFitnessTarget(r);
            case "action/coachjson/member.jsp#getMemberNoteList": return getMemberNoteList(r);
            case "action/coachjson/member.jsp#setMemberNote": return setMemberNote(r);
            case "action/coachjson/member.jsp#setMemberNoteDel": return setMemberNoteDel(r);
            case "action/coachjson/member.jsp#setMemberTice": return setMemberTice(r);
            case "action/coachjson/member.jsp#getMemberTiceList": return getMemberTiceList(r);
            case "action/coachjson/member.jsp#getTiceItemList":
                return ok("", "item_array", r.id("type") == 1 ? ticeItems : new ArrayList<>());
            case "action/coachjson/member.jsp#setMemberTineng": return setMemberTineng(r);
            case "action/coachjson/member.jsp#getMemberTinengList": return getMemberTinengList(r);
            case "action/coachjson/member.jsp#setMemberTitai_B": return setPosture(r, "tice_back");
            case "action/coachjson/member.jsp#setMemberTitai_C": return setPosture(r, "tice_side");
            case "action/coachjson/member.jsp#setMemberTitai_pic": return setPosture(r, "tice_pic");
            case "action/coachjson/member.jsp#getMemberTitaiList": return getMemberTitaiList(r);
            case "action/coachjson/user_index.jsp#getClassNumByMonth": return getClassNumByMonth(r);
            case "action/coachjson/user_index.jsp#getMembersByDay": return getMembersByDay(r);
            case "action/coachjson/user_index.jsp#getActionType": return getActionType();
            case "action/coachjson/user_index.jsp#getActionList": return getActionList(r);
            case "action/coachjson/user_index.jsp#updateClass": return updateClass(r);
            case "action/coachjson/user_index.jsp#getClassDetails": return getClassDetails(r);
            case "action/coachjson/user_index.jsp#setActionFinish": return setActionFinish(r);
            case "action/coachjson/user_index.jsp#getCoachMessage": return getCoachMessage(r);
            case "action/coachjson/user_index.jsp#updateMessage": return updateMessage(r);
            case "action/coachjson/my_info.jsp#getCommonLanguageTypeList": return getCommonLanguageTypeList(r);
            case "action/coachjson/my_info.jsp#getCommonLanguage": return getCommonLanguage(r);
            case "action/coachjson/my_info.jsp#setCommonLanguageEdit": return setCommonLanguageEdit(r);
            case "action/coachjson/my_info.jsp#setCommonLanguageDel": return setCommonLanguageDel(r);
            case "action/coachjson/my_info.jsp#setCommonLanguageTop": return setCommonLanguageTop(r);
            case "action/coachjson/my_info.jsp#userFeedback": return userFeedback(r);
            default: return fail("未知的请求：" + path + " " + a);
        }
    }

    // ---- accounts

    private Map<String, Object> getverify(Req r) {
        String mobile = r.str("mobile").trim(), opt = r.str("opt").trim();
        if (!mobile.matches("1\\d{10}")) return fail("请输入正确的手机号码");
        if (opt.equals("4") && byMobile(mobile) != null) return fail("该手机号已注册");
        if (opt.equals("5") && byMobile(mobile) == null) return fail("该手机号未注册");
        if (!opt.equals("4") && !opt.equals("5")) return fail("参数错误");
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(opt + ":" + mobile, code);
        lastCode.put(mobile, code);
        System.out.println("[stub-server] verify code for " + mobile + " (opt " + opt + "): " + code);
        return ok("验证码已发送，请注意接听来电");
    }

    private Map<String, Object> mobilereg(Req r) {
        String mobile = r.str("mobile").trim(), password = r.str("password");
        if (byMobile(mobile) != null) return fail("该手机号已注册");
        if (!r.str("verify").trim().equals(codes.get("4:" + mobile))) return fail("验证码错误");
        if (password.length() < 6) return fail("密码不能少于6位");
        codes.remove("4:" + mobile);
        Coach c = newCoach();
        c.mobile = mobile;
        c.password = password;
        r.opened = c;
        return ok("注册成功", "userid", c.id);
    }

    private Map<String, Object> checkCoachLogin(Req r) {
        Coach c = byMobile(r.str("login_name").trim());
        if (c == null) return fail("该账号不存在");
        if (!c.password.equals(r.str("login_pwd"))) return fail("密码错误");
        r.opened = c;
        return ok("登录成功", "userid", c.id, "coach_headpic", c.headpic, "coach_name", c.name);
    }

    private Map<String, Object> setCoachOther(Req r) {
        String openid = r.str("type").trim() + ":" + r.str("coach_weixin").trim();
        if (r.str("coach_weixin").trim().isEmpty()) return fail("授权信息不完整，请重试");
        Coach c = null;
        for (Coach each : coaches.values()) if (each.openid.equals(openid)) c = each;
        if (c == null) {
            c = newCoach();
            c.openid = openid;
            c.name = r.str("weixin_name");
            c.headpic = r.str("coach_headpic");
        }
        r.opened = c;
        return ok("登录成功", "userid", c.id);
    }

    private Map<String, Object> validateVerify(Req r) {
        String mobile = r.str("mobile").trim();
        Coach c = byMobile(mobile);
        if (c == null) return fail("该手机号未注册");
        if (!r.str("verify").trim().equals(codes.get("5:" + mobile))) return fail("验证码错误");
        r.opened = c;
        return ok("验证成功", "userid", c.id);
    }

    private Map<String, Object> setPwd(Req r) {
        String key = "5:" + r.coach.mobile;
        if (!r.str("verify").trim().equals(codes.get(key))) return fail("验证码错误或已失效");
        if (r.str("password").length() < 6) return fail("密码不能少于6位");
        r.coach.password = r.str("password");
        codes.remove(key);
        return ok("密码修改成功");
    }

    private Coach byMobile(String mobile) {
        for (Coach c : coaches.values()) if (!mobile.isEmpty() && c.mobile.equals(mobile)) return c;
        return null;
    }

    private Coach newCoach() {
        Coach c = new Coach();
        c.id = coachSeq++;
        coaches.put(c.id, c);
        return c;
    }

    /** Opens a session for the coach and returns its id. */
    String open(Coach c) {
        String sid = hex(random.generateSeed(16));
        sessions.put(sid, c.id);
        return sid;
    }

    Coach coach(String sid) {
        Integer id = sid == null ? null : sessions.get(sid);
        return id == null ? null : coaches.get(id);
    }

    // ---- coach profile

    private Map<String, Object> getCoachInfo(Req r) {
        Coach c = r.coach;
        int age = c.birth == 0 ? 0 : Year.now().getValue() - day(c.birth).getYear();
        return ok("", "info_json", obj("userid", c.id, "coach_name", c.name, "coach_headpic", c.headpic,
                "coach_sex", c.sex, "age", age, "coach_birth", c.birth, "coach_mobile", c.mobile,
                "coach_height", c.height, "coach_weight", c.weight,
                "gym_name", c.gym == null ? "" : c.gym.name, "gym_address", c.gym == null ? "" : c.gym.address,
                "gym_id", c.gym == null ? 0 : c.gym.id, "specialty_array", c.specialties));
    }

    private Map<String, Object> updateCoachInfo(Req r) {
        String name = r.str("coach_name").trim();
        if (name.isEmpty() || name.length() > 10) return fail("昵称应为1-10个字");
        int height, weight;
        try {
            height = Integer.parseInt(r.str("coach_height").trim());
            weight = Integer.parseInt(r.str("coach_weight").trim());
        } catch (NumberFormatException e) {
            return fail("请设置身高和体重");
        }
        byte[] file = r.files.get("file");
        if (r.id("file_num") == 1 && file == null) return fail("头像上传失败，请重试");
        Coach c = r.coach;
        if (file != null) {
            String key = "headpic/" + c.id + "-" + hex(digest(file)).substring(0, 16) + ".jpg";
            files.put(key, file);
            c.headpic = UPLOADS + key;
        }
        c.name = name;
        c.sex = r.id("coach_sex");
        c.birth = r.num("coach_birth");
        c.height = height;
        c.weight = weight;
        return ok("更新成功");
    }

    private Map<String, Object> setGymCoach(Req r) {
        for (Gym g : gyms) {
            if (g.code.equals(r.str("gym_id").trim())) {
                r.coach.gym = g;
                return ok("绑定成功", "gym_id", g.id, "gym_name", g.name, "gym_address", g.address);
            }
        }
        return fail("未找到该编号的健身房");
    }

    private Map<String, Object> setCoachSpecialty(Req r) {
        List<Object> list = objects(r.str("specialty"));
        if (list == null) return fail("擅长数据有误");
        r.coach.specialties = list;
        return ok("更新成功");
    }

    // ---- action library and uploads

    private Map<String, Object> addPrivateAction(Req r) {
        int type = r.id("action_type_id");
        if (!actionTypes.containsKey(type)) return fail("动作分类不存在");
        String name = r.str("action_name").trim();
        if (name.isEmpty()) return fail("请输入动作名称");
        Action a;
        if (r.str("action_id").trim().isEmpty()) {
            a = new Action();
            a.id = ++seq;
            a.coach = r.coach.id;
            actions.put(a.id, a);
        } else {
            a = actions.get(r.id("action_id"));
            if (a == null || a.coach != r.coach.id) return fail("动作不存在");
        }
        a.type = type;
        a.name = name;
        a.unit = r.id("unit_type");
        a.def = r.str("default_value").trim();
        a.hardware = r.id("is_hardware");
        a.fitness = r.id("fitness_type");
        // A picture or thumbnail not uploaded again keeps the one saved before.
        if (!r.str("video_path").isEmpty()) a.video = r.str("video_path");
        if (!r.str("img_path").isEmpty()) a.smallPic = r.str("img_path");
        if (!r.str("little_url").isEmpty()) a.little = r.str("little_url");
        return ok("保存成功", "action_id", String.valueOf(a.id));
    }

    private Map<String, Object> delPrivateAction(Req r) {
        Action a = actions.get(r.id("action_id"));
        if (a == null || a.coach != r.coach.id) return fail("动作不存在");
        actions.remove(a.id);
        return ok("删除成功");
    }

    private Map<String, Object> getPrivateActionList(Req r) {
        List<Object> list = new ArrayList<>();
        for (Action a : actions.values()) {
            if (a.coach != r.coach.id) continue;
            list.add(obj("action_id", String.valueOf(a.id), "action_type_id", String.valueOf(a.type), "title", a.name,
                    "unit_type", String.valueOf(a.unit), "default_value", a.def, "fitness_type", a.fitness,
                    "is_hardware", a.hardware, "small_pic", a.smallPic, "video_path", a.video, "little_url", a.little));
        }
        return ok("", "dataArray", list);
    }

    private Map<String, Object> getUploadToken() {
        String token = hex(random.generateSeed(12));
        tokens.add(token);
        return ok("", "token", token);
    }

    private Map<String, Object> getActionType() {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, String> e : actionTypes.entrySet()) {
            list.add(obj("id", String.valueOf(e.getKey()), "type_name", e.getValue()));
        }
        return ok("", "data_array", list);
    }

    /** The catalogue's actions of a category and the coach's own ones in it. */
    private Map<String, Object> getActionList(Req r) {
        List<Object> list = new ArrayList<>();
        for (Action a : actions.values()) {
            if (a.type != r.id("action_type_id") || (a.coach != 0 && a.coach != r.coach.id)) continue;
            list.add(obj("action_id", String.valueOf(a.id), "action_name", a.name,
                    "unit_type", String.valueOf(a.unit), "default_value", a.def));
        }
        return ok("", "dataArray", list);
    }

    // ---- members

    private Map<Integer, Link> linksOf(Coach c) {
        Map<Integer, Link> m = links.get(c.id);
        if (m == null) links.put(c.id, m = new LinkedHashMap<>());
        return m;
    }

    private Link link(Req r) {
        return linksOf(r.coach).get(r.id("member_id"));
    }

    private Map<String, Object> getMyMemberList(Req r) {
        List<Link> list = new ArrayList<>();
        for (Link l : linksOf(r.coach).values()) {
            // "New" students are those bound in the last seven days.
            if (r.id("type") != 1 || l.bound > now() - 7 * DAY) list.add(l);
        }
        list.sort(Comparator.comparingLong((Link l) -> l.bound).reversed());
        List<Object> out = new ArrayList<>();
        for (Link l : page(list, r, 20)) {
            Member m = l.member;
            out.add(obj("member_id", m.id, "mem_name", m.name, "mem_headpic", m.headpic, "mem_mobile", m.mobile,
                    "mem_yishang", l.yishang, "mem_allke", l.allke, "men_jianshentype", l.goals));
        }
        return ok("", "dataArray", out);
    }

    private Map<String, Object> getMemberInfo(Req r) {
        Member m = members.get(r.id("member_id"));
        if (m == null) return fail("未找到该学员");
        return ok("", "member_id", m.id, "mem_headpic", m.headpic, "mem_name", m.name,
                "mem_birth", m.birth, "mem_sex", m.sex);
    }

    private Map<String, Object> setMemberAdd(Req r) {
        Member m = members.get(r.id("member_id"));
        if (m == null) return fail("未找到该学员");
        if (link(r) != null) return fail("该学员已是您的学员");
        // The stand-in's members agree at once.
        Link l = new Link();
        l.member = m;
        l.bound = now();
        linksOf(r.coach).put(m.id, l);
        message(r.coach, "1101", "新学员", "学员" + m.name + "已同意与您绑定", null);
        return ok("绑定成功");
    }

    private Map<String, Object> getMemberIndex(Req r) {
        Link l = link(r);
        if (l == null) return fail(NOT_STUDENT);
        Member m = l.member;
        Memo last = null;
        int count = 0;
        for (Memo n : memos) {
            if (n.coach != r.coach.id || n.member != m) continue;
            count++;
            if (last == null || n.time >= last.time) last = n;
        }
        List<Object> classes = new ArrayList<>();
        for (Lesson c : lessonsOf(r.coach, m)) {
            classes.add(obj("class_id", String.valueOf(c.id), "fitness_time", c.time, "class_summary", c.summary));
        }
        return ok("", "book_json", obj("member_id", m.id, "mem_headpic", m.headpic, "remark_name", m.name,
                "mem_birth", m.birth, "mem_sex", m.sex, "men_shengao", m.height, "men_tizhong", m.weight,
                "men_bmi", bmi(m), "men_jianshentype", l.goals, "mem_allke", l.allke, "mem_yishang", l.yishang,
                "beizhu_content", last == null ? "" : last.content, "beizhu_count", count,
                "beizhu_create_time", last == null ? 0 : last.time, "class_array", classes));
    }

    private static String bmi(Member m) {
        try {
            double w = Double.parseDouble(m.weight), h = m.height / 100.0;
            return h > 0 ? String.format("%.1f", w / (h * h)) : "";
        } catch (NumberFormatException e) {
            return "";
        }
    }

    private Map<String, Object> deleteMember(Req r) {
        if (linksOf(r.coach).remove(r.id("member_id")) == null) return fail(NOT_STUDENT);
        return ok("解除成功");
    }

    private Map<String, Object> setMemberKeshi(Req r) {
        Link l = link(r);
        if (l == null) return fail(NOT_STUDENT);
        int used = r.id("mem_yishang"), all = r.id("mem_allke");
        if (used < 0 || all < used) return fail("总课时不能少于已上课时");
        l.yishang = used;
        l.allke = all;
        return ok("修改成功");
    }

    private Map<String, Object> setFitnessTarget(Req r) {
        Link l = link(r);
        if (l == null) return fail(NOT_STUDENT);
        List<Object> goals = objects(r.str("men_jianshentype"));
        if (goals == null) return fail("健身目标数据有误");
        l.goals = goals;
        return ok("修改成功");
    }

    // ---- memos

    private Map<String, Object> getMemberNoteList(Req r) {
        Link l = link(r);
        if (l == null) return fail(NOT_STUDENT);
        List<Memo> list = new ArrayList<>();
        for (Memo n : memos) if (n.coach == r.coach.id && n.member == l.member) list.add(n);
        list.sort(Comparator.comparingLong((Memo n) -> n.time).thenComparingInt(n -> n.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Memo n : page(list, r, 20)) {
            out.add(obj("note_id", String.valueOf(n.id), "member_id", String.valueOf(n.member.id),
                    "content", n.content, "create_time", String.valueOf(n.time)));
        }
        return ok("", "dataArray", out);
    }

    private Map<String, Object> setMemberNote(Req r) {
        Link l = link(r);
        if (l == null) return fail(NOT_STUDENT);
        if (r.str("content").trim().isEmpty()) return fail("请输入备注内容");
        Memo n = r.id("note_id") == 0 ? null : memo(r);
        if (n == null && r.id("note_id") != 0) return fail("备注不存在");
        if (n == null) {
            n = new Memo();
            n.id = ++seq;
            n.coach = r.coach.id;
            n.member = l.member;
            n.time = now();
            memos.add(n);
        }
        n.content = r.str("content");
        return ok("保存成功");
    }

    private Map<String, Object> setMemberNoteDel(Req r) {
        Memo n = memo(r);
        if (n == null) return fail("备注不存在");
        memos.remove(n);
        return ok("删除成功");
    }

    private Memo memo(Req r) {
        for (Memo n : memos) if (n.id == r.id("note_id") && n.coach == r.coach.id) return n;
        return null;
    }

    // ---- body measurements and physical tests

    private static final String[] TICE_FIELDS = {"mem_weight", "tizhilv", "zhifangzhongliang", "gugejizhongliang",
            "xiongwei", "shangbiwei", "yaowei", "tunwei", "datuiwei", "xiaotuiwei", "shentishuifen", "danbaizhi",
            "shentizhiliangzhishu", "xibaoshuifenbilv", "summary", "wujiyan", "shebei_type"};

    private Map<String, Object> setMemberTice(Req r) {
        Link l = link(r);
        if (l == null) return fail(NOT_STUDENT);
        Map<String, Object> rec = obj("tice_time", r.num("tice_time") > 0 ? r.num("tice_time") : now(),
                "tice_num", r.id("tice_num"));
        for (String f : TICE_FIELDS) rec.put(f, r.str(f).trim());
        listOf(measurements, l.member.id).add(rec);
        String weight = r.str("mem_weight").trim();
        if (weight.matches("\\d+(\\.\\d+)?")) l.member.weight = weight;
        return ok("保存成功");
    }

    private Map<String, Object> getMemberTiceList(Req r) {
        Link l = link(r);
        if (l == null) return fail(NOT_STUDENT);
        List<Map<String, Object>> list = new ArrayList<>(listOf(measurements, l.member.id));
        list.sort(Comparator.comparingLong((Map<String, Object> m) -> (Long) m.get("tice_time")).reversed());
        return ok("", "dataArray", page(list, r, 20));
    }

    private Map<String, Object> setMemberTineng(Req r) {
        Link l = link(r);
        if (l == null) return fail(NOT_STUDENT);
        List<Object> results = objects(r.str("result_array"));
        if (results == null) return fail("测试结果有误");
        if (r.str("summary").trim().isEmpty()) return fail("请填写总建议");
        listOf(physicals, l.member.id).add(obj("tice_time", now(), "results", results, "summary", r.str("summary")));
        return ok("保存成功");
    }

    /** Each record's results in the order of the test items, one per item. */
    private Map<String, Object> getMemberTinengList(Req r) {
        Link l = link(r);
        if (l == null) return fail(NOT_STUDENT);
        List<Map<String, Object>> list = new ArrayList<>(listOf(physicals, l.member.id));
        Collections.reverse(list);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> rec : page(list, r, 20)) {
            List<Object> row = new ArrayList<>();
            for (Map<String, Object> item : ticeItems) {
                Map<?, ?> found = null;
                for (Object o : (List<?>) rec.get("results")) {
                    if (String.valueOf(((Map<?, ?>) o).get("item_id")).equals(item.get("item_id"))) found = (Map<?, ?>) o;
                }
                row.add(obj("first_result", text(found, "first_result", ""), "first_unit", text(found, "first_unit", ""),
                        "second_result", text(found, "second_result", "0"), "second_unit", text(found, "second_unit", "")));
            }
            out.add(obj("tice_time", rec.get("tice_time"), "tineng_result", row, "summary", rec.get("summary")));
        }
        return ok("", "dataArray", out);
    }

    private static String text(Map<?, ?> m, String key, String def) {
        Object v = m == null ? null : m.get(key);
        return v == null || v.toString().isEmpty() ? def : v.toString();
    }

    // ---- posture

    /** Saves one part of the member's posture record of that day: back view, side view or photos. */
    private Map<String, Object> setPosture(Req r, String part) {
        Link l = link(r);
        if (l == null) return fail(NOT_STUDENT);
        List<Object> rows = objects(r.str(part));
        if (rows == null || rows.isEmpty()) return fail(part.equals("tice_pic") ? "请先上传照片" : "体态数据有误");
        long time = r.num("tice_time") > 0 ? r.num("tice_time") : now();
        Posture rec = null;
        for (Posture p : listOf(postures, l.member.id)) if (day(p.time).equals(day(time))) rec = p;
        if (rec == null) {
            rec = new Posture();
            rec.time = time;
            listOf(postures, l.member.id).add(rec);
        }
        if (part.equals("tice_back")) rec.back = rows;
        else if (part.equals("tice_side")) rec.side = rows;
        else {
            // A photo replaces the one of the same title taken that day.
            for (Object o : rows) {
                Object title = ((Map<?, ?>) o).get("title");
                rec.pics.removeIf(p -> String.valueOf(((Map<?, ?>) p).get("title")).equals(String.valueOf(title)));
                rec.pics.add(o);
            }
            return ok("上传成功");
        }
        return ok("保存成功");
    }

    private Map<String, Object> getMemberTitaiList(Req r) {
        Link l = link(r);
        if (l == null) return fail(NOT_STUDENT);
        List<Posture> list = new ArrayList<>(listOf(postures, l.member.id));
        list.sort(Comparator.comparingLong((Posture p) -> p.time).reversed());
        List<Object> out = new ArrayList<>();
        for (Posture p : page(list, r, 30)) {
            out.add(obj("tice_time", p.time, "tice_pic", slots(p.pics), "tice_back", p.back, "tice_side", p.side, "tice_tv", p.tv));
        }
        return ok("", "counts", out.size(), "dataArray", out);
    }

    private static final String[] PHOTO_SLOTS = {"头", "胳膊", "颈椎", "腹", "臀", "膝盖", "足"};

    /**
     * A record's photos in the add screen's seven slots, picurl "" for an empty one: the photo tab
     * lines its rows up by position, so every record lists the same titles in the same order.
     */
    private static List<Object> slots(List<Object> pics) {
        if (pics.isEmpty()) return pics;
        List<Object> out = new ArrayList<>();
        for (String title : PHOTO_SLOTS) {
            String url = "";
            for (Object o : pics) if (title.equals(((Map<?, ?>) o).get("title"))) url = text((Map<?, ?>) o, "picurl", "");
            out.add(obj("title", title, "picurl", url));
        }
        return out;
    }

    // ---- classes

    private List<Lesson> lessonsOf(Coach c, Member m) {
        List<Lesson> list = new ArrayList<>();
        for (Lesson l : lessons) if (l.coach == c.id && (m == null || l.member == m)) list.add(l);
        list.sort(Comparator.comparingLong((Lesson l) -> l.time).reversed());
        return list;
    }

    private Lesson lesson(Req r, int id) {
        for (Lesson l : lessons) if (l.id == id && l.coach == r.coach.id) return l;
        return null;
    }

    private List<Object> targetNames(int id) {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> t : targets) if (t.get("id").equals(String.valueOf(id))) names.add(t.get("type_name"));
        return names;
    }

    /** Class counts per day of the month that get_month lies in, days given as the app's local midnights. */
    private Map<String, Object> getClassNumByMonth(Req r) {
        long month = r.num("get_month");
        // get_month is a local midnight, which gives the app's offset from UTC.
        long off = Math.floorMod(-month, DAY);
        if (off > DAY / 2) off -= DAY;
        LocalDate first = LocalDate.ofEpochDay(Math.floorDiv(month + off, DAY)).withDayOfMonth(1);
        Map<Long, Integer> counts = new TreeMap<>();
        for (Lesson l : lessonsOf(r.coach, null)) {
            LocalDate d = LocalDate.ofEpochDay(Math.floorDiv(l.time + off, DAY));
            if (d.withDayOfMonth(1).equals(first)) counts.merge(d.toEpochDay() * DAY - off, 1, Integer::sum);
        }
        List<Object> days = new ArrayList<>();
        for (Map.Entry<Long, Integer> e : counts.entrySet()) days.add(obj("day", e.getKey(), "class_num", e.getValue()));
        return ok("", "has_message", unread(r.coach), "day_array", days);
    }

    private Map<String, Object> getMembersByDay(Req r) {
        long start = r.num("get_day");
        List<Object> arranged = new ArrayList<>(), free = new ArrayList<>();
        Set<Member> busy = new HashSet<>();
        List<Lesson> list = lessonsOf(r.coach, null);
        Collections.reverse(list);
        for (Lesson l : list) {
            if (l.time < start || l.time >= start + DAY) continue;
            busy.add(l.member);
            arranged.add(obj("member_id", String.valueOf(l.member.id), "mem_name", l.member.name,
                    "mem_headpic", l.member.headpic, "class_id", String.valueOf(l.id),
                    "fitness_target", targetNames(l.target), "fitness_time", l.time));
        }
        for (Link k : linksOf(r.coach).values()) {
            if (!busy.contains(k.member)) {
                free.add(obj("member_id", String.valueOf(k.member.id), "mem_name", k.member.name,
                        "mem_headpic", k.member.headpic));
            }
        }
        return ok("", "arrange_array", arranged, "not_arrange_array", free);
    }

    private Map<String, Object> updateClass(Req r) {
        Link k = link(r);
        if (k == null) return fail(NOT_STUDENT);
        if (r.num("fitness_time") <= 0) return fail("请选择上课时间");
        List<Object> rows = objects(r.str("action_array"));
        if (rows == null || rows.isEmpty()) return fail("请至少添加一个动作");
        Lesson l = new Lesson();
        for (Object o : rows) {
            Map<?, ?> row = (Map<?, ?>) o;
            Action a = actions.get(toInt(row.get("action_id")));
            if (a == null || (a.coach != 0 && a.coach != r.coach.id)) return fail("动作不存在");
            Step s = new Step();
            s.id = ++seq;
            s.typeId = String.valueOf(a.type);
            s.typeName = actionTypes.get(a.type);
            s.actionId = String.valueOf(a.id);
            s.name = a.name;
            s.unit = String.valueOf(a.unit);
            s.hardware = a.hardware;
            s.groups = row.get("group_array") instanceof List ? row.get("group_array") : new ArrayList<>();
            l.steps.add(s);
        }
        l.id = ++seq;
        l.coach = r.coach.id;
        l.member = k.member;
        l.time = r.num("fitness_time");
        l.target = r.id("target_id");
        l.remark = r.str("class_remark");
        lessons.add(l);
        message(r.coach, "1201", "课程预约", "已为学员" + k.member.name + "安排" + PUSH_TIME.format(zoned(l.time)) + "的课程",
                obj("book_id", String.valueOf(l.id)));
        return ok("课程已保存");
    }

    private Map<String, Object> getClassDetails(Req r) {
        Lesson l = lesson(r, r.id("class_id"));
        if (l == null) return fail("课程不存在");
        List<Object> steps = new ArrayList<>();
        for (Step s : l.steps) {
            steps.add(obj("class_action_id", String.valueOf(s.id), "action_type_id", s.typeId,
                    "action_type_name", s.typeName, "action_id", s.actionId, "action_status", String.valueOf(s.status),
                    "is_hardware", String.valueOf(s.hardware), "action_name", s.name, "unit_type", s.unit,
                    "group_array", s.groups));
        }
        return ok("", "class_json", obj("class_id", String.valueOf(l.id), "member_id", String.valueOf(l.member.id),
                "class_remark", l.remark, "fitness_target", targetNames(l.target), "fitness_time", l.time,
                "class_summary", l.summary, "action_array", steps));
    }

    private Map<String, Object> setActionFinish(Req r) {
        for (Lesson l : lessonsOf(r.coach, null)) {
            for (Step s : l.steps) {
                if (s.id != r.id("class_action_id")) continue;
                if (s.status == 1) return fail("该动作已完成");
                s.status = 1;
                message(r.coach, "1203", "动作完成", "学员" + l.member.name + "已完成动作：" + s.name, null);
                boolean done = true;
                for (Step each : l.steps) done &= each.status == 1;
                Link k = linksOf(r.coach).get(l.member.id);
                // The class counts as one lesson taken once all its actions are done.
                if (done && k != null) k.yishang++;
                return ok("动作已完成");
            }
        }
        return fail("动作不存在");
    }

    // ---- messages

    private void message(Coach c, String type, String title, String content, Map<String, Object> extras) {
        Message m = new Message();
        m.id = ++seq;
        m.coach = c.id;
        m.type = type;
        m.title = title;
        m.content = content;
        m.time = now();
        m.extras = extras;
        messages.add(m);
    }

    private int unread(Coach c) {
        int n = 0;
        for (Message m : messages) if (m.coach == c.id && m.look == 0) n++;
        return n;
    }

    private Map<String, Object> getCoachMessage(Req r) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) if (m.coach == r.coach.id) list.add(0, m);
        List<Object> out = new ArrayList<>();
        for (Message m : page(list, r, 10)) {
            Map<String, Object> o = obj("mid", String.valueOf(m.id), "title", m.title,
                    "pushtime", PUSH_TIME.format(zoned(m.time)), "content", m.content, "pic", "",
                    "is_look", m.look, "is_into", 0, "type", m.type);
            if (m.extras != null) o.put("extras", m.extras);
            out.add(o);
        }
        // page_size is read as the number of pages.
        return ok("", "page_size", (list.size() + 9) / 10, "dataArray", out);
    }

    private Map<String, Object> updateMessage(Req r) {
        for (Message m : messages) {
            if (m.id == r.id("mid") && m.coach == r.coach.id) {
                m.look = 1;
                return ok("");
            }
        }
        return fail("消息不存在");
    }

    // ---- common phrases

    private Map<String, Object> getCommonLanguageTypeList(Req r) {
        List<Object> list = new ArrayList<>();
        for (PhraseClass c : phraseClasses) {
            if (c.parent == r.id("class_id")) list.add(obj("class_id", c.id, "class_name", c.name));
        }
        return ok("", "dataArray", list);
    }

    /** The default and the coach's own phrases of a class and the classes under it, pinned first. */
    private Map<String, Object> getCommonLanguage(Req r) {
        Set<Integer> ids = new HashSet<>(Collections.singleton(r.id("class_id")));
        for (int size = 0; size != ids.size(); ) {
            size = ids.size();
            for (PhraseClass c : phraseClasses) if (ids.contains(c.parent)) ids.add(c.id);
        }
        List<Phrase> list = new ArrayList<>();
        for (Phrase p : phrases) {
            if (ids.contains(p.classId) && (p.coach == 0 || p.coach == r.coach.id)) list.add(p);
        }
        list.sort(Comparator.comparingLong((Phrase p) -> -p.top).thenComparingInt(p -> p.id));
        List<Object> out = new ArrayList<>();
        for (Phrase p : list) {
            out.add(obj("language_id", p.id, "class_id", p.classId, "content", p.content, "coach_id", p.coach));
        }
        return ok("", "dataArray", out);
    }

    private Map<String, Object> setCommonLanguageEdit(Req r) {
        String content = r.str("content").trim();
        if (content.isEmpty()) return fail("请输入常用语");
        Phrase p = null;
        if (r.id("language_id") != 0) {
            for (Phrase each : phrases) if (each.id == r.id("language_id") && each.coach == r.coach.id) p = each;
            if (p == null) return fail("常用语不存在");
        } else {
            boolean known = false;
            for (PhraseClass c : phraseClasses) known |= c.id == r.id("class_id");
            if (!known) return fail("分类不存在");
            p = new Phrase();
            p.id = ++seq;
            p.classId = r.id("class_id");
            p.coach = r.coach.id;
            phrases.add(p);
        }
        p.content = content;
        return ok("保存成功");
    }

    /** The coach's own phrases named by language_ids, a JSON array of ids. */
    private List<Phrase> ownPhrases(Req r) {
        List<Phrase> list = new ArrayList<>();
        List<Object> ids = Json.list(r.str("language_ids"));
        if (ids == null) return list;
        for (Phrase p : phrases) {
            for (Object id : ids) if (p.coach == r.coach.id && toInt(id) == p.id) list.add(p);
        }
        return list;
    }

    private Map<String, Object> setCommonLanguageDel(Req r) {
        List<Phrase> list = ownPhrases(r);
        if (list.isEmpty()) return fail("常用语不存在");
        phrases.removeAll(list);
        return ok("删除成功");
    }

    private Map<String, Object> setCommonLanguageTop(Req r) {
        List<Phrase> list = ownPhrases(r);
        if (list.isEmpty()) return fail("常用语不存在");
        for (Phrase p : list) p.top = r.id("opt_type") == 1 ? ++topSeq : 0;
        return ok("修改成功");
    }

    private Map<String, Object> userFeedback(Req r) {
        if (r.str("content").trim().isEmpty()) return fail("请输入反馈内容");
        feedback.add(r.str("content"));
        return ok("提交成功");
    }

    // ---- helpers

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static Map<String, Object> ok(String msg, Object... kv) {
        Map<String, Object> m = obj("type", true, "msg", msg);
        m.putAll(obj(kv));
        return m;
    }

    static Map<String, Object> fail(String msg) {
        return obj("type", false, "msg", msg);
    }

    private static int toInt(Object v) {
        try {
            return new BigDecimal(String.valueOf(v).trim()).intValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A JSON array of objects, or null when the text is something else. */
    private static List<Object> objects(String text) {
        List<Object> list = Json.list(text);
        if (list == null) return null;
        for (Object o : list) if (!(o instanceof Map)) return null;
        return list;
    }

    private static <T> List<T> page(List<T> all, Req r, int size) {
        if (r.id("pn") > 0) size = r.id("pn");
        int from = Math.min(all.size(), (Math.max(1, r.id("pages")) - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private static <T> List<T> listOf(Map<Integer, List<T>> map, int key) {
        List<T> list = map.get(key);
        if (list == null) map.put(key, list = new ArrayList<>());
        return list;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static java.time.ZonedDateTime zoned(long sec) {
        return Instant.ofEpochSecond(sec).atZone(ZoneId.systemDefault());
    }

    private static LocalDate day(long sec) {
        return zoned(sec).toLocalDate();
    }

    static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- seed: the catalogue a real server ships, a few members and one coach account

    private void seed() {
        String[][] gymRows = {{"100001", "力动健身（朝阳店）", "北京市朝阳区建国路88号"},
                {"100002", "力动健身（海淀店）", "北京市海淀区中关村大街27号"}, {"200001", "青橙健身工作室", "上海市徐汇区漕溪北路18号"}};
        for (int k = 0; k < gymRows.length; k++) {
            Gym g = new Gym();
            g.id = k + 1;
            g.code = gymRows[k][0];
            g.name = gymRows[k][1];
            g.address = gymRows[k][2];
            gyms.add(g);
        }
        String[] goals = {"减脂", "增肌", "塑形", "康复训练", "提升体能", "柔韧性"};
        for (int k = 0; k < goals.length; k++) targets.add(obj("id", String.valueOf(k + 1), "type_name", goals[k]));

        String[] types = {"胸部", "背部", "腿部", "肩部", "有氧"};
        for (int k = 0; k < types.length; k++) actionTypes.put(k + 1, types[k]);
        // type, name, unit (0 个, 1 千克, 2 千米, 3 分钟), default value, fitness type
        Object[][] actionRows = {{1, "杠铃卧推", 1, "20", 1}, {1, "俯卧撑", 0, "15", 6}, {2, "引体向上", 0, "8", 1},
                {2, "坐姿划船", 1, "25", 1}, {3, "杠铃深蹲", 1, "30", 1}, {3, "箭步蹲", 0, "12", 4},
                {4, "哑铃推举", 1, "10", 1}, {4, "侧平举", 1, "5", 1}, {5, "跑步机慢跑", 3, "20", 2}, {5, "户外跑", 2, "3", 2}};
        for (int k = 0; k < actionRows.length; k++) {
            Action a = new Action();
            a.id = k + 1;
            a.type = (Integer) actionRows[k][0];
            a.name = (String) actionRows[k][1];
            a.unit = (Integer) actionRows[k][2];
            a.def = (String) actionRows[k][3];
            a.fitness = (Integer) actionRows[k][4];
            actions.put(a.id, a);
        }
        // item_id 2 is timed in minutes and seconds, item_id 7 takes four digits.
        String[][] items = {{"1", "俯卧撑", "20", "100", "0", "个", ""}, {"2", "1000米跑", "5", "60", "0", "分", "秒"},
                {"3", "仰卧起坐", "30", "100", "0", "个/分钟", ""}, {"4", "坐位体前屈", "10", "50", "0", "厘米", ""},
                {"5", "立定跳远", "200", "350", "50", "厘米", ""}, {"6", "静息心率", "70", "200", "30", "次/分", ""},
                {"7", "肺活量", "3000", "9999", "1000", "毫升", ""}};
        for (String[] it : items) {
            ticeItems.add(obj("item_id", it[0], "item_name", it[1], "default_value", it[2], "max_value", it[3],
                    "min_value", it[4], "first_unit", it[5], "second_unit", it[6]));
        }

        // Phrase classes: 0 holds the types, 2 the posture phrases; 7, 13-15 and 17-22 are the
        // body parts whose advice the posture screens ask for.
        Object[][] classRows = {{1, 0, "训练常用语"}, {2, 0, "体态常用语"}, {3, 0, "饮食常用语"}, {4, 2, "背面体态"},
                {16, 2, "侧面体态"}, {7, 4, "颈部"}, {13, 4, "肩部"}, {14, 4, "肩胛骨"}, {15, 4, "胸腰椎"},
                {17, 16, "颈部"}, {18, 16, "胸部"}, {19, 16, "上背部"}, {20, 16, "腹部"}, {21, 16, "臀部"}, {22, 16, "髋关节"}};
        for (Object[] row : classRows) {
            PhraseClass c = new PhraseClass();
            c.id = (Integer) row[0];
            c.parent = (Integer) row[1];
            c.name = (String) row[2];
            phraseClasses.add(c);
        }
        Object[][] phraseRows = {{1, "动作放慢，注意控制离心阶段"}, {1, "保持呼吸节奏，发力时呼气"}, {3, "训练后30分钟内补充蛋白质"},
                {3, "少油少盐，每天喝够2升水"}, {7, "减少低头时间，每天做颈部拉伸"}, {13, "拉伸胸大肌，强化中下斜方肌"},
                {14, "强化前锯肌和菱形肌，改善翼状肩"}, {15, "加强核心稳定，练习猫式伸展"}, {17, "多做收下巴练习，强化颈深屈肌"},
                {18, "拉伸胸肌，打开胸廓"}, {19, "放松上背部，练习胸椎伸展"}, {20, "加强腹横肌训练，如平板支撑"},
                {21, "激活臀大肌，多做臀桥"}, {22, "拉伸髋屈肌，改善骨盆前倾"}};
        for (int k = 0; k < phraseRows.length; k++) {
            Phrase p = new Phrase();
            p.id = k + 1;
            p.classId = (Integer) phraseRows[k][0];
            p.content = (String) phraseRows[k][1];
            phrases.add(p);
        }

        Object[][] memberRows = {{10001, "张伟", 1, "1992-03-15", 175, "78", "13900000001", 0x4A90D9},
                {10002, "李娜", 2, "1995-08-02", 163, "55", "13900000002", 0xD94A8C},
                {10003, "王强", 1, "1988-11-20", 180, "85", "13900000003", 0x3FA34D},
                {10004, "刘洋", 2, "1999-01-09", 168, "58", "13900000004", 0xE0A030},
                {10005, "陈静", 2, "1993-06-30", 160, "50", "", 0x8A5CD6}};
        for (Object[] row : memberRows) {
            Member m = new Member();
            m.id = (Integer) row[0];
            m.name = (String) row[1];
            m.sex = (Integer) row[2];
            m.birth = LocalDate.parse((String) row[3]).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            m.height = (Integer) row[4];
            m.weight = (String) row[5];
            m.mobile = (String) row[6];
            String key = "seed/member" + m.id + ".png";
            files.put(key, png((Integer) row[7]));
            m.headpic = UPLOADS + key;
            members.put(m.id, m);
        }

        Coach c = newCoach();
        c.mobile = StubServer.COACH_MOBILE;
        c.password = StubServer.COACH_PASSWORD;
        c.name = "王教练";
        c.sex = 1;
        c.birth = LocalDate.parse("1990-05-01").atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        c.height = 178;
        c.weight = 72;
        c.gym = gyms.get(0);
        c.specialties.add(targets.get(1));
        c.specialties.add(targets.get(2));
        files.put("seed/coach1.png", png(0x2E7D6B));
        c.headpic = UPLOADS + "seed/coach1.png";
        // One student of long standing and one bound yesterday (a "new" one).
        Link old = new Link();
        old.member = members.get(StubServer.BOUND_MEMBER);
        old.bound = now() - 30 * DAY;
        old.allke = 20;
        old.yishang = 5;
        old.goals.add(targets.get(0));
        Link fresh = new Link();
        fresh.member = members.get(StubServer.NEW_MEMBER);
        fresh.bound = now() - DAY;
        fresh.allke = 10;
        linksOf(c).put(old.member.id, old);
        linksOf(c).put(fresh.member.id, fresh);
        // The members' own app records posture videos; one such record stands here.
        Posture video = new Posture();
        video.time = now() - 10 * DAY;
        files.put("seed/squat.png", png(0x607D8B));
        files.put("seed/squat.mp4", new byte[]{0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'});
        video.tv.add(obj("title", "深蹲", "little_url", MEDIA + "seed/squat.png", "tvurl", MEDIA + "seed/squat.mp4"));
        listOf(postures, old.member.id).add(video);
    }

    /** A 48×48 PNG of one solid colour. */
    static byte[] png(int rgb) {
        int size = 48;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, k = 0; y < size; y++) {
            raw[k++] = 0;
            for (int x = 0; x < size; x++) {
                raw[k++] = (byte) (rgb >> 16);
                raw[k++] = (byte) (rgb >> 8);
                raw[k++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] head = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(data);
        int n = data.length;
        long c = crc.getValue();
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
        out.write(head, 0, 4);
        out.write(data, 0, n);
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 4);
    }
}
